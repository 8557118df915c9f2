/*
 * Tests the face punch from the home screen. After signIn, a GPS fix goes in through
 * Host.setLocation, and the one-tap punch opens FacePunchActivity, where StandInCamera supplies
 * the picture. Each result is read from toasts, HomeActivity's texts and button labels, or the
 * dialog that is shown.
 */
package com.elvavik.employee

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import standin.StandInCamera
import java.io.File

class FacePunchTest : AppTest() {
    /**
     * Fails unless the tap opens FacePunchActivity within 500 ms, then waits up to 10 s for the
     * caller's condition.
     */
    private fun punch(done: () -> Boolean) {
        host.tap("btnOneTapPunch")
        host.settle(500)
        assertTrue(host.current is FacePunchActivity)
        host.settle(10000, done)
    }

    private fun checkInAtStore() {
        signIn()
        host.setLocation(22.5531, 88.3521)
        host.settle(1000)
        // Returning to HomeActivity marks the punch as finished; these coordinates are the ones
        // the tests expect to fall inside a store.
        punch { host.current is HomeActivity }
    }

    @Test
    fun faceCheckInThenCheckOutAtStore() {
        checkInAtStore()
        assertTrue(toast(), toast()!!.startsWith("Checked in at "))
        // The day's log refreshes after the return to HomeActivity, so the test waits for it
        // before reading.
        host.settle(3000) { text("tvTodayLog").startsWith("Check-In: ") }
        assertTrue(text("tvTodayLog"), text("tvTodayLog").contains("Check-Out: Active Shift"))
        assertEquals("1-Tap Face Check-Out", text("btnOneTapPunch"))

        // A second punch in the same shift is a check-out.
        punch { host.current is HomeActivity }
        assertTrue(toast(), toast()!!.startsWith("Checked out at "))
    }

    @Test
    fun tiffinBreakStartsAndEndsOncePerShift() {
        checkInAtStore()
        // The break button only appears once the shift is active.
        host.settle(3000) { host.view<android.view.View>("btnTiffinBreak").isShown }
        host.tap("btnTiffinBreak")
        host.settle(3000) { text("btnTiffinBreak") == "Check-In from Tiffin / Break" }
        assertTrue(toast(), toast()!!.startsWith("Break started at "))
        assertEquals("On Tiffin / Break (Max 3h)", text("btnOneTapPunch"))
        assertTrue(text("tvTodayLog").contains("Check-Out: On Tiffin / Break"))

        host.tap("btnTiffinBreak")
        host.settle(3000) { !host.view<android.view.View>("btnTiffinBreak").isShown }
        // The break ends a few seconds after it starts, with no phone time advanced, so it reports
        // 0 min.
        assertEquals("Break ended after 0 min", toast())
        assertEquals("1-Tap Face Check-Out", text("btnOneTapPunch"))
    }

    @Test
    fun outsideStoresIsBlocked() {
        signIn()
        // These coordinates must fall outside every store, so the check-in gives the Outside
        // Office Location dialog instead of a punch.
        host.setLocation(22.62, 88.30)
        host.settle(1000)
        punch { ShadowDialog.getLatestDialog()?.isShowing == true }
        val title = ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)
        assertEquals("Outside Office Location", title.text.toString())
    }

    @Test
    fun noFaceInFrameNoPunch() {
        // StandInCamera.picture is static and outlives this test, so the finally block sets it
        // back to the face picture.
        StandInCamera.picture = File("stubs/camera/no_face.jpg")
        try {
            signIn()
            host.setLocation(22.5531, 88.3521)
            punch { text("tvFaceStatus").isNotEmpty() }
            // After the status appears, waiting longer confirms that the app stays on
            // FacePunchActivity without punching.
            host.settle(1500)
            assertEquals("Position your face inside the circle...", text("tvFaceStatus"))
            assertTrue(host.current is FacePunchActivity)
        } finally {
            StandInCamera.picture = File("stubs/camera/face.jpg")
        }
    }
}
