/*
 * Host side of the HRM stand-in (stubs/hrm_stub.py) for the start command and the tests: starts
 * the stub unless one already listens on port 443, and reads the OTP messages that the stub's
 * stand-in WhatsApp gateway writes to its outbox, as the user would read them on the phone.
 */
package com.elvavik.employee

import java.io.File
import java.net.Socket

object HrmStub {
    private var process: Process? = null

    /** Starts the stub with the given options, replacing one that this JVM started before. */
    fun start(vararg options: String) {
        process?.let { it.destroy(); it.waitFor() }
        process = null
        if (listening()) return
        val p = ProcessBuilder(listOf("python3", "stubs/hrm_stub.py") + options).redirectErrorStream(true).start()
        process = p
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val out = p.inputStream.bufferedReader()
        while (true) {
            val line = out.readLine() ?: error("HRM stub did not start")
            if (line.contains("listening")) break
        }
        Thread { runCatching { out.forEachLine { } } }.apply { isDaemon = true }.start()
    }

    private fun listening(): Boolean = try { Socket("127.0.0.1", 443).close(); true } catch (e: Exception) { false }

    /** The last code that the stub sent to this phone. */
    fun lastOtp(phone: String): String =
        File("stubs/.state/outbox.txt").readLines().last { it.startsWith("$phone ") }.substringAfterLast(' ')
}
