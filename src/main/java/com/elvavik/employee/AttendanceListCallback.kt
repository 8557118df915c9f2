/*
 * Renders an attendance response into cards on the host's attendance container, serving as the
 * result handler that receives a success flag, a JSON body and error text. On success the
 * container is cleared and rebuilt with one card per record. On failure an error card replaces the
 * list, unless silent is set, in which case the existing cards stay.
 */
package com.elvavik.employee

import org.json.JSONArray
import org.json.JSONObject

class AttendanceListCallback(private val silent: Boolean, private val host: HomeActivity) : (Boolean, JSONObject?, String?) -> Unit {
    override fun invoke(ok: Boolean, json: JSONObject?, err: String?) {
        if (ok && json != null) {
            host.listAttendance.removeAllViews()
            // A missing attendance key counts as an empty array, so the "No records" card is
            // shown.
            val arr = json.optJSONArray("attendance") ?: JSONArray()
            if (arr.length() == 0) host.addInfoCard(host.listAttendance, "No records", "No attendance logs yet.")
            // At most 40 cards are built, so 55 records show only the first 40.
            for (i in 0 until Math.min(arr.length(), 40)) {
                val obj = arr.getJSONObject(i)
                val status = host.safeStr(obj, "status")
                val title = "${host.safeStr(obj, "attendance_date")} • ${host.safeStr(obj, "full_name")} ($status)"
                val flags = mutableListOf<String>()
                // Each flag appears only when its minute count is positive: late 12 and break 0
                // gives just "Late 12m".
                if (obj.optInt("late_minutes", 0) > 0) flags.add("Late ${obj.optInt("late_minutes")}m")
                if (obj.optInt("early_in_minutes", 0) > 0) flags.add("Early In ${obj.optInt("early_in_minutes")}m")
                if (obj.optInt("early_out_minutes", 0) > 0) flags.add("Early Out ${obj.optInt("early_out_minutes")}m")
                if (obj.optInt("break_minutes", 0) > 0) flags.add("Break ${obj.optInt("break_minutes")}m")
                val metrics = if (flags.isNotEmpty()) "\n" + flags.joinToString(" • ") else ""
                val desc = "In: ${host.safeStr(obj, "check_in_time", "--")} | Out: ${host.safeStr(obj, "check_out_time", "--")}\nHours: ${host.safeStr(obj, "work_hours", "0")}h • Face: ${host.safeStr(obj, "check_in_face_score", "--")}%$metrics\nAddr: ${host.safeStr(obj, "check_in_address")}"
                host.addInfoCard(host.listAttendance, title, desc)
            }
        } else if (!silent) {
            host.listAttendance.removeAllViews()
            host.addInfoCard(host.listAttendance, "Error", err ?: "Failed to load")
        }
    }
}
