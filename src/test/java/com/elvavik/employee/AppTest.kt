/*
 * Serves as the base for the app's Robolectric tests. Before each test, it restarts the HRM stub
 * with the subclass's stubOptions. signIn runs the phone-and-OTP login into HomeActivity and
 * stores the Host it creates in host, and after each test that Host is closed.
 */
package com.elvavik.employee

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Each test gets a fresh HRM stand-in and drives the app as the user would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var host: Host

    @Before
    fun freshStub() = HrmStub.start(*stubOptions())

    /**
     * Tests that fail or finish before calling signIn never set host, so the check avoids an
     * exception here.
     */
    @After
    fun endApp() { if (::host.isInitialized) host.close() }

    open fun stubOptions(): Array<String> = emptyArray()

    fun signIn(phone: String = STAFF): Host {
        host = Host(LoginActivity::class.java)
        host.type("etPhone", phone)
        host.tap("btnSendOtp")
        // The OTP section becoming visible shows that the send request finished, so the stub's
        // outbox holds a code for this phone before it is read.
        host.settle(5000) { host.view<View>("otpSection").visibility == View.VISIBLE }
        host.type("etOtp", HrmStub.lastOtp(phone))
        host.tap("btnVerifyOtp")
        host.settle(5000) { host.current is HomeActivity }
        host.settle(1500)
        return host
    }

    fun text(name: String): String = textOf(host.view(name))

    /**
     * Walks the tree depth-first. For example, a layout holding two TextViews reading "A" and "B"
     * gives "A\nB", and views that are not text contribute empty lines.
     */
    fun textOf(v: View): String = when (v) {
        is ViewGroup -> (0 until v.childCount).joinToString("\n") { textOf(v.getChildAt(it)) }
        is TextView -> v.text.toString()
        else -> ""
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    companion object {
        const val STAFF = "9876543210"
        const val ADMIN = "9123456780"
    }
}
