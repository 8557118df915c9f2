/*
 * Drives the home screen's tabs and dialogs after signIn() and checks the text the app draws from
 * the server's answers: list contents, dialog rows and the last toast. Each step waits with
 * host.settle on a string the next assertion needs. The last test posts locations as the staff
 * user, then signs in again as ADMIN to handle the alerts those locations raised.
 */
package com.elvavik.employee

import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import java.time.LocalDate

class HomeListsTest : AppTest() {
    /**
     * Selects the bottom-navigation item named by tab and settles until the list named by list
     * holds ready, so the returned text is the filled list; ready must appear only once rows are
     * drawn, as "Face:" does in attendance rows.
     */
    private fun openTab(tab: String, list: String, ready: String): String {
        host.view<BottomNavigationView>("bottomNav").selectedItemId = host.id(tab)
        host.settle(5000) { text(list).contains(ready) }
        return text(list)
    }

    @Test
    fun attendanceListShowsServerRecords() {
        signIn()
        val list = openTab("nav_att", "listAttendance", "Face:")
        // The expected record is dated the day before the run, so the date comes from
        // LocalDate.now(), printed as yyyy-MM-dd.
        val yesterday = LocalDate.now().minusDays(1)
        assertTrue(list, list.contains("$yesterday • Rahul Sharma (Present)"))
        // Matching the whole row body, newlines included, pins the line order as well as the
        // values.
        assertTrue(list, list.contains("In: 09:24:10 | Out: 18:41:05\nHours: 8.68h • Face: 95.2%\nEarly In 5m • Break 35m\n"))
        assertTrue(list, list.contains("(Late)\nIn: 09:47:30 | Out: 18:05:00\nHours: 8.28h • Face: 93.8%\nLate 17m • Early Out 25m\n"))
    }

    @Test
    fun leavesAndPayslipsThenApplyLeave() {
        signIn()
        var list = openTab("nav_leave", "listLeavesPay", "Monthly Payslips")
        assertTrue(list, list.contains("No leave requests"))
        assertTrue(list, list.contains("Payslip 11/2026 — ₹20340.00"))
        assertTrue(list, list.indexOf("Payslip 11/2026") < list.indexOf("Payslip 10/2026"))

        host.tap("btnApplyLeave")
        host.settle(3000) { host.dialogButtons().isNotEmpty() }
        // Field 1 gets a date two days after field 2, which the toast below shows is refused as an
        // end before the start.
        assertTrue(host.typeInDialog(1, "2027-02-10") && host.typeInDialog(2, "2027-02-08"))
        host.pressDialogButton("Submit")
        host.settle(5000) { toast() == "End date cannot be before start date" }
        assertEquals("End date cannot be before start date", toast())
        assertTrue(text("listLeavesPay").contains("No leave requests"))

        host.tap("btnApplyLeave")
        host.settle(3000) { host.dialogButtons().isNotEmpty() }
        // Submitted untouched, so the one-day Casual Leave with reason Personal checked below
        // comes from the dialog's preset values.
        host.pressDialogButton("Submit")
        host.settle(5000) { text("listLeavesPay").contains("(Pending)") }
        list = text("listLeavesPay")
        assertTrue(list, list.contains("Casual Leave (Pending)"))
        assertTrue(list, list.contains("Reason: Personal"))
        assertEquals("Casual Leave for 1 day(s) submitted; status Pending", toast())
    }

    @Test
    fun taskCheckInCompletesTaskAndRefreshes() {
        signIn()
        host.setLocation(22.5531, 88.3521)
        var list = openTab("nav_work", "listTasksNotices", "Year-end stock count")
        assertTrue(list, list.contains("Stock audit (Pending)"))
        assertTrue(list, list.contains("Client demo (Completed)"))
        assertTrue(host.tapButton("Complete & GPS Check-In"))
        host.settle(5000) { text("listTasksNotices").contains("Stock audit (Completed)") }
        list = text("listTasksNotices")
        assertTrue(list, list.contains("Stock audit (Completed)"))
        assertEquals("Task completed!", toast())
        // Splitting on the label gives one piece more than there are labels, so this means exactly
        // one check-in button is left.
        assertEquals(1, list.split("Complete & GPS Check-In").size - 1)
    }

    @Test
    fun weekOffAddedThenRemoved() {
        signIn()
        val today = LocalDate.now().toString()
        host.tap("btnPickWeekOff")
        host.settle(500)
        // OK is pressed without picking a date, so the assertions expect today.
        assertTrue(host.pressDialogButton("OK"))
        host.settle(5000) { text("tvMyWeekOffSummary").contains(today) }
        assertTrue(text("tvMyWeekOffSummary"), text("tvMyWeekOffSummary").endsWith("Selected Dates: $today"))
        assertEquals("Weekly off set for $today", toast())

        host.tap("btnManageWeekOff")
        host.settle(500)
        assertTrue(host.pressDialogButton("$today (Selected from Mobile App)"))
        host.settle(5000) { text("tvMyWeekOffSummary").endsWith("None") }
        assertTrue(text("tvMyWeekOffSummary").endsWith("Selected Dates: None"))
        assertEquals("Weekly off on $today removed", toast())
    }

    @Test
    fun adminAcknowledgesOneAcceptsOneAndAcknowledgesAll() {
        signIn()
        // Three of the five points are 22.62, 88.30, which TrackingTest shows as outside every
        // store, so the user leaves the zone three times; the final check expects at least three
        // alert rows.
        for (lat in listOf(22.62, 22.5531, 22.62, 22.5531, 22.62)) {
            host.setLocation(lat, if (lat > 22.6) 88.30 else 88.3521)
            host.settle(1000) // the fix's posts reach the stub before the next fix, as on a moving phone
        }
        host.tap("btnLogout")
        host.settle(1000)
        host.close()
        signIn(ADMIN)
        host.settle(5000) { host.dialogButtons().any { it.text == "Acknowledge" } }
        assertTrue(host.pressDialogButton("Acknowledge"))
        host.settle(3000) { toast() != null }
        assertEquals("Violation acknowledged", toast())

        host.tap("btnViewAlertsLog")
        host.settle(3000) { host.dialogButtons().any { it.text == "Acknowledge All" } }
        assertTrue(host.pressDialogButton("Rahul Sharma (EMP001) [Pending]"))
        host.settle(500)
        assertTrue(host.pressDialogButton("Accept Check-In"))
        host.settle(3000) { toast()?.startsWith("Violation by") == true }
        assertEquals("Violation by Rahul Sharma accepted", toast())

        host.settle(3000) { host.dialogButtons().any { it.text == "Acknowledge All" } }
        assertTrue(host.pressDialogButton("Acknowledge All"))
        host.settle(3000) { toast() == "All acknowledged" }
        host.settle(3000) { host.dialogButtons().any { it.text == "Acknowledge All" } }
        // Reads each row of the latest list dialog from its adapter, keeping the first line of
        // each item.
        val rows = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString().substringBefore('\n') } }
        val states = rows.map { it.substringAfter("EMP001) ") }
        // After one Acknowledge, one Accept Check-In and Acknowledge All, the accepted alert must
        // be first and every other row Acked.
        assertEquals(states.toString(), "[Accepted]", states[0])
        assertTrue(states.toString(), states.size >= 3 && states.drop(1).all { it == "[Acked]" })
    }
}
