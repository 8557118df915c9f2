/*
 * Shows the same confirmation toast for the acknowledge-all request, whatever flag, body or error
 * arrives.
 */
package com.elvavik.employee

import android.widget.Toast
import kotlin.jvm.functions.Function3
import org.json.JSONObject

class GeofenceAcknowledgeCallback(private val host: HomeActivity) : Function3<Boolean, JSONObject?, String?, Unit> {
    override fun invoke(ok: Boolean, json: JSONObject?, err: String?) { Toast.makeText(host, "All alerts acknowledged", Toast.LENGTH_SHORT).show() }
}
