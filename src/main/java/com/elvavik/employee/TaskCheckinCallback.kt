/*
 * Shows a toast for a task check-in, with the error text on failure. It then reloads tasks and
 * notices either way.
 */
package com.elvavik.employee

import android.widget.Toast
import org.json.JSONObject

class TaskCheckinCallback(private val host: HomeActivity) : (Boolean, JSONObject?, String?) -> Unit {
    override fun invoke(ok: Boolean, json: JSONObject?, err: String?) {
        Toast.makeText(host, if (ok) "Task completed!" else err, Toast.LENGTH_SHORT).show()
        host.loadTasksAndNotices()
    }
}
