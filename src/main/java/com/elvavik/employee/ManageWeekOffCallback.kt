/*
 * Reports a weekly-off removal. A non-empty server message is preferred, then the error, then
 * "Removed". On failure the error wins. Only success reloads the dashboard.
 */
package com.elvavik.employee

import android.widget.Toast
import org.json.JSONObject

class ManageWeekOffCallback(private val host: HomeActivity) : (Boolean, JSONObject?, String?) -> Unit {
    override fun invoke(ok: Boolean, json: JSONObject?, err: String?) {
        val msg = json?.optString("message")?.takeIf { it.isNotEmpty() } ?: err ?: "Removed"
        Toast.makeText(host, if (ok) msg else (err ?: msg), Toast.LENGTH_SHORT).show()
        if (ok) host.loadMeAndDashboard()
    }
}
