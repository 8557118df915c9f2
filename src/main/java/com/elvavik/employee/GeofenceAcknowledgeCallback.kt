/*
 * Shows a confirmation toast for the acknowledge-all request, or its error when it fails.
 */
package com.elvavik.employee

import android.widget.Toast
import org.json.JSONObject

class GeofenceAcknowledgeCallback(private val host: HomeActivity) : (Boolean, JSONObject?, String?) -> Unit {
    override fun invoke(ok: Boolean, json: JSONObject?, err: String?) { Toast.makeText(host, if (ok) "All alerts acknowledged" else (err ?: "Ack failed"), Toast.LENGTH_SHORT).show() }
}
