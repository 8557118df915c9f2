/*
 * Covers the login screen: phone and OTP checks, the OTP flow into HomeActivity, skipping login
 * with a saved session, and returning to login when the session is refused or ended.
 */
package com.elvavik.employee

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {
    @Test
    fun sendOtpThenVerifyOpensHome() {
        signIn()
        assertTrue(host.current is HomeActivity)
        assertEquals("Rahul Sharma", text("tvHeaderName"))
    }

    @Test
    fun shortPhoneWrongAndShortOtpAreRejected() {
        host = Host(LoginActivity::class.java)
        host.type("etPhone", "1234567")
        host.tap("btnSendOtp")
        // A 7-digit number is refused at once, with no settle, and the OTP section stays hidden.
        assertEquals("Please enter your registered mobile number.", text("tvLoginError"))
        assertEquals(View.GONE, host.view<View>("otpSection").visibility)

        // Ten digits pass the local check, but this number is expected to be unknown, so the error
        // shows only after the reply.
        host.type("etPhone", "9000000000")
        host.tap("btnSendOtp")
        host.settle(5000) { host.view<View>("tvLoginError").visibility == View.VISIBLE }
        assertEquals(View.GONE, host.view<View>("otpSection").visibility)

        host.type("etPhone", STAFF)
        host.tap("btnSendOtp")
        host.settle(5000) { host.view<View>("otpSection").visibility == View.VISIBLE }
        host.type("etOtp", "123")
        host.tap("btnVerifyOtp")
        assertEquals("Please enter the 6-digit OTP from WhatsApp.", text("tvLoginError"))
        // Picks whichever of two codes differs from the OTP last issued to STAFF, so it is wrong
        // whatever code was sent.
        val wrong = if (HrmStub.lastOtp(STAFF) == "000000") "111111" else "000000"
        host.type("etOtp", wrong)
        host.tap("btnVerifyOtp")
        host.settle(3000)
        assertTrue(host.current is LoginActivity)
        assertEquals(View.VISIBLE, host.view<View>("tvLoginError").visibility)
    }

    @Test
    fun savedTokenSkipsLoginAndUnauthorizedLogsOut() {
        signIn()
        host = Host(LoginActivity::class.java)
        host.settle(3000)
        assertTrue(host.current is HomeActivity)

        // Keeps the saved user but swaps in a token the server should not accept, so reloading the
        // dashboard must send the app to login with the token cleared to an empty string.
        ApiClient.saveSession(host.current, "forged-token", ApiClient.getUser(host.current)!!)
        (host.current as HomeActivity).loadMeAndDashboard()
        host.settle(5000) { host.current is LoginActivity }
        assertTrue(host.current is LoginActivity)
        assertEquals("", ApiClient.getToken(host.current))
    }

    @Test
    fun logoutClearsSession() {
        signIn()
        host.tap("btnLogout")
        host.settle(1000)
        assertTrue(host.current is LoginActivity)
        assertEquals("", ApiClient.getToken(host.current))
        assertFalse(TrackingService.isRunning())
    }
}
