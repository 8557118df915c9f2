/*
 * Checks the home screen's geofence banner against known store positions, how location updates
 * start once permission is granted and stop while the screen is paused, and the server dialog.
 * Positions go in through host.setLocation and the banner text is read back after settling.
 */
package com.elvavik.employee

import android.Manifest
import android.content.pm.PackageManager
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HomeTest : AppTest() {
    @Test
    fun geofenceBannerTellsInsideOrOutsideNearestStore() {
        signIn()
        assertEquals("Acquiring GPS location...", text("tvGeoStatus"))
        host.setLocation(22.5531, 88.3521)
        host.settle(3000) { text("tvGeoStatus").contains("Location: Near") }
        // Park Street's allowed radius is 300m, so 15m away is inside; startsWith lets the
        // trailing location line vary.
        assertTrue(text("tvGeoStatus"), text("tvGeoStatus").startsWith("INSIDE STORE ZONE (Park Street Store)\nDistance: 15m (Allowed: 300m)\n"))
        host.setLocation(22.5790, 88.4100)
        host.settle(3000) { text("tvGeoStatus").contains("Location: Near Salt Lake Store") }
        // Here the nearest store is Salt Lake, 1033m away against its own 200m limit, so the
        // banner says OUTSIDE and names that store.
        assertTrue(text("tvGeoStatus"), text("tvGeoStatus").startsWith("OUTSIDE ASSIGNED STORE (Salt Lake Store)\nDistance: 1033m (Allowed: 200m)\nLocation: Near Salt Lake Store"))
    }

    @Test
    fun locationStartsWhenAllowedInTheDialogAndPausesWithTheScreen() {
        signIn()
        val app = RuntimeEnvironment.getApplication()
        // Without fine location permission the reopened screen must neither show the position nor
        // start TrackingService.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        host.reopen()
        host.settle(5000) { host.current is HomeActivity }
        host.setLocation(22.5531, 88.3521)
        host.settle(1500)
        assertEquals("Acquiring GPS location...", text("tvGeoStatus"))
        assertFalse(TrackingService.isRunning())

        // The user allows location in the permission dialog, which then closes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val request = shadowOf(host.current).lastRequestedPermission
        // Delivers the answer to the last permission request with GRANTED for every permission it
        // asked for; pause and resume then follow, as when the system dialog closes.
        host.current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        val screen = InstrumentationRegistry.getInstrumentation()
        screen.callActivityOnPause(host.current)
        screen.callActivityOnResume(host.current)
        assertTrue(host.settle(3000) { text("tvGeoStatus").startsWith("INSIDE") })
        assertTrue(TrackingService.isRunning())

        // A paused screen takes no fixes; on its return it starts from the latest one.
        screen.callActivityOnPause(host.current)
        host.setLocation(22.5790, 88.4100)
        // The new position arrives while paused, so the banner keeps INSIDE until the screen
        // resumes.
        host.settle(1500)
        assertTrue(text("tvGeoStatus").startsWith("INSIDE"))
        screen.callActivityOnResume(host.current)
        assertTrue(host.settle(3000) { text("tvGeoStatus").startsWith("OUTSIDE") })
    }

    @Test
    fun serverDialogShowsVersionAndResets() {
        signIn()
        host.tap("btnChangeServer")
        host.settle(300)
        val title = ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)
        assertEquals("Server URL (App v1.0 • 1)", title.text.toString())
        assertTrue(host.pressDialogButton("Reset VPS"))
        host.settle(300)
        // Reset VPS sets the server back to server.example and reports it in a toast.
        assertEquals("Server URL set to server.example", toast())
    }
}
