package com.elvavik.employee

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class HomeTest : AppTest() {
    @Test
    fun geofenceBannerTellsInsideOrOutsideNearestStore() {
        signIn()
        assertEquals("Acquiring GPS location...", text("tvGeoStatus"))
        host.setLocation(22.5531, 88.3521)
        host.settle(3000) { text("tvGeoStatus").contains("Location: Near") }
        assertTrue(text("tvGeoStatus"), text("tvGeoStatus").startsWith("INSIDE STORE ZONE (Park Street Store)\nDistance: 15m (Allowed: 300m)\n"))
        host.setLocation(22.5790, 88.4100)
        host.settle(3000) { text("tvGeoStatus").startsWith("OUTSIDE") }
        assertTrue(text("tvGeoStatus"), text("tvGeoStatus").startsWith("OUTSIDE ASSIGNED STORE (Salt Lake Store)\nDistance: 1033m (Allowed: 200m)"))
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
        assertEquals("Server URL set to server.example", toast())
    }
}
