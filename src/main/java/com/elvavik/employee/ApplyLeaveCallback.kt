/*
 * Shows a toast for a leave submission, with the error text on failure. It reloads leaves and
 * payroll either way.
 */
package com.elvavik.employee

import android.widget.Toast
import org.json.JSONObject

class ApplyLeaveCallback(private val host: HomeActivity) : (Boolean, JSONObject?, String?) -> Unit {
    override fun invoke(ok: Boolean, json: JSONObject?, err: String?) {
        Toast.makeText(host, if (ok) "Leave applied!" else err, Toast.LENGTH_SHORT).show()
        host.loadLeavesAndPayroll()
    }
}
