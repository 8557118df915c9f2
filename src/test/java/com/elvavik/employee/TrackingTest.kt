/*
 * Checks that tracking runs after sign-in and can be switched off and on, that a posted position
 * comes back as a map marker, and that the web portal opens with the session.
 */
package com.elvavik.employee

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class TrackingTest : AppTest() {
    /**
     * Titles of the Marker overlays on the map, used to find the staff and store markers.
     */
    private fun markers() = host.view<MapView>("osmMapView").overlays.filterIsInstance<Marker>().map { it.title }

    @Test
    fun trackedFixReachesServerAndComesBackOnMap() {
        signIn()
        assertTrue(TrackingService.isRunning())
        host.setLocation(22.62, 88.30)
        host.settle(3000)
        assertEquals(22.62, TrackingService.lastLat, 1e-9)
        host.view<BottomNavigationView>("bottomNav").selectedItemId = host.id("nav_map")
        host.settle(3000) { markers().any { it.startsWith("Rahul Sharma (") } }
        // 22.62, 88.30 lies outside every store zone, so the staff marker reads Not Checked In •
        // Outside Geofence.
        assertTrue(markers().toString(), markers().contains("Rahul Sharma (Not Checked In • Outside Geofence)"))
        assertTrue(markers().contains("Store: Park Street Store (PSS01)"))
    }

    @Test
    fun switchOffStopsTracking() {
        signIn()
        // Each click toggles the switch: the first stops the service, the second starts it again.
        host.view<SwitchMaterial>("switchTracking").performClick()
        host.settle(500)
        assertFalse(TrackingService.isRunning())
        host.view<SwitchMaterial>("switchTracking").performClick()
        host.settle(500)
        assertTrue(TrackingService.isRunning())
    }

    @Test
    fun webPortalOpensServerPageWithSession() {
        signIn()
        host.tap("btnOpenWebPortal")
        host.settle(1000)
        assertTrue(host.current is WebPortalActivity)
        assertTrue(host.webPage()!!.contains("Signed in as Rahul Sharma"))
    }
}
