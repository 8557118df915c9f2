package com.elvavik.employee

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test
    fun loginScreenShowsSendOtp() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("Send OTP", activity.findViewById<Button>(R.id.btnSendOtp).text.toString())
    }
}
