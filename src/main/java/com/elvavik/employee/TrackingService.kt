/*
 * Foreground location service behind the home screen's tracking switch. It shows an ongoing
 * notification, listens for GPS and network fixes, keeps the last fix in the static fields that
 * the punch screen falls back to, and posts each fix to the tracking endpoint that the map tab
 * reads back.
 */
package com.elvavik.employee

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.content.ContextCompat
import org.json.JSONObject

class TrackingService : Service() {

    /**
     * Shared by every instance and readable from Java as statics; lastLat, lastLng and
     * lastAccuracy stay at zero until the first fix arrives, and they keep the last fix after the
     * service stops.
     */
    companion object {
        @JvmStatic var lastLat = 0.0
        @JvmStatic var lastLng = 0.0
        @JvmStatic var lastAccuracy = 0f
        /**
         * Ensures that a repeated start command does not register the listener a second time; only
         * onDestroy clears it.
         */
        private var running = false
        private const val CHANNEL_ID = "tracking"
        private const val NOTIFICATION_ID = 7

        @JvmStatic fun isRunning(): Boolean = running
    }

    private var locationManager: LocationManager? = null

    /**
     * One listener serves both providers, so a fix from either overwrites the shared fields and is
     * posted. The single removeUpdates(listener) call in onDestroy drops both registrations.
     */
    private val listener = object : LocationListener {
        override fun onLocationChanged(loc: Location) {
            lastLat = loc.latitude
            lastLng = loc.longitude
            lastAccuracy = loc.accuracy
            // Accuracy is widened to Double so that JSONObject's numeric put overload is chosen
            // rather than the Object one.
            val body = JSONObject().apply { put("latitude", loc.latitude); put("longitude", loc.longitude); put("accuracy", loc.accuracy.toDouble()) }
            // The callback ignores all of its arguments, so a failed post is not retried or
            // reported, and the next fix is sent on its own.
            ApiClient.request(this@TrackingService, "api/tracking.php", "POST", body) { _, _, _ -> }
        }
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start command, ahead of the running check, so each start puts the service
        // in the foreground again with its notification.
        startForeground(NOTIFICATION_ID, buildNotification())
        if (!running) {
            running = true
            startUpdates()
        }
        // After killing the service, the system may recreate it and pass a null intent; the intent
        // is unused here, and running is false in a new process, so updates register again.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        locationManager?.removeUpdates(listener)
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        // Notification channels exist from API 26 on. Creating the channel again with the same id
        // on a later start does not add a second channel, and IMPORTANCE_LOW keeps it silent.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Live tracking", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        return builder.setContentTitle("Live tracking on")
            .setContentText("Your location is shared with the office during your shift")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()
    }

    private fun startUpdates() {
        // running is already true by this point, so if the permission is missing, later start
        // commands do not try again until the service is destroyed.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        try {
            // Updates come at most every 10000 ms and after at least 5 m of movement for GPS, or
            // 10 m for the network provider. They arrive on the calling thread's looper, which is
            // the main one in onStartCommand.
            locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 5f, listener)
            locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10f, listener)
        } catch (e: Exception) {}
    }
}
