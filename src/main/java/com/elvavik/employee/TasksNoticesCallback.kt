/*
 * Fills the tasks and notices screen once both results exist. Tasks come through the constructor
 * (okT, jsonT) and announcements through invoke. Each task whose status is not exactly "Completed"
 * gets a button. Tapping it posts the task id and the host's coordinates, and TaskCheckinCallback
 * then reloads this screen.
 */
package com.elvavik.employee

import android.widget.Button
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

class TasksNoticesCallback(private val okT: Boolean, private val silent: Boolean, private val host: HomeActivity, private val jsonT: JSONObject?) : (Boolean, JSONObject?, String?) -> Unit {
    override fun invoke(okN: Boolean, jsonN: JSONObject?, errN: String?) {
        // Existing content is kept only when both requests failed under silent.
        if (!okT && !okN && silent) return
        host.listTasksNotices.removeAllViews()
        host.addSectionHeader(host.listTasksNotices, "Assigned Tasks & Field Visits")
        val arrT = if (okT && jsonT != null) jsonT.optJSONArray("tasks") ?: JSONArray() else JSONArray()
        if (arrT.length() == 0) {
            host.addInfoCard(host.listTasksNotices, "No active tasks", "")
        }
        // Tasks and announcements have no display cap.
        for (i in 0 until arrT.length()) {
            val t = arrT.getJSONObject(i)
            val taskId = t.optInt("id")
            val status = t.optString("status")
            val card = host.addInfoCard(host.listTasksNotices, "${t.optString("title")} ($status)", "${t.optString("task_type")} • ${t.optString("client_name", "")}\nAddr: ${t.optString("target_address", "")}\nDue: ${t.optString("due_date", "-")}")
            if (status != "Completed") {
                // The button is appended to the card's first child, which is cast to LinearLayout.
                val btnComplete = Button(host)
                btnComplete.text = "Complete & GPS Check-In"
                btnComplete.setOnClickListener {
                    // Coordinates are read from the host at tap time, not when the card was built.
                    val reqBody = JSONObject().apply { put("id", taskId); put("latitude", host.currentLat); put("longitude", host.currentLng); put("completion_notes", "Completed from Android Native App") }
                    ApiClient.request(host, "api/operations.php?module=tasks&action=checkin", "POST", reqBody, TaskCheckinCallback(host))
                }
                (card.getChildAt(0) as LinearLayout).addView(btnComplete)
            }
        }
        host.addSectionHeader(host.listTasksNotices, "Company Notice Board")
        val announcements = if (okN && jsonN != null) jsonN.optJSONArray("announcements") ?: JSONArray() else JSONArray()
        for (i in 0 until announcements.length()) {
            val ann = announcements.getJSONObject(i)
            host.addInfoCard(host.listTasksNotices, ann.optString("title"), ann.optString("content"))
        }
    }
}
