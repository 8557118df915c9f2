/*
 * Checks a server endpoint for a newer build of this app, downloads the APK on a background thread
 * behind a progress dialog, verifies it, and then hands it to the system installer.
 * checkForUpdates decides whether an update is needed and passes control to
 * startAutoDownloadAndInstall. That method streams the file, checks its size, SHA-256 hash and
 * signer through matchesInstalledSigner, and ends in installApk. isBusy keeps a second check from
 * starting while one is running. pendingInstallPath holds the file when install permission is
 * missing, so resumePendingInstall can finish the install later.
 */
package com.elvavik.employee

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * AppUpdater — Download + SHA-256 Verification + Auto-Update.
 *
 * 1. Downloads the APK update on a background thread while showing a progress dialog.
 * 2. Verifies the downloaded file against the server's SHA-256 hash, when one is given,
 *    and checks that it carries this app's package name and signing certificate.
 * 3. Hands the file to the package installer.
 * 4. Replaces a trycloudflare base URL with the server's public base URL.
 */
object AppUpdater {

    /**
     * A single worker thread runs the downloads one at a time, and mainHandler carries every UI
     * update back to the main thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set when a check begins and cleared on every exit path: a failed request, no update, Later,
     * or the end of the download, whether it succeeded or failed.
     */
    @Volatile private var isBusy = false
    private var lastAutoCheckAtMs: Long = 0L
    /**
     * Set only when installation is blocked by the unknown-sources permission, and cleared on
     * Cancel, when the file is missing, or when an install goes ahead.
     */
    @Volatile private var pendingInstallPath: String? = null

    /**
     * Uses longVersionCode from API 28 and the int versionCode before that; any lookup failure
     * reports 1.
     */
    fun getInstalledVersionCode(ctx: Context): Long {
        return try {
            val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        } catch (_: Exception) { 1L }
    }

    /** When the installed package was last installed or updated; a finished update changes it. */
    private fun getInstalledUpdateTime(ctx: Context): Long = ctx.packageManager.getPackageInfo(ctx.packageName, 0).lastUpdateTime

    /**
     * Falls back to "1.0" both when the lookup throws and when versionName is null.
     */
    fun getInstalledVersionName(ctx: Context): String {
        return try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "1.0"
        } catch (_: Exception) { "1.0" }
    }

    /**
     * Automatic checks are throttled to one per 120,000 ms; a manual check skips that limit and
     * shows a toast when there is nothing to do or the request fails.
     */
    fun checkForUpdates(activity: Activity, manual: Boolean = false) {
        if (isBusy) return
        val now = System.currentTimeMillis()
        // Example: an automatic call 100,000 ms after the last one returns here, but a manual call
        // at the same moment goes on.
        if (!manual && (now - lastAutoCheckAtMs) < 120_000) return
        lastAutoCheckAtMs = now
        isBusy = true

        // Every early return inside this callback must clear isBusy, or all later checks would
        // stop at the first line.
        ApiClient.request(activity, "api/app_update.php", "GET") { ok, json, err ->
            if (!ok || json == null || activity.isFinishing || activity.isDestroyed) {
                isBusy = false
                if (manual) Toast.makeText(activity, err ?: "Unable to check updates", Toast.LENGTH_SHORT).show()
                return@request
            }

            // Switch to the server's public base URL while the current one is a trycloudflare tunnel
            val publicBase = json.optString("public_base_url", "").trim()
            // Only an absolute http or https URL is accepted, and it replaces the stored base only
            // while that base points at a trycloudflare.com tunnel, so any other configured base
            // is left alone.
            if (publicBase.startsWith("http://") || publicBase.startsWith("https://")) {
                val currentBase = ApiClient.getBaseUrl(activity)
                if (currentBase.contains("trycloudflare.com", ignoreCase = true)) {
                    ApiClient.setBaseUrl(activity, publicBase)
                }
            }

            val hasApk = json.optBoolean("apk_available", false)
            val serverVersionCode = json.optLong("version_code", 0L)
            val versionName = json.optString("version_name", "Latest")
            val forceUpdate = json.optBoolean("force_update", false)
            val notes = json.optString("release_notes", "")
            val apkUrl = json.optString("apk_url", "").trim()
            // Lowercased so it can be compared directly with the lowercase hex digest built during
            // download.
            val serverSha256 = json.optString("apk_sha256", "").trim().lowercase()

            val localVersionCode = getInstalledVersionCode(activity)
            val prefs = activity.getSharedPreferences("hrm_prefs", Context.MODE_PRIVATE)
            // A downloaded build counts as installed once the package was updated after its
            // download; a cancelled install leaves it pending, so it is offered again.
            val pendingSha = prefs.getString("pending_ota_sha256", "") ?: ""
            if (pendingSha.isNotEmpty() && getInstalledUpdateTime(activity) != prefs.getLong("pending_ota_since", 0L)) {
                prefs.edit().putString("last_ota_sha256", pendingSha).remove("pending_ota_sha256").apply()
            }
            val lastInstalledSha = prefs.getString("last_ota_sha256", "") ?: ""

            // Lets a rebuild with the same version code count as new. Example: server and local
            // are both 41, and the server hash differs from the last installed hash, so
            // hashChanged is true. It stays false if either hash is empty.
            val hashChanged = (serverVersionCode == localVersionCode && serverSha256.isNotEmpty() && lastInstalledSha.isNotEmpty() && serverSha256 != lastInstalledSha)

            // The startsWith("http") test also admits https URLs; an equal or lower version code
            // stops here unless hashChanged.
            if (!hasApk || apkUrl.isEmpty() || !apkUrl.startsWith("http") || (serverVersionCode <= localVersionCode && !hashChanged)) {
                isBusy = false
                if (manual) Toast.makeText(activity, "App is up to date (v${getInstalledVersionName(activity)} • Code $localVersionCode)", Toast.LENGTH_SHORT).show()
                return@request
            }

            // Download and install the update
            startAutoDownloadAndInstall(activity, apkUrl, versionName, serverVersionCode, serverSha256, notes, forceUpdate)
        }
    }

    private fun startAutoDownloadAndInstall(
        activity: Activity, apkUrl: String, versionName: String, versionCode: Long,
        expectedSha256: String, notes: String, force: Boolean
    ) {
        // The activity may have closed while the request was in flight, so no dialog is shown in
        // that case.
        if (activity.isFinishing || activity.isDestroyed) {
            isBusy = false
            return
        }

        // Set by the Later button and read both by the download loop and by the final main-thread
        // post; atomic, so the download thread sees it.
        val cancelled = AtomicBoolean(false)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(52, 28, 52, 20)
        }

        val info = TextView(activity).apply {
            text = "Downloading HRM Pro v$versionName (Code $versionCode)..." + (if (notes.isNotEmpty()) "\n$notes" else "")
            textSize = 13.5f
        }
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = false
            max = 100
            progress = 0
            setPadding(0, 22, 0, 10)
        }
        val pctText = TextView(activity).apply {
            text = "Starting download..."
            textSize = 12f
        }

        root.addView(info)
        root.addView(bar)
        root.addView(pctText)

        // A forced update can be dismissed neither with Back nor with a Later button.
        val builder = AlertDialog.Builder(activity)
            .setTitle("Updating App Automatically")
            .setView(root)
            .setCancelable(!force)

        if (!force) {
            builder.setNegativeButton("Later") { d, _ ->
                cancelled.set(true)
                isBusy = false
                d.dismiss()
            }
        }

        val dialog = builder.create()
        dialog.show()

        executor.execute {
            try {
                // Downloads go to the app's cache directory
                val cacheDir = File(activity.cacheDir, "updates").apply { mkdirs() }
                // Data goes to the .part file first; the final name is written only after every
                // check has passed.
                val partFile = File(cacheDir, "HRM-Employee.apk.part")
                val target = File(cacheDir, "HRM-Employee.apk")

                // Redirects are followed, connecting may take up to 15 s, and each read may take
                // up to 30 s.
                val conn = (URL(apkUrl).openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = true
                    connectTimeout = 15000
                    readTimeout = 30000
                    setRequestProperty("User-Agent", "HRMAndroidUpdater/2.1")
                }

                val code = conn.responseCode
                // A non-2xx status throws, and the catch block below turns that into a toast.
                if (code !in 200..299) {
                    conn.disconnect()
                    throw Exception("Download failed (HTTP $code)")
                }

                // This is -1 when the server sends no length; that makes the percentage -1 and
                // switches the bar to indeterminate.
                val totalBytes = conn.contentLengthLong
                val localDigest = MessageDigest.getInstance("SHA-256")
                var downloadedTotal = 0L
                var lastUiTick = 0L

                conn.inputStream.use { ins ->
                    FileOutputStream(partFile).use { out ->
                        val buffer = ByteArray(16384)
                        var len: Int
                        // Each chunk is written and hashed in the same pass, so the file never has
                        // to be read back to compute its digest.
                        while (ins.read(buffer).also { len = it } != -1) {
                            // Later takes effect at the next chunk; the partial file is deleted,
                            // and nothing is posted because the dialog was already dismissed.
                            if (cancelled.get()) {
                                conn.disconnect()
                                partFile.delete()
                                return@execute
                            }
                            out.write(buffer, 0, len)
                            localDigest.update(buffer, 0, len)
                            downloadedTotal += len

                            val now = System.currentTimeMillis()
                            // UI updates are limited to about one every 180 ms, so the main thread
                            // is not flooded with one post per 16 KB chunk.
                            if ((now - lastUiTick) > 180L) {
                                // Example: 5,242,880 of 10,485,760 bytes gives pct 50 and the
                                // label "50% (5.0 / 10.0 MB)".
                                val pct = if (totalBytes > 0) (downloadedTotal * 100 / totalBytes).toInt().coerceIn(0, 100) else -1
                                val sizeTxt = "%.1f".format(downloadedTotal / (1024.0 * 1024.0))
                                val maxTxt = if (totalBytes > 0) " / ${"%.1f".format(totalBytes / (1024.0 * 1024.0))} MB" else " MB"

                                mainHandler.post {
                                    if (!activity.isFinishing && !activity.isDestroyed) {
                                        if (pct >= 0) {
                                            bar.isIndeterminate = false
                                            bar.progress = pct
                                            pctText.text = "$pct% ($sizeTxt$maxTxt)"
                                        } else {
                                            bar.isIndeterminate = true
                                            pctText.text = "$sizeTxt$maxTxt downloaded..."
                                        }
                                    }
                                }
                                lastUiTick = now
                            }
                        }
                    }
                }
                conn.disconnect()

                // Any file under 100,000 bytes is rejected, whatever the server reported.
                if (downloadedTotal < 100_000L) {
                    partFile.delete()
                    throw Exception("Downloaded APK file is incomplete.")
                }

                // The 32-byte digest becomes 64 lowercase hex characters, two for each byte.
                val actualSha = localDigest.digest().joinToString("") { "%02x".format(it) }
                // An empty expected hash skips this comparison, but the signer check below still
                // runs.
                if (expectedSha256.isNotEmpty() && actualSha != expectedSha256) {
                    partFile.delete()
                    throw Exception("APK checksum verification failed.")
                }

                if (!matchesInstalledSigner(activity, partFile)) {
                    partFile.delete()
                    throw Exception("APK signature verification failed.")
                }

                if (target.exists()) target.delete()
                // renameTo can fail, so the file is copied and the part file removed instead.
                if (!partFile.renameTo(target)) {
                    partFile.copyTo(target, overwrite = true)
                    partFile.delete()
                }

                // Store updated SHA for future comparing, pending until the package has been updated
                activity.getSharedPreferences("hrm_prefs", Context.MODE_PRIVATE).edit()
                    .putString("pending_ota_sha256", actualSha)
                    .putLong("pending_ota_since", getInstalledUpdateTime(activity))
                    .apply()

                // By now the hash is stored as pending_ota_sha256, which checkForUpdates takes as
                // last_ota_sha256 once the install is done; isBusy is cleared on the main thread
                // before the install is launched.
                mainHandler.post {
                    isBusy = false
                    if (dialog.isShowing) dialog.dismiss()
                    if (!cancelled.get() && !activity.isFinishing && !activity.isDestroyed) {
                        installApk(activity, target)
                    }
                }
            } catch (e: Exception) {
                // HTTP errors, I/O errors and failed checksum, size or signer checks all end here;
                // no toast is shown after Later or once the activity is gone.
                mainHandler.post {
                    isBusy = false
                    if (dialog.isShowing) dialog.dismiss()
                    if (!cancelled.get() && !activity.isFinishing && !activity.isDestroyed) {
                        Toast.makeText(activity, "Update error: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Accepts the archive only if its package name equals this app's and its signers match the
     * installed ones; any exception counts as a mismatch.
     */
    private fun matchesInstalledSigner(ctx: Context, apk: File): Boolean {
        val pm = ctx.packageManager
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES) ?: return false
                if (archive.packageName != ctx.packageName) return false
                val signers = archive.signingInfo?.apkContentsSigners ?: return false
                // From API 28, every content signer of the archive must be a signing certificate
                // of the installed package, and an empty signer list fails.
                signers.isNotEmpty() && signers.all {
                    pm.hasSigningCertificate(ctx.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                }
            } else {
                @Suppress("DEPRECATION")
                val archive = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
                if (archive.packageName != ctx.packageName) return false
                @Suppress("DEPRECATION")
                val installed = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES).signatures
                @Suppress("DEPRECATION")
                val archived = archive.signatures
                // Before API 28, the two signature sets must be exactly equal, compared as
                // character strings.
                archived != null && installed != null && archived.isNotEmpty() &&
                    archived.map { it.toCharsString() }.toSet() == installed.map { it.toCharsString() }.toSet()
            }
        } catch (_: Exception) { false }
    }

    /**
     * Returns quietly if the file is gone; otherwise it either asks for install permission or
     * opens the installer.
     */
    fun installApk(activity: Activity, apkFile: File) {
        if (!apkFile.exists()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            // Kept so that resumePendingInstall can install the same file once permission has been
            // granted in Settings.
            pendingInstallPath = apkFile.absolutePath
            AlertDialog.Builder(activity)
                .setTitle("Allow App Auto-Update")
                .setMessage("Please enable 'Allow from this source' once so HRM Pro 360 can install the downloaded update automatically.")
                .setPositiveButton("Allow Now") { _, _ ->
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
                    activity.startActivity(intent)
                }
                .setNegativeButton("Cancel") { _, _ -> pendingInstallPath = null }
                .show()
            return
        }

        pendingInstallPath = null
        // The authority must match a FileProvider declared by the app whose paths include the
        // cache updates directory, or getUriForFile throws. The read grant lets the installer open
        // the content URI.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
    }

    /**
     * Does nothing when no install is pending; a file that has since vanished clears the pending
     * path.
     */
    fun resumePendingInstall(activity: Activity) {
        val path = pendingInstallPath ?: return
        val file = File(path)
        if (!file.exists()) {
            pendingInstallPath = null
            return
        }
        // If permission is still missing, the path is kept and no dialog is shown again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()) {
            installApk(activity, file)
        }
    }
}
