/*
 * Runs the employee home screen, which covers the shift header, the face-punch and break controls,
 * a geofence status banner, an osmdroid map, attendance, leave and payslip lists, tasks and
 * notices, and, for admin-like roles, geofence violation popups. The cached profile in userObj and
 * today's record in todayAtt are refreshed from the auth "me" endpoint. Every header, punch-card
 * and geofence redraw reads from them. GPS fixes arrive through locListener into currentLat,
 * currentLng and currentAcc, and the banner, the map and the punch intent read those values. While
 * the activity is resumed, a main-looper handler re-syncs every 15 seconds, and for admin-like
 * roles it also polls for alerts every 8 seconds.
 */
package com.elvavik.employee

import android.Manifest
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.switchmaterial.SwitchMaterial

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon

/**
 * Keeps all five tabs in one layout and switches their visibility instead of swapping screens, so
 * every tab shares the same profile, location and handler state held in these fields.
 */
class HomeActivity : AppCompatActivity() {

    private lateinit var tvHeaderName: TextView
    private lateinit var tvHeaderSub: TextView
    private lateinit var tvLiveSyncStatus: TextView
    private lateinit var tvWelcomeTitle: TextView
    private lateinit var tvGeoStatus: TextView
    private lateinit var tvTodayLog: TextView
    private lateinit var tvMyWeekOffSummary: TextView
    private lateinit var btnOneTapPunch: Button
    private lateinit var btnTiffinBreak: Button
    private lateinit var switchTracking: SwitchMaterial

    private lateinit var tabHome: View
    private lateinit var tabMap: View
    private lateinit var tabAttendance: View
    private lateinit var tabLeavesPay: View
    private lateinit var tabTasksProfile: View

    /**
     * Containers for the attendance, leave/pay and tasks tabs. The load methods empty them and
     * refill them with views built by addSectionHeader and addInfoCard.
     */
    lateinit var listAttendance: LinearLayout
    lateinit var listLeavesPay: LinearLayout
    lateinit var listTasksNotices: LinearLayout

    private lateinit var osmMap: MapView

    /**
     * Starts as the saved session user and is replaced by each successful "me" response. If the
     * response has no "user" object, the old value is kept. Missing keys fall back to the defaults
     * passed to safeStr and optX at each read.
     */
    private var userObj: JSONObject = JSONObject()
    /**
     * Stays null until the first "me" response, and also when the server sends no
     * "today_attendance". Null makes the punch card show the not-checked-in state.
     */
    private var todayAtt: JSONObject? = null

    /**
     * Keeps at most one geofence popup open. It is set just before a popup shows and cleared by
     * the dismiss listener and by every popup button. pollAdminAlerts skips its work while it is
     * true.
     */
    @Volatile
    private var isAlertDialogShowing = false

    private var locationManager: LocationManager? = null
    /**
     * A value of 0.0 means "no fix yet". The banner, the map, the break payload and the geocoding
     * step all test for 0.0 before using the coordinates.
     */
    var currentLat = 0.0
    var currentLng = 0.0
    /**
     * Accuracy in metres. Until a fix arrives it keeps this default, which is what goes into the
     * break payload and the punch intent.
     */
    private var currentAcc = 15f
    /**
     * While empty, updateGeofenceBanner asks for a reverse-geocoded address, and coordinates are
     * shown in its place.
     */
    private var currentAddr = ""
    /** The fix that currentAddr was looked up for; a fix elsewhere asks for a new address. */
    private var addrLat = 0.0
    private var addrLng = 0.0
    /**
     * Tells autoSyncRunnable which tab's data to refresh. It starts on the home tab to match the
     * initial layout.
     */
    private var currentTabId = R.id.nav_home

    /**
     * Bound to the main looper, so both polling runnables run on the UI thread and may touch views
     * directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Each tick refreshes the profile, then silently reloads only the visible tab, and then
     * reschedules itself 15 seconds later. onPause removes it and onResume posts it again. The
     * chain also ends by itself once the activity is finishing or destroyed, because the re-post
     * sits inside the lifecycle check.
     */
    private val autoSyncRunnable = object : Runnable {
        override fun run() {
            if (!isFinishing && !isDestroyed) {
                loadMeAndDashboard()
                when (currentTabId) {
                    // The map passes recenter = false so periodic refreshes redraw the overlays
                    // without moving the view the user has panned to. The home tab needs nothing
                    // more because loadMeAndDashboard already rebinds it.
                    R.id.nav_map -> loadMapMarkers(recenter = false)
                    R.id.nav_att -> loadAttendanceList(silent = true)
                    R.id.nav_leave -> loadLeavesAndPayroll(silent = true)
                    R.id.nav_work -> loadTasksAndNotices(silent = true)
                }
                handler.postDelayed(this, 15000)
            }
        }
    }

    /**
     * onResume posts this only for admin-like roles. pollAdminAlerts also returns early for other
     * roles or while a popup is open, but the 8-second chain keeps rescheduling until onPause
     * removes it.
     */
    private val alertPollRunnable = object : Runnable {
        override fun run() {
            pollAdminAlerts()
            handler.postDelayed(this, 8000)
        }
    }

    /**
     * In-memory set of alert ids that have already been handled. Each poll merges in the ids saved
     * in preferences, and it decides whether a returned alert counts as new.
     */
    private val seenAlerts = HashSet<Long>()

    /**
     * Registered as a property initializer because activity result launchers must be registered
     * before the activity reaches STARTED. Whatever FacePunchActivity returns, the dashboard is
     * reloaded so the punch card moves to its next state.
     */
    private val punchLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        loadMeAndDashboard()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid needs a user agent before it requests any tiles, so this is set before
        // setContentView inflates the MapView.
        Configuration.getInstance().userAgentValue = packageName
        setContentView(R.layout.activity_home)

        tvHeaderName = findViewById(R.id.tvHeaderName)
        tvHeaderSub = findViewById(R.id.tvHeaderSub)
        tvLiveSyncStatus = findViewById(R.id.tvLiveSyncStatus)
        tvWelcomeTitle = findViewById(R.id.tvWelcomeTitle)
        tvGeoStatus = findViewById(R.id.tvGeoStatus)
        tvTodayLog = findViewById(R.id.tvTodayLog)
        tvMyWeekOffSummary = findViewById(R.id.tvMyWeekOffSummary)
        btnOneTapPunch = findViewById(R.id.btnOneTapPunch)
        btnTiffinBreak = findViewById(R.id.btnTiffinBreak)
        switchTracking = findViewById(R.id.switchTracking)

        tabHome = findViewById(R.id.tabHome)
        tabMap = findViewById(R.id.tabMap)
        tabAttendance = findViewById(R.id.tabAttendance)
        tabLeavesPay = findViewById(R.id.tabLeavesPay)
        tabTasksProfile = findViewById(R.id.tabTasksProfile)

        listAttendance = findViewById(R.id.listAttendance)
        listLeavesPay = findViewById(R.id.listLeavesPay)
        listTasksNotices = findViewById(R.id.listTasksNotices)

        osmMap = findViewById(R.id.osmMapView)
        osmMap.setTileSource(TileSourceFactory.MAPNIK)
        osmMap.setMultiTouchControls(true)
        osmMap.controller.setZoom(13.0)

        // Falls back to an empty object when no session user is stored, so every safeStr read then
        // returns its default, for example "Employee" for the name.
        userObj = ApiClient.getUser(this) ?: JSONObject()
        bindUserHeader()

        // The permission request is asynchronous. onResume, which follows onCreate and the dialog,
        // registers the location listeners (startLocalGpsUpdates) once fine location is granted.
        requestPermissionsIfNeeded()

        btnOneTapPunch.setOnClickListener { launchOneTapPunch() }
        btnTiffinBreak.setOnClickListener { handleBreakButtonClick() }

        findViewById<Button>(R.id.btnPickWeekOff).setOnClickListener { openWeekOffDatePicker() }
        findViewById<Button>(R.id.btnManageWeekOff).setOnClickListener { openManageWeekOffDialog() }

        findViewById<Button>(R.id.btnApplyLeave).setOnClickListener { openApplyLeaveDialog() }
        findViewById<Button>(R.id.btnOpenWebPortal).setOnClickListener {
            startActivity(Intent(this, WebPortalActivity::class.java))
        }

        val btnAlertsLog = findViewById<Button>(R.id.btnViewAlertsLog)
        // The violation-log button is shown only to the roles that isAdminLike accepts.
        btnAlertsLog.visibility = if (isAdminLike()) View.VISIBLE else View.GONE
        btnAlertsLog.setOnClickListener { openGeofenceLogsDialog() }

        findViewById<Button>(R.id.btnLogout).setOnClickListener { doLogout() }
        findViewById<Button>(R.id.btnChangeServer).setOnClickListener { showServerDialog() }

        // The switch starts on if the tracking service is already running or if the profile
        // enables tracking, which it does by default when the key is absent. The service is
        // started here only when fine location is granted.
        val defaultTracking = userObj.optInt("live_tracking_enabled", 1)
        switchTracking.isChecked = TrackingService.isRunning() || defaultTracking == 1
        if (switchTracking.isChecked && hasLocationPermission()) {
            startBgService()
        }

        // The listener is attached after the initial isChecked assignment, so setting the starting
        // state does not itself start or stop the service.
        switchTracking.setOnCheckedChangeListener { _, checked ->
            if (checked) startBgService() else stopService(Intent(this, TrackingService::class.java))
        }

        // Sets currentTabId first so the next auto-sync tick targets the new tab. Exactly one tab
        // is made visible, and it is loaded non-silently: list tabs show a loading card and the
        // map recenters. Returning true marks the item as selected.
        findViewById<BottomNavigationView>(R.id.bottomNav).setOnItemSelectedListener { item ->
            currentTabId = item.itemId
            tabHome.visibility = if (item.itemId == R.id.nav_home) View.VISIBLE else View.GONE
            tabMap.visibility = if (item.itemId == R.id.nav_map) View.VISIBLE else View.GONE
            tabAttendance.visibility = if (item.itemId == R.id.nav_att) View.VISIBLE else View.GONE
            tabLeavesPay.visibility = if (item.itemId == R.id.nav_leave) View.VISIBLE else View.GONE
            tabTasksProfile.visibility = if (item.itemId == R.id.nav_work) View.VISIBLE else View.GONE

            when (item.itemId) {
                R.id.nav_home -> loadMeAndDashboard()
                R.id.nav_map -> loadMapMarkers(recenter = true)
                R.id.nav_att -> loadAttendanceList(silent = false)
                R.id.nav_leave -> loadLeavesAndPayroll(silent = false)
                R.id.nav_work -> loadTasksAndNotices(silent = false)
            }
            true
        }

        AppUpdater.checkForUpdates(this, false)
    }

    /**
     * removeCallbacks before post keeps repeated resumes from stacking duplicate chains. post runs
     * the first tick at once, so returning to the screen syncs immediately instead of after 15
     * seconds. The location updates start here, and again after onPause removed them.
     */
    override fun onResume() {
        super.onResume()
        osmMap.onResume()
        startLocalGpsUpdates()
        AppUpdater.resumePendingInstall(this)
        handler.removeCallbacks(autoSyncRunnable)
        handler.post(autoSyncRunnable)
        if (isAdminLike()) {
            handler.removeCallbacks(alertPollRunnable)
            handler.post(alertPollRunnable)
        }
    }

    /**
     * Stops both polling chains and the location updates while the screen is not in the
     * foreground, so no requests or popups run in the background from here.
     */
    override fun onPause() {
        super.onPause()
        osmMap.onPause()
        locationManager?.removeUpdates(locListener)
        handler.removeCallbacks(autoSyncRunnable)
        handler.removeCallbacks(alertPollRunnable)
    }

    /**
     * Fine location granted in the dialog that onCreate opened starts the tracking service that
     * onCreate could not start, when the switch is on.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 3001 && switchTracking.isChecked && hasLocationPermission()) startBgService()
    }

    /**
     * Returns the fallback when the object is null, the key is missing or JSON null, or the value
     * is blank or the text "null" in any letter case. Otherwise it returns the trimmed value. For
     * example, " 09:30 " gives "09:30", and "NULL" with fallback "--" gives "--".
     */
    fun safeStr(obj: JSONObject?, key: String, fallback: String = ""): String {
        if (obj == null || obj.isNull(key)) return fallback
        val v = obj.optString(key, "")
        return if (v.trim().isEmpty() || v.trim().equals("null", true)) fallback else v.trim()
    }

    private fun isAdminLike(): Boolean {
        // A missing role reads as "staff", so a profile without role_slug is never treated as
        // admin-like.
        val role = safeStr(userObj, "role_slug", "staff")
        return role == "super_admin" || role == "admin" || role == "hr_manager"
    }

    private fun bindUserHeader() {
        val name = safeStr(userObj, "full_name", "Employee")
        val empCode = safeStr(userObj, "emp_code")
        val role = safeStr(userObj, "role_slug", "staff").uppercase(Locale.ROOT)
        // The store label is chosen in order: primary_store_name, then branch_name, then "Head
        // Office".
        val store = safeStr(userObj, "primary_store_name").ifEmpty { safeStr(userObj, "branch_name", "Head Office") }

        tvHeaderName.text = name
        // Empty parts are dropped before joining. A user with no emp_code and no store fields gets
        // "STAFF • Head Office".
        tvHeaderSub.text = listOf(empCode, role, store).filter { it.isNotEmpty() }.joinToString(" • ")

        val shiftName = safeStr(userObj, "shift_name", "General Shift")
        // take(5) keeps only hours and minutes, so "09:30:00" is shown as "09:30".
        val shiftStart = safeStr(userObj, "shift_start", "09:30").take(5)
        val shiftEnd = safeStr(userObj, "shift_end", "18:30").take(5)
        val isTodayOff = userObj.optBoolean("is_today_week_off", false)
        val effWeekOff = safeStr(userObj, "effective_week_off", "Sun")

        tvWelcomeTitle.text = "Shift: $shiftName ($shiftStart - $shiftEnd) • Off: $effWeekOff" +
                if (isTodayOff) "\nTODAY IS YOUR WEEKLY OFF ($effWeekOff)" else ""

        // Collects the user's chosen week-off dates for the summary. Array entries that are not
        // objects, or that have no off_date, are skipped.
        val customArr = userObj.optJSONArray("custom_week_off_dates")
        val dates = mutableListOf<String>()
        if (customArr != null) {
            for (i in 0 until customArr.length()) {
                val c = customArr.optJSONObject(i) ?: continue
                val dt = safeStr(c, "off_date")
                if (dt.isNotEmpty()) dates.add(dt)
            }
        }

        val defLabel = if (isTodayOff) " (Today is Weekly Off)" else ""
        val datesSummary = if (dates.isEmpty()) "None" else dates.joinToString(", ")
        tvMyWeekOffSummary.text = "Default Schedule: $effWeekOff$defLabel\nSelected Dates: $datesSummary"
    }

    private fun openWeekOffDatePicker() {
        val cal = Calendar.getInstance()
        val dpg = DatePickerDialog(this, { _, year, month, day ->
            val selected = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)
            val payload = JSONObject()
                .put("off_date", selected)
                .put("note", "Selected from Mobile App")

            ApiClient.request(this, "api/attendance.php?action=my_week_off", "POST", payload, WeekOffDatePickerCallback(this))
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        // The minimum is set one second before now so that today stays selectable while earlier
        // days are disabled.
        dpg.datePicker.minDate = System.currentTimeMillis() - 1000
        dpg.setTitle("Choose Your Weekly Off Date")
        dpg.show()
    }

    /**
     * Builds the display list and the id list in the same order, so the tapped row index in the
     * dialog picks the matching server id.
     */
    private fun openManageWeekOffDialog() {
        val arr = userObj.optJSONArray("custom_week_off_dates")
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val itemsList = mutableListOf<String>()
        val idsList = mutableListOf<Long>()

        if (arr != null) {
            for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i) ?: continue
                // off_date is compared with today as text. Both are zero-padded yyyy-MM-dd, so
                // text order matches date order. A missing date gives "", which sorts before today
                // and is therefore left out.
                val dt = safeStr(c, "off_date")
                // Only today's and future dates can still be removed
                if (dt >= today) {
                    idsList.add(c.optLong("id"))
                    val note = safeStr(c, "note")
                    val disp = if (note.isNotEmpty()) "$dt ($note)" else dt
                    itemsList.add(disp)
                }
            }
        }

        // If nothing is upcoming, a toast is shown instead of an empty dialog.
        if (itemsList.isEmpty()) {
            Toast.makeText(this, "No upcoming custom Weekly Off dates to remove.", Toast.LENGTH_SHORT).show()
            return
        }

        AlertDialog.Builder(this)
            .setTitle("Tap a Date to Remove Weekly Off")
            .setItems(itemsList.toTypedArray()) { _, which ->
                val selectedId = idsList[which]
                // The id goes in the query string and the DELETE carries no body. On success the
                // profile is reloaded so the summary drops the removed date.
                ApiClient.request(this, "api/attendance.php?action=my_week_off&id=$selectedId", "DELETE", null, ManageWeekOffCallback(this))
            }
            .setNegativeButton("Close", null)
            .show()
    }

    /**
     * Marks the status as syncing, then fetches the profile and today's attendance. On success it
     * saves the new user together with the existing token, so the next launch starts from fresh
     * data. It then rebinds the header, the punch card and the geofence banner from the new state.
     * On failure the status shows Offline, and an error containing "Unauthorized" logs the user
     * out.
     */
    fun loadMeAndDashboard() {
        tvLiveSyncStatus.text = "● Syncing"
        tvLiveSyncStatus.setTextColor(Color.parseColor("#93C5FD"))
        ApiClient.request(this, "api/auth.php?action=me") { ok, body, err ->
            if (ok && body != null) {
                tvLiveSyncStatus.text = "● Live"
                tvLiveSyncStatus.setTextColor(Color.parseColor("#4ADE80"))
                userObj = body.optJSONObject("user") ?: userObj
                ApiClient.saveSession(this, ApiClient.getToken(this), userObj)
                // todayAtt becomes null when the response has no today_attendance, which puts the
                // punch card back into the check-in state.
                todayAtt = body.optJSONObject("today_attendance")
                bindUserHeader()
                updatePunchCardUI()
                updateGeofenceBanner()
            } else {
                tvLiveSyncStatus.text = "● Offline"
                tvLiveSyncStatus.setTextColor(Color.parseColor("#FCA5A5"))
                if (err?.contains("Unauthorized") == true) doLogout()
            }
        }
    }

    /**
     * Derives one of four states from todayAtt, checked in this order: shift completed, on break,
     * checked in, not checked in. onBreak requires a check-in and no check-out, so a stale
     * on_break flag after check-out cannot override the completed state.
     */
    private fun updatePunchCardUI() {
        val att = todayAtt
        // A time counts as recorded only if the key exists, is not JSON null and is not empty.
        val inTime = att != null && !att.isNull("check_in_time") && att.optString("check_in_time").isNotEmpty()
        val outTime = att != null && !att.isNull("check_out_time") && att.optString("check_out_time").isNotEmpty()
        val onBreak = inTime && !outTime && att != null && att.optInt("on_break", 0) == 1
        // Allows one break per shift. Once break_count reaches 1, the start-break button is hidden
        // unless the user is currently on break and needs it to end the break.
        val breakUsed = att != null && att.optInt("break_count", 0) >= 1

        if (inTime && outTime) {
            btnOneTapPunch.isEnabled = false
            btnOneTapPunch.text = "Shift Completed Today ✓"
            btnOneTapPunch.setBackgroundColor(Color.parseColor("#64748B"))
            btnTiffinBreak.visibility = View.GONE
        } else if (onBreak) {
            btnOneTapPunch.isEnabled = false
            btnOneTapPunch.text = "On Tiffin / Break (Max 3h)"
            btnOneTapPunch.setBackgroundColor(Color.parseColor("#7C3AED"))
            btnTiffinBreak.visibility = View.VISIBLE
            btnTiffinBreak.text = "Check-In from Tiffin / Break"
        } else if (inTime && !outTime) {
            btnOneTapPunch.isEnabled = true
            btnOneTapPunch.text = "1-Tap Face Check-Out"
            btnOneTapPunch.setBackgroundColor(Color.parseColor("#DC2626"))
            if (!breakUsed) {
                btnTiffinBreak.visibility = View.VISIBLE
                btnTiffinBreak.text = "Start Tiffin / Break (Max 3h)"
            } else {
                btnTiffinBreak.visibility = View.GONE
            }
        } else {
            btnOneTapPunch.isEnabled = true
            btnOneTapPunch.text = "1-Tap Face Check-In"
            btnOneTapPunch.setBackgroundColor(Color.parseColor("#059669"))
            btnTiffinBreak.visibility = View.GONE
        }

        if (att != null && inTime) {
            val cin = safeStr(att, "check_in_time", "--")
            // Until check-out, the check-out line shows the current state text instead of a time.
            val cout = if (outTime) safeStr(att, "check_out_time", "--") else (if (onBreak) "On Tiffin / Break" else "Active Shift")
            val wh = safeStr(att, "work_hours", "0")
            var metrics = ""
            val lateM = att.optInt("late_minutes", 0)
            val earlyIn = att.optInt("early_in_minutes", 0)
            val earlyOut = att.optInt("early_out_minutes", 0)
            val breakMins = att.optInt("break_minutes", 0)
            // Only counters above zero are listed. For example, late_minutes 12 and break_minutes
            // 45 give "Late: 12m • Break: 45m" on a new line.
            val arr = mutableListOf<String>()
            if (lateM > 0) arr.add("Late: ${lateM}m")
            if (earlyIn > 0) arr.add("Early In: ${earlyIn}m")
            if (earlyOut > 0) arr.add("Early Out: ${earlyOut}m")
            if (breakMins > 0) {
                // The over-limit marker comes from the server's break_exceeded flag. This class
                // does not compare the break length itself.
                val warn = if (att.optInt("break_exceeded", 0) == 1) " (>3h)" else ""
                arr.add("Break: ${breakMins}m$warn")
            }
            if (arr.isNotEmpty()) {
                metrics = "\n" + arr.joinToString(" • ")
            }
            tvTodayLog.text = "Check-In: $cin\nCheck-Out: $cout\nStatus: ${safeStr(att, "status")} • Worked: ${wh}h$metrics"
        } else {
            tvTodayLog.text = "Today: Not checked in yet."
        }
    }

    /**
     * If today's record says on_break is 1, the action ends the break; otherwise it starts one.
     * Coordinates, accuracy and address are sent only once a fix exists, while the device tag is
     * always sent.
     */
    private fun handleBreakButtonClick() {
        val att = todayAtt
        val action = if (att != null && att.optInt("on_break", 0) == 1) "break_end" else "break_start"
        val payload = JSONObject()

        if (currentLat != 0.0 && currentLng != 0.0) {
            payload.put("latitude", currentLat)
            payload.put("longitude", currentLng)
            payload.put("accuracy", currentAcc)
            payload.put("address", currentAddr)
        }
        payload.put("device", "Android APK")

        ApiClient.request(this, "api/attendance.php?action=$action", "POST", payload) { ok, body, err ->
            val msg = body?.optString("message")?.takeIf { it.isNotEmpty() } ?: err ?: "Break updated"
            Toast.makeText(this, if (ok || err == null) msg else err, Toast.LENGTH_LONG).show()
            // The dashboard reloads only on success, so the card changes state only when the
            // server accepted the action.
            if (ok) loadMeAndDashboard()
        }
    }

    /**
     * Both camera and fine location must be granted, otherwise it asks again and stops. The action
     * is check_out only when checked in and not yet out, and check_in in every other case. A
     * completed day never reaches this, because the button is disabled. The current fix is passed
     * as extras and may still be 0.0 if none has arrived.
     */
    private fun launchOneTapPunch() {
        val camPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        val locPerm = hasLocationPermission()

        if (!camPerm || !locPerm) {
            requestPermissionsIfNeeded()
            Toast.makeText(this, "Please allow Camera & GPS Location permissions", Toast.LENGTH_SHORT).show()
            return
        }

        val att = todayAtt
        val inTime = att != null && !att.isNull("check_in_time") && att.optString("check_in_time").isNotEmpty()
        val outTime = att != null && !att.isNull("check_out_time") && att.optString("check_out_time").isNotEmpty()
        val actType = if (inTime && !outTime) "check_out" else "check_in"

        val intent = Intent(this, FacePunchActivity::class.java).apply {
            putExtra("action_type", actType)
            putExtra("lat", currentLat)
            putExtra("lng", currentLng)
            putExtra("acc", currentAcc)
            putExtra("address", currentAddr)
        }
        punchLauncher.launch(intent)
    }

    /**
     * Registers GPS updates (every 10 s or 5 m) and network updates (every 10 s or 10 m) with the
     * same listener, and seeds it with a last known location. The network's last fix is used only
     * when GPS supplied nothing. An exception while registering is caught, location stays at 0.0,
     * and the banner keeps showing "Acquiring".
     */
    private fun startLocalGpsUpdates() {
        if (!hasLocationPermission()) return
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        try {
            if (locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
                locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 5f, locListener)
                locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { locListener.onLocationChanged(it) }
            }
            if (locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true) {
                locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10f, locListener)
                if (currentLat == 0.0) {
                    locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)?.let { locListener.onLocationChanged(it) }
                }
            }
        } catch (e: Exception) {}
    }

    /**
     * Each fix updates the activity's fields and also writes TrackingService's static
     * last-location fields, then redraws the geofence banner. The provider status callbacks are
     * overridden as no-ops because only position changes matter here.
     */
    private val locListener = object : LocationListener {
        override fun onLocationChanged(loc: Location) {
            currentLat = loc.latitude
            currentLng = loc.longitude
            currentAcc = loc.accuracy
            TrackingService.lastLat = currentLat
            TrackingService.lastLng = currentLng
            TrackingService.lastAccuracy = currentAcc
            updateGeofenceBanner()
        }
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * Shows "Acquiring" until there is a fix. While the address is empty or was looked up for
     * another fix, it starts a reverse geocode whose callback stores the address and runs this
     * method again. Until the first one returns, the banner shows coordinates. It then measures
     * the distance to the nearest reference point and colours the result.
     */
    private fun updateGeofenceBanner() {
        if (currentLat == 0.0 && currentLng == 0.0) {
            tvGeoStatus.text = "Acquiring GPS location..."
            return
        }

        if (currentAddr.isEmpty() || currentLat != addrLat || currentLng != addrLng) {
            val lat = currentLat
            val lng = currentLng
            ApiClient.reverseGeocodeOSM(lat, lng) { addr: String ->
                currentAddr = addr
                addrLat = lat
                addrLng = lng
                updateGeofenceBanner()
            }
        }

        // Int.MAX_VALUE means no reference point was found. It stays at that value when no store
        // has coordinates and the branch has none either, and then only the plain GPS line is
        // shown.
        var bestDist = Int.MAX_VALUE
        var inside = false
        var storeName = userObj.optString("branch_name", "Assigned Office")
        var allowedRad = userObj.optInt("geofence_radius_m", 300)

        val storesArr = userObj.optJSONArray("stores")
        if (storesArr != null && storesArr.length() > 0) {
            // Inside if within any store's radius; report the nearest store
            for (i in 0 until storesArr.length()) {
                val s = storesArr.getJSONObject(i)
                val lat = s.optDouble("latitude", 0.0)
                val lng = s.optDouble("longitude", 0.0)
                // A store without its own radius defaults to 250 m. The single-branch fallback
                // uses the profile radius, which defaults to 300 m.
                val rad = s.optInt("geofence_radius_m", 250)
                // Stores with either coordinate at 0.0 are treated as having no location and are
                // skipped.
                if (lat == 0.0 || lng == 0.0) continue
                val d = haversineM(currentLat, currentLng, lat, lng)
                // "Inside" and "nearest" are tracked separately. If store A is 400 m away with a
                // 500 m radius and store B is 200 m away with a 100 m radius, inside is true
                // because of A, but the banner names B with "Distance: 200m (Allowed: 100m)".
                if (d <= rad) inside = true
                if (d < bestDist) {
                    bestDist = d
                    storeName = s.optString("name", "Store")
                    allowedRad = rad
                }
            }
        } else {
            // Used only when the profile lists no stores. The branch location must have both
            // coordinates non-zero, and its radius is the profile's geofence_radius_m.
            val oLat = userObj.optDouble("branch_lat", 0.0)
            val oLng = userObj.optDouble("branch_lng", 0.0)
            if (oLat != 0.0 && oLng != 0.0) {
                val d = haversineM(currentLat, currentLng, oLat, oLng)
                bestDist = d
                inside = d <= allowedRad
            }
        }

        if (bestDist < Int.MAX_VALUE) {
            // Users allowed outside the geofence get the same green "INSIDE STORE ZONE" label,
            // because one flag, hasAllowed, drives both the colour and the wording.
            val outsideAllow = userObj.optInt("allow_outside_geofence", 0) == 1
            val hasAllowed = inside || outsideAllow
            tvGeoStatus.setTextColor(Color.parseColor(if (hasAllowed) "#065F46" else "#991B1B"))
            val statusStr = if (hasAllowed) "INSIDE STORE ZONE ($storeName)" else "OUTSIDE ASSIGNED STORE ($storeName)"
            // String.format here uses the device's default locale, so the decimal separator in the
            // fallback coordinates follows the device's settings.
            val addressStr = currentAddr.ifEmpty { String.format("%.5f, %.5f", currentLat, currentLng) }
            tvGeoStatus.text = "$statusStr\nDistance: ${bestDist}m (Allowed: ${allowedRad}m)\nLocation: $addressStr"
        } else {
            val addressStr = currentAddr.ifEmpty { String.format("%.5f, %.5f", currentLat, currentLng) }
            tvGeoStatus.text = "GPS: $addressStr"
        }
    }

    /**
     * Clears every overlay, then redraws the geofence circle and marker for each store, or for the
     * single branch, followed by the user's own marker. Tracked staff locations are then added
     * asynchronously from the tracking endpoint. recenter is true only when the tab is selected,
     * and auto-sync passes false.
     */
    private fun loadMapMarkers(recenter: Boolean = true) {
        osmMap.overlays.clear()
        var firstPoint: GeoPoint? = null

        val storesArr = userObj.optJSONArray("stores")
        if (storesArr != null && storesArr.length() > 0) {
            for (i in 0 until storesArr.length()) {
                val s = storesArr.getJSONObject(i)
                val lat = s.optDouble("latitude", 0.0)
                val lng = s.optDouble("longitude", 0.0)
                // Read as a Double because Polygon.pointsAsCircle takes a radius in metres. The
                // same 250 m default as the banner applies.
                val rad = s.optDouble("geofence_radius_m", 250.0)
                if (lat == 0.0 || lng == 0.0) continue

                val p = GeoPoint(lat, lng)
                if (firstPoint == null) firstPoint = p

                val circle = Polygon().apply {
                    setPoints(Polygon.pointsAsCircle(p, rad))
                    fillPaint.color = Color.argb(40, 13, 148, 136)
                    outlinePaint.color = Color.rgb(13, 148, 136)
                    outlinePaint.strokeWidth = 3f
                }
                osmMap.overlays.add(circle)
                val marker = Marker(osmMap).apply {
                    position = p
                    title = "Store: ${s.optString("name")} (${s.optString("store_code")})"
                    snippet = "Radius: ${rad.toInt()}m"
                }
                osmMap.overlays.add(marker)
            }
        } else {
            // When branch_lat or branch_lng is absent, these fallback coordinates still draw a
            // branch circle. Only an explicit 0.0 suppresses it.
            val lat = userObj.optDouble("branch_lat", 22.5726)
            val lng = userObj.optDouble("branch_lng", 88.3639)
            val rad = userObj.optDouble("geofence_radius_m", 300.0)
            if (lat != 0.0 && lng != 0.0) {
                val p = GeoPoint(lat, lng)
                firstPoint = p
                val circle = Polygon().apply {
                    setPoints(Polygon.pointsAsCircle(p, rad))
                    fillPaint.color = Color.argb(40, 79, 70, 229)
                    outlinePaint.color = Color.rgb(79, 70, 229)
                    outlinePaint.strokeWidth = 3f
                }
                osmMap.overlays.add(circle)
                val marker = Marker(osmMap).apply {
                    position = p
                    title = userObj.optString("branch_name", "Office Geofence")
                    snippet = "Allowed radius: ${rad.toInt()}m"
                }
                osmMap.overlays.add(marker)
            }
        }

        // The view centres on the user's own fix when there is one, and otherwise on the first
        // geofence drawn.
        if (currentLat != 0.0 && currentLng != 0.0) {
            val myPoint = GeoPoint(currentLat, currentLng)
            val marker = Marker(osmMap).apply {
                position = myPoint
                title = "My Live Location"
                snippet = currentAddr
            }
            osmMap.overlays.add(marker)
            if (recenter) osmMap.controller.setCenter(myPoint)
        } else if (recenter && firstPoint != null) {
            osmMap.controller.setCenter(firstPoint)
        }

        // The tracked-location markers are appended after the local overlays, and the map is
        // invalidated only on success. A failed request leaves the geofences and own marker in
        // place without these markers.
        ApiClient.request(this, "api/tracking.php") { ok, body, _ ->
            if (ok && body != null) {
                val locs = body.optJSONArray("locations") ?: JSONArray()
                for (i in 0 until locs.length()) {
                    val l = locs.getJSONObject(i)
                    val lat = l.optDouble("latitude")
                    val lng = l.optDouble("longitude")
                    val pt = GeoPoint(lat, lng)
                    val marker = Marker(osmMap).apply {
                        position = pt
                        title = "${l.optString("full_name")} (${l.optString("activity_status")})"
                        snippet = "${l.optString("address")} • ${l.optString("recorded_at")}"
                    }
                    osmMap.overlays.add(marker)
                }
                osmMap.invalidate()
            }
        }
    }

    /**
     * A non-silent load shows a loading card first. A silent refresh keeps the old list visible
     * until the response replaces it. On failure the list is cleared, and the error card is added
     * only for non-silent loads.
     */
    private fun loadAttendanceList(silent: Boolean = false) {
        if (!silent) {
            listAttendance.removeAllViews()
            addInfoCard(listAttendance, "Loading attendance records...", "")
        }
        ApiClient.request(this, "api/attendance.php", onResult = AttendanceListCallback(silent, this))
    }

    /**
     * The payroll request is sent only after the leaves response arrives, so both sections are
     * drawn together in a single pass with leaves first. Each section shows its own fallback card
     * when its request fails or its array is empty.
     */
    internal fun loadLeavesAndPayroll(silent: Boolean = false) {
        if (!silent) {
            listLeavesPay.removeAllViews()
            addInfoCard(listLeavesPay, "Loading Leaves & Payslips...", "")
        }
        ApiClient.request(this, "api/leaves.php") { okL, bodyL, _ ->
            ApiClient.request(this, "api/payroll.php", onResult = LeavesPayrollCallback(okL, silent, this, bodyL))
        }
    }

    /**
     * Uses the same nested order as the leaves tab: tasks first, then announcements, then one
     * redraw. A non-silent load only clears the list; it does not add a loading card.
     */
    internal fun loadTasksAndNotices(silent: Boolean = false) {
        if (!silent) listTasksNotices.removeAllViews()
        ApiClient.request(this, "api/operations.php?module=tasks") { okT, bodyT, _ ->
            ApiClient.request(this, "api/hr_suite.php?module=announcements", onResult = TasksNoticesCallback(okT, silent, this, bodyT))
        }
    }

    /**
     * Fetches the leave types first and shows nothing if that request fails. The spinner labels
     * and the ids list are filled in the same order, so selectedItemPosition indexes straight into
     * ids; with no types it is -1 and no id is sent. Both dates start at today; the end date copies
     * the start once, when the dialog is built.
     */
    private fun openApplyLeaveDialog() {
        ApiClient.request(this, "api/leaves.php?action=types") { ok, body, err ->
            if (!ok || body == null) return@request
            val tArr = body.optJSONArray("leave_types") ?: JSONArray()
            val items = mutableListOf<String>()
            val ids = mutableListOf<Int>()
            for (i in 0 until tArr.length()) {
                val t = tArr.getJSONObject(i)
                items.add(t.optString("name"))
                ids.add(t.optInt("id"))
            }

            val ll = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(48, 24, 48, 12)
            }
            val spinner = Spinner(this).apply {
                adapter = ArrayAdapter(this@HomeActivity, android.R.layout.simple_spinner_dropdown_item, items)
            }
            val etFrom = EditText(this).apply { hint = "Start Date (YYYY-MM-DD)" ; setText(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())) }
            val etTo = EditText(this).apply { hint = "End Date (YYYY-MM-DD)" ; setText(etFrom.text.toString()) }
            val etReason = EditText(this).apply { hint = "Reason for leave" }

            ll.addView(spinner)
            ll.addView(etFrom)
            ll.addView(etTo)
            ll.addView(etReason)

            AlertDialog.Builder(this)
                .setTitle("Apply for Leave")
                .setView(ll)
                .setPositiveButton("Submit") { _, _ ->
                    val p = JSONObject().apply {
                        put("leave_type_id", ids.getOrNull(spinner.selectedItemPosition))
                        put("start_date", etFrom.text.toString().trim())
                        put("end_date", etTo.text.toString().trim())
                        // A blank reason is sent as "Personal".
                        put("reason", etReason.text.toString().trim().ifEmpty { "Personal" })
                    }
                    ApiClient.request(this, "api/leaves.php", "POST", p) { ok2, body2, err2 ->
                        Toast.makeText(this, body2?.optString("message")?.takeIf { it.isNotEmpty() } ?: err2 ?: "Leave request submitted", Toast.LENGTH_LONG).show()
                        // On success the leave tab is reloaded non-silently so the new request
                        // appears.
                        if (ok2) loadLeavesAndPayroll(false)
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    /**
     * Each poll merges the saved ids into seenAlerts, then fetches pending alerts with consume=1.
     * Every returned id is recorded in memory and in preferences, but only the first unseen one is
     * shown. If ids 9 and 10 both arrive new, 9 pops up and 10 is marked seen without a popup.
     * With 7 already seen and 7 and 9 returned, 9 is shown.
     */
    private fun pollAdminAlerts() {
        if (!isAdminLike() || isAlertDialogShowing) return

        // Alert ids already shown are kept across restarts so each alert pops up once
        val prefs = getSharedPreferences("hrm_prefs", MODE_PRIVATE)
        val strSet = prefs.getStringSet("seen_alert_ids", emptySet()) ?: emptySet()
        for (idStr in strSet) {
            idStr.toLongOrNull()?.let { seenAlerts.add(it) }
        }

        ApiClient.request(this, "api/attendance.php?action=geofence_alerts&consume=1") { ok, body, _ ->
            if (!ok || body == null || isAlertDialogShowing || isFinishing || isDestroyed) return@request
            val popup = body.optJSONArray("popup_alerts") ?: return@request
            // The set read from preferences is copied before adding to it, because the instance
            // returned by getStringSet must not be modified.
            val newSet = HashSet<String>(strSet)
            var firstNew: JSONObject? = null

            for (i in 0 until popup.length()) {
                val a = popup.getJSONObject(i)
                val id = a.optLong("id")
                newSet.add(id.toString())
                if (firstNew == null && !seenAlerts.contains(id)) {
                    firstNew = a
                }
                seenAlerts.add(id)
            }

            // newSet starts as a copy of strSet and only grows, so a larger size means new ids
            // arrived and preferences need writing.
            if (newSet.size != strSet.size) {
                prefs.edit().putStringSet("seen_alert_ids", newSet).apply()
            }

            if (firstNew != null) {
                showAdminAlertPopupDialog(firstNew, fromLogs = false)
            }
        }
    }

    /**
     * Status is chosen in order: accepted, then acknowledged, then pending. Accept is offered
     * unless already accepted, and Acknowledge only while pending. The negative button always
     * opens the log list. fromLogs changes button labels and makes the actions return to the log
     * list.
     */
    private fun showAdminAlertPopupDialog(a: JSONObject, fromLogs: Boolean) {
        val id = a.optLong("id")
        val type = safeStr(a, "attempt_type", "check_in")
        val typeName = if (type == "check_out") "Check-Out" else "Check-In"
        val isAccepted = safeStr(a, "resolution") == "accepted"
        val isAcknowledged = a.optInt("is_acknowledged", 0) == 1

        val status = when {
            isAccepted -> "Accepted by Admin"
            isAcknowledged -> "Acknowledged"
            else -> "Pending Review"
        }

        val texts = buildString {
            append("${safeStr(a, "full_name")} (${safeStr(a, "emp_code")}) tried $typeName outside ${safeStr(a, "branch_name", "Store/Branch")}!\n")
            append("Status: $status\n\n")
            append("Distance: ${a.optInt("distance_m")}m (Allowed: ${a.optInt("allowed_radius_m")}m)\n")
            append("Location: ${safeStr(a, "attempted_address")}\n")
            append("Time: ${safeStr(a, "created_at")}")
        }

        // The flag is set before the dialog shows. The dismiss listener and every button clear it,
        // so the next poll can show another popup.
        isAlertDialogShowing = true
        val builder = AlertDialog.Builder(this)
            .setTitle("GEOFENCE VIOLATION ALERT")
            .setMessage(texts)
            .setOnDismissListener { isAlertDialogShowing = false }

        if (!isAccepted) {
            builder.setPositiveButton("Accept $typeName") { _, _ ->
                isAlertDialogShowing = false
                ApiClient.request(this, "api/attendance.php?action=accept_alert", "POST", JSONObject().put("id", id), AdminAlertPopupCallback(this, fromLogs))
            }
        } else {
            builder.setPositiveButton(if (fromLogs) "Back to Logs" else "Close") { _, _ ->
                isAlertDialogShowing = false
                if (fromLogs) openGeofenceLogsDialog()
            }
        }

        if (!isAccepted && !isAcknowledged) {
            builder.setNeutralButton("Acknowledge") { _, _ ->
                isAlertDialogShowing = false
                // On success the user goes back to the log list when the popup came from there;
                // otherwise the attendance list is refreshed silently.
                ApiClient.request(this, "api/attendance.php?action=ack_alert", "POST", JSONObject().put("id", id)) { ok, _, err ->
                    Toast.makeText(this, if (ok) "Violation acknowledged" else (err ?: "Ack failed"), Toast.LENGTH_SHORT).show()
                    if (ok) {
                        if (fromLogs) openGeofenceLogsDialog() else loadAttendanceList(true)
                    }
                }
            }
        }

        // "Back to Logs" appears here only for unaccepted alerts opened from the logs. An accepted
        // one already has that label on the positive button, so here it reads "Violation Logs".
        // Both labels open the log list.
        builder.setNegativeButton(if (fromLogs && !isAccepted) "Back to Logs" else "Violation Logs") { _, _ ->
            isAlertDialogShowing = false
            openGeofenceLogsDialog()
        }
        builder.show()
    }

    /**
     * Fetches alerts without consume and lists the "recent" array. Each row shows who, the status
     * (Accepted, then Acked, then Pending), the distance against the allowed radius, and the time.
     * alertObjects is kept in the same order as the rows, so a tap opens that alert's popup with
     * fromLogs set.
     */
    fun openGeofenceLogsDialog() {
        ApiClient.request(this, "api/attendance.php?action=geofence_alerts") { ok, body, err ->
            if (!ok || body == null) {
                Toast.makeText(this, err ?: "Failed to load logs", Toast.LENGTH_SHORT).show()
                return@request
            }
            val arr = body.optJSONArray("recent") ?: JSONArray()
            if (arr.length() == 0) {
                AlertDialog.Builder(this)
                    .setTitle("Geofence Violation Logs")
                    .setMessage("No geofence violations recorded.")
                    .setNegativeButton("Close", null)
                    .show()
                return@request
            }

            val lines = mutableListOf<String>()
            val alertObjects = mutableListOf<JSONObject>()
            for (i in 0 until arr.length()) {
                val j = arr.getJSONObject(i)
                alertObjects.add(j)
                val r = safeStr(j, "resolution")
                val st = if (r == "accepted") "Accepted" else if (j.optInt("is_acknowledged", 0) == 1) "Acked" else "Pending"
                val line = "${safeStr(j, "full_name")} (${safeStr(j, "emp_code")}) [$st]\n${j.optInt("distance_m")}m / ${j.optInt("allowed_radius_m")}m • ${safeStr(j, "created_at")}"
                lines.add(line)
            }

            AlertDialog.Builder(this)
                .setTitle("Geofence Logs (${arr.length()}) — Tap row for Popup")
                .setItems(lines.toTypedArray()) { _, which -> showAdminAlertPopupDialog(alertObjects[which], true) }
                .setPositiveButton("Acknowledge All") { _, _ ->
                    // id 0 acknowledges every pending alert
                    ApiClient.request(this, "api/attendance.php?action=ack_alert", "POST", JSONObject().put("id", 0)) { okA, _, _ ->
                        Toast.makeText(this, if (okA) "All acknowledged" else "Ack failed", Toast.LENGTH_SHORT).show()
                        // After a successful bulk acknowledge, the attendance list is refreshed
                        // silently and the log list is reopened so the rows show their new
                        // statuses.
                        if (okA) {
                            loadAttendanceList(true)
                            openGeofenceLogsDialog()
                        }
                    }
                }
                .setNegativeButton("Close", null)
                .show()
        }
    }

    /**
     * Appends a bold heading to the end of parent. The loaders clear parent first, so headings and
     * cards appear in call order.
     */
    fun addSectionHeader(parent: LinearLayout, title: String) {
        val tv = TextView(this).apply {
            text = title
            textSize = 16f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#1E1B4B"))
            setPadding(8, 20, 8, 10)
        }
        parent.addView(tv)
    }

    /**
     * Builds a white rounded card with a bold title, and adds a subtitle line only when the
     * subtitle is non-empty. Each card is full width with a bottom margin to separate stacked
     * cards. It appends the card to parent and returns it; the callers in this class ignore the
     * returned card.
     */
    fun addInfoCard(parent: LinearLayout, title: String, subtitle: String): MaterialCardView {
        val card = MaterialCardView(this).apply {
            radius = 24f
            cardElevation = 4f
            setCardBackgroundColor(Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, 20) }
        }
        val inner = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 26, 32, 26)
        }
        val t1 = TextView(this).apply {
            text = title
            textSize = 14.5f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#0F172A"))
        }
        inner.addView(t1)

        if (subtitle.isNotEmpty()) {
            val t2 = TextView(this).apply {
                text = subtitle
                textSize = 12.5f
                setTextColor(Color.parseColor("#475569"))
                setPadding(0, 8, 0, 0)
            }
            inner.addView(t2)
        }

        card.addView(inner)
        parent.addView(card)
        return card
    }

    /**
     * The title shows the installed version name and code. Save stores the URL only if it starts
     * with "http", which also covers "https"; any other text is dropped with no message. The
     * neutral button forces an update check, and the negative button restores a fixed default URL.
     */
    private fun showServerDialog() {
        val ver = AppUpdater.getInstalledVersionName(this)
        val vc = AppUpdater.getInstalledVersionCode(this)
        val et = EditText(this).apply { setText(ApiClient.getBaseUrl(this@HomeActivity)) }
        AlertDialog.Builder(this)
            .setTitle("Server URL (App v$ver • $vc)")
            .setView(et)
            .setPositiveButton("Save") { _, _ ->
                val url = et.text.toString().trim()
                if (url.startsWith("http")) ApiClient.setBaseUrl(this, url)
            }
            .setNeutralButton("Check App Update") { _, _ -> AppUpdater.checkForUpdates(this, true) }
            .setNegativeButton("Reset VPS") { _, _ ->
                ApiClient.setBaseUrl(this, "https://server.example/")
                Toast.makeText(this, "Server URL set to server.example", Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    /**
     * The tracking service is stopped before the session is cleared. The login screen then opens,
     * and finish removes this screen so Back cannot return to it.
     */
    private fun doLogout() {
        stopService(Intent(this, TrackingService::class.java))
        ApiClient.clearSession(this)
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    private fun startBgService() {
        val i = Intent(this, TrackingService::class.java)
        // From Android O on, a service started while the app may be in the background must be
        // started as a foreground service. Older versions use a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i)
        else startService(i)
    }

    private fun hasLocationPermission(): Boolean {
        // Only fine location counts. A user who granted only approximate location is treated as
        // having no location permission.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermissionsIfNeeded() {
        val permsToReq = mutableListOf(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // Notification permission exists only from Android 13 (Tiramisu), so it is requested only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permsToReq.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Only permissions not yet granted are requested, and when all are granted no dialog
        // appears.
        val needed = permsToReq.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (needed.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toTypedArray(), 3001)
        }
    }

    // Great-circle distance in metres, rounded
    private fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Int {
        // Uses a 6371 km mean Earth radius with the haversine formula. For example, a latitude
        // difference of 0.001° gives 6371000 × 0.0000174533 ≈ 111.19 m, which is returned as 111.
        val earthRadiusM = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon / 2) * Math.sin(dLon / 2)
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        // Rounding to whole metres matches the integer radii it is compared against and the
        // "Distance: Nm" text.
        return (earthRadiusM * c).roundToInt()
    }
}
