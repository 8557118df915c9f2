/*
 * The phone's part for the start command and the tests, under Robolectric: it holds the activity
 * on screen, runs the main looper while background requests finish, opens the activities that the
 * app starts, and plays the user's taps, typing, dialog buttons and GPS fixes.
 */
package com.elvavik.employee

import android.Manifest
import android.app.Activity
import android.app.Service
import android.app.AlertDialog as PlatformAlertDialog
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.provider.Settings
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.FileProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.TimeUnit
import standin.StandInCamera

class Host(first: Class<out Activity>) {
    init {
        val app = RuntimeEnvironment.getApplication()
        // The user has allowed what the app asks for (camera, location, notifications).
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // At process start the system starts the manifest's content providers (ML Kit's start-up one).
        // Robolectric keeps one process (class loader and its static state) for all tests.
        @Suppress("UNCHECKED_CAST")
        if (installedFor == null) app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA).providers.orEmpty()
            .sortedByDescending { it.initOrder }
            .forEach { Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it) }
        if (installedFor !== app) {
            // A fresh install for each test: installs from this app not yet allowed, and no file
            // roots remembered from an earlier test's data directory (Robolectric keeps statics).
            installedFor = app
            shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
            FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
            // The installed app is signed with the app signing key (made by the HRM stand-in).
            File("stubs/.state/update-cert.der").takeIf { it.exists() }?.let { cert ->
                shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(cert.readBytes()))
            }
        }
        useStandInCamera()
    }

    /** The phone's front camera is the stand-in camera (stubs/camera), behind the real CameraX. */
    private fun useStandInCamera() {
        try { ProcessCameraProvider.configureInstance(StandInCamera.config()) } catch (e: IllegalStateException) { }
    }
    var current: Activity = Robolectric.buildActivity(first).setup().get()
    /** Intents for other apps (installer, settings, permission requests), in order. */
    val systemIntents = mutableListOf<Intent>()
    private val services = mutableMapOf<String, Service>()
    /** Activities under the current one, each with the intent that it started the next one with. */
    private val backStack = ArrayDeque<kotlin.Pair<Activity, Intent>>()

    fun id(name: String) = current.resources.getIdentifier(name, "id", current.packageName)

    fun <T : View> view(name: String): T = current.findViewById(id(name))

    fun type(name: String, text: String) = view<EditText>(name).setText(text)

    /** Taps a view; a disabled one does nothing, as on the phone. */
    fun tap(name: String) { view<View>(name).takeIf { it.isEnabled }?.performClick() }

    /** Runs the main looper for up to ms, or until done() holds; follows started activities. */
    fun settle(ms: Long = 1500, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(current).nextStartedActivity?.let { follow(it) }
            if (current.isFinishing && backStack.isNotEmpty()) back()
            runServices()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    private fun follow(intent: Intent) {
        val cls = intent.component?.className
        if (cls == null || !cls.startsWith("com.elvavik.employee")) {
            systemIntents.add(intent)
            if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                // The user allows installs from this app in Settings and comes back.
                shadowOf(current.packageManager).setCanRequestPackageInstalls(true)
                InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(current); callActivityOnResume(current) }
            }
            return
        }
        if (!current.isFinishing) backStack.addLast(current to intent)
        @Suppress("UNCHECKED_CAST")
        current = Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, intent).setup().get()
    }

    /** The finished activity's result goes back to the one below it, which shows again. */
    private fun back() {
        val done = shadowOf(current)
        val (below, intent) = backStack.removeLast()
        shadowOf(below).receiveResult(intent, done.resultCode, done.resultIntent)
        current = below
    }

    /** Lets ms of the phone's time pass while the app runs: its clock moves with the real one. */
    fun runFor(ms: Long) {
        val end = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(100, end - SystemClock.uptimeMillis())))
            settle(100)
        }
    }

    /** Runs the app's services that were started or stopped, as the system would. */
    private fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.nextStoppedService?.let { services.remove(it.component?.className)?.onDestroy() }
        val intent = app.nextStartedService ?: return
        val cls = intent.component?.className ?: return
        @Suppress("UNCHECKED_CAST")
        val service = services.getOrPut(cls) { Robolectric.buildService(Class.forName(cls) as Class<Service>, intent).create().get() }
        service.onStartCommand(intent, 0, 1)
    }

    /** Ends the app's process: its running services are destroyed. */
    fun close() {
        services.values.forEach { it.onDestroy() }
        services.clear()
        ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get(5, TimeUnit.SECONDS).shutdown().get(5, TimeUnit.SECONDS)
    }

    /** The user closes the app, its process ends, and the launcher opens it again with its saved data. */
    fun reopen() {
        val app = RuntimeEnvironment.getApplication()
        InstrumentationRegistry.getInstrumentation().run {
            (listOf(current) + backStack.reversed().map { it.first }).forEach { callActivityOnPause(it); callActivityOnStop(it); callActivityOnDestroy(it) }
        }
        backStack.clear()
        close()
        useStandInCamera()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        current = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
    }

    /** What the WebView on screen shows: the page at the URL it loads, fetched with its headers. */
    fun webPage(): String? {
        val web = findWebView(current.window.decorView) ?: return null
        val shadow = shadowOf(web)
        val conn = URL(shadow.lastLoadedUrl ?: return null).openConnection() as HttpURLConnection
        shadow.lastAdditionalHttpHeaders?.forEach { (k, v) -> conn.setRequestProperty(k, v) }
        return (if (conn.responseCode < 400) conn.inputStream else conn.errorStream).bufferedReader().readText()
    }

    private fun findWebView(v: View): WebView? = find(v) { it is WebView } as WebView?

    private fun find(v: View, match: (View) -> Boolean): View? = findAll(v, match).firstOrNull()

    /** The views that match, in the order they show; a match's own children are not searched. */
    private fun findAll(v: View, match: (View) -> Boolean): List<View> = when {
        match(v) -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { findAll(v.getChildAt(it), match) }
        else -> emptyList()
    }

    /** The shown views of the dialog on top that match, in the order they show, if one shows. */
    private fun dialogViews(match: (View) -> Boolean): List<View> {
        val d = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return emptyList()
        return findAll(d.window!!.decorView) { it.isShown && match(it) }
    }

    /** Types text into the nth (from 1) text field of the dialog on top. */
    fun typeInDialog(n: Int, text: String): Boolean {
        val field = dialogViews { it is EditText }.getOrNull(n - 1) as EditText? ?: return false
        field.setText(text)
        return true
    }

    /** Picks the nth (from 1) item of the dropdown (spinner) in the dialog on top. */
    fun pickInDialog(n: Int): Boolean {
        val spinner = (dialogViews { it is Spinner }.firstOrNull() as Spinner?)?.takeIf { n in 1..it.count } ?: return false
        spinner.setSelection(n - 1)
        return true
    }

    /** Taps the first button on screen that reads label (buttons that the app adds without an id). */
    fun tapButton(label: String): Boolean =
        find(current.window.decorView) { it is Button && it.isShown && it.text.toString() == label }?.performClick() ?: false

    /** The buttons of the dialog on top, if one shows. */
    fun dialogButtons(): List<Button> = when (val d = ShadowDialog.getLatestDialog()) {
        is AlertDialog -> if (d.isShowing) listOfNotNull(d.getButton(-1), d.getButton(-2), d.getButton(-3)) else emptyList()
        is PlatformAlertDialog -> if (d.isShowing) listOfNotNull(d.getButton(-1), d.getButton(-2), d.getButton(-3)) else emptyList()
        else -> emptyList()
    }.filter { it.visibility == View.VISIBLE }

    /** Presses the button of the dialog on top that reads label, or else its list row that starts with label. */
    fun pressDialogButton(label: String): Boolean =
        dialogButtons().firstOrNull { it.text.toString() == label }?.performClick() ?: pickDialogRow(label)

    private fun pickDialogRow(label: String): Boolean {
        val d = ShadowDialog.getLatestDialog() as? AlertDialog ?: return false
        val list = d.listView?.takeIf { d.isShowing } ?: return false
        val row = (0 until list.adapter.count).firstOrNull { list.adapter.getItem(it).toString().startsWith(label) } ?: return false
        return list.performItemClick(null, row, row.toLong())
    }

    /** A fix from the device's GPS and network providers, taken 11 s after the one before. */
    fun setLocation(lat: Double, lng: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        val lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            shadowOf(lm).simulateLocation(Location(provider).apply { latitude = lat; longitude = lng; accuracy = 8f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
        }
    }

    private companion object {
        /** The application (test) that the app was last installed for; null until the process started. */
        var installedFor: android.app.Application? = null
    }
}
