/*
 * The callback ignores the success flag, response and error it receives, so invoking it does
 * nothing unless fromLogs is true.
 */
package com.elvavik.employee

import org.json.JSONObject

// Reopens the geofence logs dialog once the admin alert request finishes, if it was started from there.
private class HomeAdminAlertCallback(private val fromLogs: Boolean, private val activity: HomeActivity) : (Boolean, JSONObject?, String?) -> Unit {
    override fun invoke(success: Boolean, response: JSONObject?, error: String?) {
        if (fromLogs) activity.openGeofenceLogsDialog()
    }
}
