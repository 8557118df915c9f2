/*
 * Reports setting a weekly off in a long toast. A non-empty server message is preferred over the
 * error text, and on failure the error wins. Only success reloads the dashboard.
 */
package com.elvavik.employee

import android.widget.Toast
import org.json.JSONObject

class WeekOffDatePickerCallback(private val host: HomeActivity) : (Boolean, JSONObject?, String?) -> Unit {
    override fun invoke(ok: Boolean, json: JSONObject?, err: String?) {
        val msg = json?.optString("message")?.takeIf { it.isNotEmpty() } ?: err ?: if (ok) "Weekly Off set" else "Failed to set Weekly Off"
        Toast.makeText(host, if (ok) msg else (err ?: msg), Toast.LENGTH_LONG).show()
        if (ok) host.loadMeAndDashboard()
    }
}
