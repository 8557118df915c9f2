/*
 * The start: Robolectric stands in for the phone. It starts the HRM stand-in, launches
 * LoginActivity with the project's own manifest and resources, plays the user's steps given in
 * -Dsteps (separated by ';'), follows the activities that the app starts, and prints after each
 * step what the screen shows. Steps:
 *   type:ID=TEXT   enter text into a field      tap:ID          tap a view (button, switch)
 *   otp:PHONE      enter the code the stub sent  nav:ID          pick a bottom navigation item
 *   dialog:LABEL   press a dialog button         location:LAT,LNG  a GPS fix on the device
 *   wait:MS        let the app run
 */
package com.elvavik.employee

import android.app.Activity
import android.app.AlertDialog as PlatformAlertDialog
import android.app.Dialog
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private lateinit var current: Activity

    @Test
    fun start() {
        HrmStub.start()
        current = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        settle(1500)
        show("start")
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "type" -> view<EditText>(arg.substringBefore('=')).setText(arg.substringAfter('='))
                "otp" -> view<EditText>("etOtp").setText(HrmStub.lastOtp(arg))
                "tap" -> view<View>(arg).performClick()
                "nav" -> view<BottomNavigationView>("bottomNav").selectedItemId = id(arg)
                "dialog" -> pressDialogButton(arg)
                "location" -> setLocation(arg)
                "wait" -> settle(arg.toLong())
            }
            settle(1500)
            show(step)
        }
    }

    private fun id(name: String) = current.resources.getIdentifier(name, "id", current.packageName)

    private fun <T : View> view(name: String): T = current.findViewById(id(name))

    /** Runs the main looper while background requests finish, and follows started activities. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(current).nextStartedActivity
            if (next != null) follow(next)
            Thread.sleep(50)
        }
    }

    private fun follow(intent: Intent) {
        val cls = intent.component?.className
        if (cls == null || !cls.startsWith("com.elvavik.employee")) {
            println("== system asked to handle: action=${intent.action} data=${intent.data} type=${intent.type}")
            return
        }
        @Suppress("UNCHECKED_CAST")
        current = Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, intent).setup().get()
    }

    private fun pressDialogButton(label: String) {
        val dialog = ShadowDialog.getLatestDialog()
        val buttons = when (dialog) {
            is AlertDialog -> listOf(dialog.getButton(-1), dialog.getButton(-2), dialog.getButton(-3))
            is PlatformAlertDialog -> listOf(dialog.getButton(-1), dialog.getButton(-2), dialog.getButton(-3))
            else -> emptyList()
        }
        buttons.firstOrNull { it != null && it.text.toString() == label }?.performClick()
            ?: println("== no dialog button '$label'")
    }

    private fun setLocation(arg: String) {
        val (lat, lng) = arg.split(',').map { it.trim().toDouble() }
        val lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            val loc = Location(provider).apply { latitude = lat; longitude = lng; accuracy = 8f; time = System.currentTimeMillis() }
            shadowOf(lm).simulateLocation(loc)
        }
    }

    private fun show(step: String) {
        println("== after '$step': ${current.javaClass.simpleName}")
        print(current.window.decorView, "  ")
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            println("  -- dialog --")
            print(dialog.window!!.decorView, "  ")
        }
        ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
    }

    private fun print(v: View, indent: String) {
        if (v.visibility != View.VISIBLE) return
        val name = if (v.id > 0) try { v.resources.getResourceEntryName(v.id) } catch (e: Exception) { "" } else ""
        when (v) {
            is EditText -> println("${indent}[field $name] hint='${v.hint ?: ""}' text='${v.text}'")
            is CompoundButton -> println("${indent}[${if (v.isChecked) "on" else "off"} $name] ${v.text}")
            is Button -> println("${indent}[button $name${if (v.isEnabled) "" else " disabled"}] ${v.text}")
            is TextView -> if (v.text.isNotEmpty()) println("${indent}${v.text}")
        }
        if (v is BottomNavigationView) println("${indent}[tabs] " + (0 until v.menu.size()).joinToString(" | ") { v.menu.getItem(it).title.toString() })
        else if (v is ViewGroup) for (i in 0 until v.childCount) print(v.getChildAt(i), indent)
    }
}
