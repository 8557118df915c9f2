/*
 * Runs a phone-number sign-in with a one-time code: an existing stored token skips straight to
 * HomeActivity, and otherwise the entered phone is sent to the send_otp action, the OTP section is
 * revealed, and the code is checked by verify_otp. A successful verify saves the returned session
 * and moves to HomeActivity. Send and resend share sendOtpRequest, which after success starts a
 * 25-second countdown that keeps the resend button disabled. The single resendTimer field is
 * cancelled on phone change, on a new countdown and on destroy, so at most one timer ticks. A
 * dialog lets the user change the API base URL stored through ApiClient.
 */
package com.elvavik.employee

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    private var resendTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any non-empty stored token counts as signed in. Returning right after finish skips
        // inflating the layout and wiring listeners for an activity that is closing.
        if (ApiClient.getToken(this).isNotEmpty()) {
            startActivity(Intent(this, HomeActivity::class.java))
            finish(); return
        }
        setContentView(R.layout.activity_login)
        AppUpdater.checkForUpdates(this, false)

        val etPhone    = findViewById<TextInputEditText>(R.id.etPhone)
        val etOtp      = findViewById<TextInputEditText>(R.id.etOtp)
        val otpSection = findViewById<LinearLayout>(R.id.otpSection)
        val btnSendOtp = findViewById<Button>(R.id.btnSendOtp)
        val btnVerify  = findViewById<Button>(R.id.btnVerifyOtp)
        val btnResend  = findViewById<Button>(R.id.btnResendOtp)
        val btnChange  = findViewById<Button>(R.id.btnChangePhone)
        val btnServer  = findViewById<Button>(R.id.btnServerConfig)
        val progress   = findViewById<ProgressBar>(R.id.loginProgress)
        val tvError    = findViewById<TextView>(R.id.tvLoginError)
        val tvOtpInfo  = findViewById<TextView>(R.id.tvOtpInfo)

        btnServer.setOnClickListener { showServerDialog() }

        btnSendOtp.setOnClickListener {
            sendOtpRequest(etPhone, tvError, tvOtpInfo, btnSendOtp, btnResend, progress, this, otpSection, etOtp)
        }

        btnResend.setOnClickListener {
            // Resend goes through the same path as the first send, so it validates the phone again
            // and restarts the countdown on success.
            sendOtpRequest(etPhone, tvError, tvOtpInfo, btnSendOtp, btnResend, progress, this, otpSection, etOtp)
        }

        btnChange.setOnClickListener {
            // Stops any running countdown so a later onFinish cannot re-enable or relabel the
            // resend button after the user has gone back to phone entry.
            resendTimer?.cancel()
            etPhone.isEnabled = true
            etOtp.setText("")
            otpSection.visibility = View.GONE
            btnSendOtp.visibility  = View.VISIBLE
            tvOtpInfo.visibility   = View.GONE
            tvError.visibility     = View.GONE
        }

        btnVerify.setOnClickListener {
            val phone = etPhone.text?.toString()?.trim() ?: ""
            val otp = etOtp.text?.toString()?.trim() ?: ""
            // Rejects only codes shorter than 4 characters after trimming; whether the code is
            // correct is decided by the server.
            if (otp.length < 4) {
                tvError.text = "Please enter the 6-digit OTP from WhatsApp."
                tvError.visibility = View.VISIBLE; return@setOnClickListener
            }
            tvError.visibility = View.GONE
            // The button stays disabled while the request is in flight, which blocks duplicate
            // submissions. The callback re-enables it whatever the outcome.
            btnVerify.isEnabled = false
            progress.visibility = View.VISIBLE

            ApiClient.request(
                this,
                "api/auth.php?action=verify_otp",
                "POST",
                JSONObject().apply {
                    put("phone", phone)
                    put("otp", otp)
                    put("source", "Android Native WhatsApp OTP")
                }
            ) { success, response, error ->
                btnVerify.isEnabled = true
                progress.visibility = View.GONE
                if (success && response != null) {
                    val token = response.optString("token")
                    // Falling back to an empty object means saveSession always receives a non-null
                    // user.
                    val user = response.optJSONObject("user") ?: JSONObject()
                    ApiClient.saveSession(this, token, user)
                    startActivity(Intent(this, HomeActivity::class.java))
                    finish()
                } else {
                    tvError.text = error ?: "Invalid OTP."
                    tvError.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun sendOtpRequest(etPhone: TextInputEditText, tvError: TextView, tvOtpInfo: TextView, btnSendOtp: Button, btnResend: Button, progress: ProgressBar, activity: LoginActivity, otpSection: LinearLayout, etOtp: TextInputEditText) {
        val phone = etPhone.text?.toString()?.trim() ?: ""
        // Any trimmed input shorter than 8 characters, such as "1234567", shows the error without
        // sending a request.
        if (phone.length < 8) {
            tvError.text = "Please enter your registered mobile number."
            tvError.visibility = View.VISIBLE; return
        }
        tvError.visibility = View.GONE
        tvOtpInfo.visibility = View.GONE
        btnSendOtp.isEnabled = false
        btnResend.isEnabled  = false
        progress.visibility  = View.VISIBLE

        ApiClient.request(
            activity,
            "api/auth.php?action=send_otp",
            "POST",
            JSONObject().apply { put("phone", phone) }
        ) { success, response, error ->
            progress.visibility = View.GONE
            // The send button is re-enabled whatever the outcome; on success it is hidden instead.
            // On failure no countdown starts, so resend is re-enabled here.
            btnSendOtp.isEnabled = true
            if (success && response != null) {
                // Locking the phone field means verify uses the same number the code was sent to.
                // Only the change-phone button unlocks it.
                etPhone.isEnabled = false
                btnSendOtp.visibility = View.GONE
                otpSection.visibility = View.VISIBLE
                tvOtpInfo.text = response.optString("message", "OTP sent to your WhatsApp!")
                tvOtpInfo.visibility = View.VISIBLE
                etOtp.requestFocus()
                // This is called through the activity parameter, which is why startResendCountdown
                // is internal rather than private.
                activity.startResendCountdown(btnResend)
            } else {
                btnResend.isEnabled = true
                tvError.text = error ?: "Could not send WhatsApp OTP."
                tvError.visibility = View.VISIBLE
            }
        }
    }

    internal fun startResendCountdown(btn: Button) {
        resendTimer?.cancel()
        btn.isEnabled = false
        // Counts down 25 seconds at 1-second ticks. Integer division truncates, so a tick at ms =
        // 24_600 shows "Resend (24s)".
        resendTimer = object : CountDownTimer(25_000, 1_000) {
            override fun onTick(ms: Long) { btn.text = "Resend (${ms / 1000}s)" }
            override fun onFinish() { btn.isEnabled = true; btn.text = "Resend OTP" }
        }.start()
    }

    override fun onResume() {
        super.onResume()
        AppUpdater.resumePendingInstall(this)
    }

    /**
     * Cancelling first keeps pending ticks from updating the button of a destroyed activity.
     */
    override fun onDestroy() { resendTimer?.cancel(); super.onDestroy() }

    private fun showServerDialog() {
        val input = EditText(this).apply {
            // The field is pre-filled with the URL currently in use, so Save without edits keeps
            // it unchanged.
            setText(ApiClient.getBaseUrl(this@LoginActivity))
            hint = "https://portal.example/"
        }
        AlertDialog.Builder(this)
            .setTitle("Server Connection URL")
            .setMessage("Configure the HRM Pro 360 API Server URL:")
            .setView(input)
            .setPositiveButton("Save") { _, _ ->
                val url = input.text.toString().trim()
                if (url.startsWith("http")) {
                    ApiClient.setBaseUrl(this, url)
                    Toast.makeText(this, "Server URL updated", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "URL must start with http:// or https://", Toast.LENGTH_SHORT).show()
                }
            }
            .setNeutralButton("Reset Default") { _, _ ->
                ApiClient.setBaseUrl(this, "https://portal.example/")
                Toast.makeText(this, "Reset to portal.example", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
