/*
 * Covers the in-app update check, which is reached from the server dialog on the home screen. Each
 * test restarts the HRM stub so that it serves target/resources.ap_ as an APK, with flags for a
 * bad checksum or a given version code. Results are read from dialog buttons, toasts and the
 * intents that Host records for other apps.
 */
package com.elvavik.employee

import android.content.Intent
import android.content.pm.Signature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

class AppUpdateTest : AppTest() {
    /** A fresh app process: no check running, and the automatic check has just been made. */
    @Before
    fun freshProcess() {
        // Reflection reaches AppUpdater's private statics, which the single Robolectric process
        // would otherwise carry over from an earlier test.
        for ((name, value) in listOf("isBusy" to false, "lastAutoCheckAtMs" to System.currentTimeMillis())) {
            AppUpdater::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
    }

    private fun checkAppUpdate(stubOptions: Array<String>) {
        // Replaces the stub that AppTest's @Before started with one launched using these options.
        HrmStub.start(*stubOptions)
        signIn()
        pressCheckAppUpdate()
    }

    private fun pressCheckAppUpdate() {
        host.tap("btnChangeServer")
        host.settle(300)
        // pressDialogButton falls back to the list row that starts with the label when no button
        // has that text.
        assertTrue(host.pressDialogButton("Check App Update"))
    }

    private fun sha256(f: File) = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    @Test
    fun newerVersionIsDownloadedVerifiedAndHandedToInstaller() {
        checkAppUpdate(arrayOf("--apk", "target/resources.ap_"))
        // Host begins each test with installs from this app not allowed, and it answers a request
        // to the unknown-sources settings by allowing them.
        host.settle(15000) { host.dialogButtons().any { it.text == "Allow Now" } }
        assertTrue(host.pressDialogButton("Allow Now"))
        host.settle(3000) { host.systemIntents.any { it.action == Intent.ACTION_VIEW } }
        // The install goes out as a FileProvider content URI under updates/ with the APK MIME
        // type.
        val install = host.systemIntents.last()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.elvavik.employee.fileprovider/updates/HRM-Employee.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        val downloaded = File(host.current.cacheDir, "updates/HRM-Employee.apk")
        // The downloaded file must be byte-identical to the APK that the stub serves, as compared
        // by SHA-256.
        assertEquals(sha256(File("stubs/.state/HRM-Employee.apk")), sha256(downloaded))
    }

    @Test
    fun wrongChecksumIsRefused() {
        // With --bad-hash, the download must be refused before any intent reaches the installer.
        checkAppUpdate(arrayOf("--apk", "target/resources.ap_", "--bad-hash"))
        host.settle(15000) { toast()?.startsWith("Update error") == true }
        assertEquals("Update error: APK checksum verification failed.", toast())
        assertTrue(host.systemIntents.isEmpty())
    }

    @Test
    fun sameVersionIsNewOnlyWhenItsHashDiffersFromTheLastInstalled() {
        // With version code 1, the served APK has the same code that the toast reports for the
        // installed app, so the first check finds nothing newer.
        checkAppUpdate(arrayOf("--apk", "target/resources.ap_", "--version-code", "1"))
        host.settle(5000) { toast() != null }
        assertEquals("App is up to date (v1.0 • Code 1)", toast())

        // Stores a different hash as the last installed one, so the served APK of the same version
        // now counts as new.
        host.current.getSharedPreferences("hrm_prefs", 0).edit().putString("last_ota_sha256", "0".repeat(64)).apply()
        pressCheckAppUpdate()
        assertTrue(host.settle(15000) { host.dialogButtons().any { it.text == "Allow Now" } })

        // The install was cancelled, so the rebuild is still new.
        assertTrue(host.pressDialogButton("Cancel"))
        // The Cancel press must leave the stored hash unchanged, so the next check offers the same
        // APK again.
        pressCheckAppUpdate()
        assertTrue(host.settle(15000) { host.dialogButtons().any { it.text == "Allow Now" } })
    }

    @Test
    fun otherSignerIsRefused() {
        HrmStub.start("--apk", "target/resources.ap_")
        signIn()
        // The installed package's signature no longer matches the certificate that signed the APK,
        // so HostPackageManager.hasSigningCertificate returns false.
        shadowOf(host.current.packageManager).getInternalMutablePackageInfo(host.current.packageName).signatures = arrayOf(Signature(ByteArray(64) { 7 }))
        pressCheckAppUpdate()
        host.settle(15000) { toast()?.startsWith("Update error") == true }
        assertEquals("Update error: APK signature verification failed.", toast())
    }
}
