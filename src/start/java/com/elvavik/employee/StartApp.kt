/*
 * The start: Robolectric stands in for the phone (see Host). It starts the HRM stand-in, launches
 * LoginActivity with the project's own manifest and resources, plays the user's steps given in
 * -Dsteps (separated by ';') and prints after each step what the screen shows. Steps:
 *   type:ID=TEXT   enter text into a field      tap:ID          tap a view (button, switch)
 *   otp:PHONE      enter the code the stub sent  nav:ID          pick a bottom navigation item
 *   dialog:LABEL   press a dialog button         location:LAT,LNG  a GPS fix on the device
 *   wait:MS        let MS of the phone's time pass while the app runs
 *   field:N=TEXT   enter text into the Nth text field of the dialog on top
 *   spinner:N      pick the Nth item of the dropdown in the dialog on top
 *   reopen         close the app and open it again from the launcher, with its saved data
 */
package com.elvavik.employee

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        HrmStub.start(*System.getProperty("stub", "").split(' ').filter { it.isNotEmpty() }.toTypedArray())
        val host = Host(LoginActivity::class.java)
        host.settle()
        show(host, "start")
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "type" -> host.type(arg.substringBefore('='), arg.substringAfter('='))
                "otp" -> host.type("etOtp", HrmStub.lastOtp(arg))
                "tap" -> host.tap(arg)
                "press" -> if (!host.tapButton(arg)) println("== no button '$arg'")
                "nav" -> host.view<BottomNavigationView>("bottomNav").selectedItemId = host.id(arg)
                "dialog" -> if (!host.pressDialogButton(arg)) println("== no dialog button '$arg'")
                "location" -> arg.split(',').map { it.trim().toDouble() }.let { host.setLocation(it[0], it[1]) }
                "wait" -> host.runFor(arg.toLong())
                "field" -> if (!host.typeInDialog(arg.substringBefore('=').toInt(), arg.substringAfter('='))) println("== no dialog field $arg")
                "spinner" -> if (!host.pickInDialog(arg.toInt())) println("== no dialog item $arg")
                "reopen" -> host.reopen()
            }
            host.settle()
            show(host, step)
        }
    }

    private fun show(host: Host, step: String) {
        host.systemIntents.forEach { println("== system asked to handle: action=${it.action} data=${it.data} type=${it.type}") }
        host.systemIntents.clear()
        println("== after '$step': ${host.current.javaClass.simpleName}")
        print(host.current.window.decorView, "  ")
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            println("  -- dialog --")
            print(dialog.window!!.decorView, "  ")
        }
        ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
        host.webPage()?.let { println("  [web page] " + it.replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()) }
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
        if (v is MapView) v.overlays.filterIsInstance<Marker>().forEach { println("${indent}[marker] ${it.title} • ${it.snippet}") }
        if (v is BottomNavigationView) println("${indent}[tabs] " + (0 until v.menu.size()).joinToString(" | ") { v.menu.getItem(it).title.toString() })
        else if (v is ViewGroup) for (i in 0 until v.childCount) print(v.getChildAt(i), indent)
    }
}
