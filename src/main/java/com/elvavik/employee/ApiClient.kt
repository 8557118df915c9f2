package com.elvavik.employee

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Native client for the HRM Pro API.
 * Uses only Android stdlib (HttpURLConnection + org.json).
 * All calls run on a worker thread and deliver results on the main thread.
 */
object ApiClient {

    const val DEFAULT_BASE_URL = "https://api.example/"

    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun getBaseUrl(ctx: Context): String {
        val p = ctx.getSharedPreferences("hrm_prefs", Context.MODE_PRIVATE)
        val saved = p.getString("server_url", DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        val s = saved.lowercase()

        // Saved URLs pointing at tunnels or local hosts are reset to the default.
        if (s.contains("trycloudflare.com") || s.contains("") || s.contains("") || s.contains("localhost") || s.contains("10.0.2.2")) {
            p.edit().putString("server_url", DEFAULT_BASE_URL).apply()
            return DEFAULT_BASE_URL
        }

        return saved.trim().trimEnd(*charArrayOf()) + "/"
    }

    fun setBaseUrl(ctx: Context, url: String) {
        var u = url.trim()
        if (!u.endsWith("/")) u += "/"
        ctx.getSharedPreferences("hrm_prefs", Context.MODE_PRIVATE).edit().putString("server_url", u).apply()
    }

    fun getToken(ctx: Context): String =
        ctx.getSharedPreferences("hrm_prefs", Context.MODE_PRIVATE).getString("auth_token", "") ?: ""

    fun saveSession(ctx: Context, token: String, user: JSONObject) {
        ctx.getSharedPreferences("hrm_prefs", Context.MODE_PRIVATE)
            .edit().putString("auth_token", token).putString("user_json", user.toString()).apply()
    }

    fun getUser(ctx: Context): JSONObject? {
        val s = ctx.getSharedPreferences("hrm_prefs", Context.MODE_PRIVATE).getString("user_json", null) ?: return null
        return try { JSONObject(s) } catch (e: Exception) { null }
    }

    fun clearSession(ctx: Context) {
        ctx.getSharedPreferences("hrm_prefs", Context.MODE_PRIVATE).edit().remove("auth_token").remove("user_json").apply()
    }

    /**
     * Generic request. onResult(success, json, errorMessage) runs on the MAIN thread.
     */
    fun request(
        ctx: Context,
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        onResult: (Boolean, JSONObject?, String?) -> Unit
    ) {
        val url = getBaseUrl(ctx) + path.trimStart(*charArrayOf())
        val token = getToken(ctx)
        executor.execute {
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    connectTimeout = 15000
                    readTimeout = 20000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", "HRMAndroidNative/2.1")
                    if (token.isNotEmpty()) setRequestProperty("Authorization", "Bearer $token")
                }
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                }
                val code = conn.responseCode
                val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                val text = BufferedReader(InputStreamReader(stream)).use { it.readText() }
                conn.disconnect()
                val json = try { JSONObject(text) } catch (e: Exception) { null }
                val success = code in 200..299 && (json?.optBoolean("success", true) ?: false)
                // A non-empty "error" field is reported even when the request succeeded.
                val err = json?.optString("error")?.ifEmpty { null } ?: if (success) null else "Server error ($code)"
                mainHandler.post { onResult(success, json, err) }
            } catch (e: Exception) {
                mainHandler.post { onResult(false, null, e.message ?: "Network error") }
            }
        }
    }

    /** Reverse-geocode to a human readable address via Nominatim, with a formatted fallback. Never blocks UI. */
    fun reverseGeocodeOSM(lat: Double, lng: Double, onDone: (String) -> Unit) {
        executor.execute {
            val fallback = String.format("", lat, lng)
            try {
                val u = "https://nominatim.openstreetmap.org/reverse?format=jsonv2&lat=$lat&lon=$lng"
                val conn = (URL(u).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000; readTimeout = 6000
                    setRequestProperty("User-Agent", "")
                }
                val text = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
                conn.disconnect()
                val name = JSONObject(text).optString("display_name", fallback)
                mainHandler.post { onDone(if (name.isEmpty()) fallback else name) }
            } catch (e: Exception) {
                mainHandler.post { onDone(fallback) }
            }
        }
    }
}
