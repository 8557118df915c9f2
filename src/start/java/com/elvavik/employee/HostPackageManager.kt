/*
 * Host part: the device's package manager where Robolectric's lacks it. It reads an APK archive as
 * the system does (package name and version through aapt, the JAR signature verified by the JDK,
 * the signer's certificate as signing info) and answers hasSigningCertificate from the installed
 * package's signatures. Registered in robolectric.properties.
 */
package com.elvavik.employee

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import java.util.jar.JarFile

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class HostPackageManager : ShadowApplicationPackageManager() {

    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val badging = ProcessBuilder("aapt", "dump", "badging", archiveFilePath).start().inputStream.bufferedReader().readText()
        val pkg = Regex("package: name='([^']+)' versionCode='(\\d+)' versionName='([^']*)'").find(badging) ?: return null
        val signers = signers(archiveFilePath) ?: return null
        return PackageInfo().apply {
            packageName = pkg.groupValues[1]
            longVersionCode = pkg.groupValues[2].toLong()
            versionName = pkg.groupValues[3]
            if (flags and PackageManager.GET_SIGNING_CERTIFICATES != 0)
                signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signers.map { c -> Signature(c.encoded) }.toTypedArray()) }
        }
    }

    /** The certificates that signed every entry of the archive, or null when one is unsigned or altered. */
    private fun signers(path: String): List<java.security.cert.Certificate>? = try {
        JarFile(path, true).use { jar ->
            var certs: List<java.security.cert.Certificate>? = null
            for (e in jar.entries()) {
                if (e.isDirectory || e.name.startsWith("META-INF/")) continue
                jar.getInputStream(e).use { it.readBytes() }
                val signed = e.codeSigners?.map { it.signerCertPath.certificates[0] } ?: return null
                if (certs != null && certs != signed) return null
                certs = signed
            }
            certs
        }
    } catch (e: SecurityException) { null }

    @Implementation
    protected fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean =
        type == PackageManager.CERT_INPUT_RAW_X509 &&
            getInternalMutablePackageInfo(packageName)?.signatures.orEmpty().any { it.toByteArray().contentEquals(certificate) }
}
