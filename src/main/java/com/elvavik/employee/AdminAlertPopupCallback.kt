/*
 * Reports accepting an admin alert in a long toast. Success shows the server message, and failure
 * shows the error or "Failed to accept". The dashboard always reloads, and the geofence logs
 * dialog reopens when fromLogs is set.
 */
package com.elvavik.employee

import android.widget.Toast
import org.json.JSONObject

class AdminAlertPopupCallback(private val host: HomeActivity, private val fromLogs: Boolean) : (Boolean, JSONObject?, String?) -> Unit {
    override fun invoke(ok: Boolean, json: JSONObject?, err: String?) {
        val msg = json?.optString("message")?.takeIf { it.isNotEmpty() } ?: err ?: "Done"
        Toast.makeText(host, if (ok) msg else (err ?: "Failed to accept"), Toast.LENGTH_LONG).show()
        host.loadMeAndDashboard()
        if (fromLogs) host.openGeofenceLogsDialog()
    }
}
