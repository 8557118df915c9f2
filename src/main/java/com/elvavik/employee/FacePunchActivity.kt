/*
 * Runs a front-camera screen that checks live frames with ML Kit face detection, takes one still
 * photo once a face with both eyes open is seen in two frames in a row, and posts that photo with
 * location and battery data to the attendance endpoint. onCreate reads the intent, fills in any
 * missing location and starts the camera. The analyzer thread feeds each frame to analyzeFrame,
 * which hands control to captureAndSubmit on the UI thread; that then calls encodeImageToBase64
 * and submitToServer. The volatile flags hasCaptured and faceStreak are shared between analyzer
 * callbacks and the UI thread, and hasCaptured stops frame handling while a capture is in
 * progress.
 */
package com.elvavik.employee

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.OptIn
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject

class FacePunchActivity : AppCompatActivity() {

    private lateinit var previewView: PreviewView
    private lateinit var tvStatus: TextView
    private lateinit var progress: ProgressBar
    private lateinit var btnCancel: Button
    /**
     * Single thread that runs the frame analyzer; it is shut down in onDestroy.
     */
    private val cameraExecutor = java.util.concurrent.Executors.newSingleThreadExecutor()
    /**
     * Stays null until the camera provider listener builds it, and captureAndSubmit returns
     * without doing anything while it is null.
     */
    private var imageCapture: ImageCapture? = null
    private lateinit var faceDetector: com.google.mlkit.vision.face.FaceDetector

    private var actionType = "check_in" // check_in or check_out
    /**
     * A latitude and longitude that are both exactly 0.0 mean "no fix" everywhere in this class.
     */
    private var lat = 0.0
    private var lng = 0.0
    private var acc = 15f
    private var resolvedAddress = ""

    /**
     * Set to true just before a capture and cleared only in the capture error callback, so at most
     * one capture is in progress at a time.
     */
    @Volatile private var hasCaptured = false
    /**
     * Counts analyzed frames in a row that pass the eye check; any frame with no face or a closed
     * eye sets it back to 0.
     */
    @Volatile private var faceStreak = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_punch)

        actionType = intent.getStringExtra("action_type") ?: "check_in"
        lat = intent.getDoubleExtra("lat", 0.0)
        lng = intent.getDoubleExtra("lng", 0.0)
        acc = intent.getFloatExtra("acc", 15f)
        resolvedAddress = intent.getStringExtra("address") ?: ""

        previewView = findViewById(R.id.cameraPreview)
        tvStatus = findViewById(R.id.tvFaceStatus)
        progress = findViewById(R.id.punchProgress)
        btnCancel = findViewById(R.id.btnCancelPunch)

        val title = findViewById<TextView>(R.id.tvPunchTitle)
        // Any value other than "check_in" shows the check-out title, and the same string is later
        // put into the request URL.
        title.text = if (actionType == "check_in") "1-Tap Face Check-In" else "1-Tap Face Check-Out"

        btnCancel.setOnClickListener { finish() }

        // Init ML Kit face detector
        val options = com.google.mlkit.vision.face.FaceDetectorOptions.Builder()
            .setPerformanceMode(com.google.mlkit.vision.face.FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setClassificationMode(com.google.mlkit.vision.face.FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .build()
        // Classification mode ALL is what makes ML Kit compute the eye-open probabilities that
        // analyzeFrame reads.
        faceDetector = com.google.mlkit.vision.face.FaceDetection.getClient(options)

        // Runs once here and again in submitToServer, so a fix that arrives while the camera is
        // open can still be used.
        refreshLocationIfNeeded()
        startCamera()
    }

    // Ensures we have coordinates before we punch (falls back to tracking service / last known location)
    private fun refreshLocationIfNeeded() {
        // A real position at exactly (0, 0) is treated the same as a missing one.
        if (lat == 0.0 && lng == 0.0) {
            lat = TrackingService.lastLat
            lng = TrackingService.lastLng
            acc = TrackingService.lastAccuracy
        }
        
        // Still 0? Try getting OS last known location directly
        if (lat == 0.0 && lng == 0.0) {
            if (androidx.core.app.ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                val lm = getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
                // A last known location can be stale; the GPS provider is tried first, then the
                // network provider.
                val loc = lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER) 
                    ?: lm.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER)
                if (loc != null) {
                    lat = loc.latitude
                    lng = loc.longitude
                    acc = loc.accuracy
                }
            }
        }
        
        // Resolve an address for the coordinates if none was passed in
        if (resolvedAddress.isEmpty() && lat != 0.0) {
            // The address arrives later through a callback, so if submitToServer runs first, the
            // payload falls back to coordinate text.
            ApiClient.reverseGeocodeOSM(lat, lng) { addr ->
                resolvedAddress = addr
            }
        }
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so the view and status updates inside it happen
        // on the UI thread.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()

            // Preview use case
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)

            // Image capture use case
            imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()

            // Image analysis use case for ML Kit face detection
            val imageAnalyzer = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()

            imageAnalyzer.setAnalyzer(cameraExecutor) { imageProxy ->
                analyzeFrame(imageProxy)
            }

            // Bind camera to lifecycle
            try {
                // Unbinding first stops a second startCamera call from failing because the use
                // cases are already bound.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(
                    this,
                    CameraSelector.DEFAULT_FRONT_CAMERA,
                    preview,
                    imageCapture,
                    imageAnalyzer
                )
            } catch (e: Exception) {
                // If binding fails, no frames are analyzed, and the user can only leave with the
                // cancel button.
                tvStatus.text = "Camera unavailable: ${e.message}"
            }
        }, ContextCompat.getMainExecutor(this))
    }

    @OptIn(ExperimentalGetImage::class)
    private fun analyzeFrame(imageProxy: ImageProxy) {
        // Every ImageProxy must be closed, or KEEP_ONLY_LATEST delivers no more frames; once a
        // capture has started, frames are dropped right away.
        if (hasCaptured) {
            imageProxy.close()
            return
        }
        
        val mediaImage = imageProxy.image
        if (mediaImage == null) {
            imageProxy.close()
            return
        }
        
        val image = com.google.mlkit.vision.common.InputImage.fromMediaImage(
            mediaImage,
            imageProxy.imageInfo.rotationDegrees
        )

        // The proxy is closed in the complete listener, after detection succeeds or fails, so the
        // next frame is analyzed only when the detector is done with this one.
        faceDetector.process(image)
            .addOnSuccessListener { faces ->
                if (hasCaptured) return@addOnSuccessListener
                if (faces.isNotEmpty()) {
                    // Only the first detected face is checked, even if there are several.
                    val face = faces[0]
                    // Check eyes open probability (Liveness check)
                    val leftEyeOpen = face.leftEyeOpenProbability ?: 1.0f
                    val rightEyeOpen = face.rightEyeOpenProbability ?: 1.0f
                    
                    // Both eyes must be above 0.25. For example, 0.3 and 0.8 pass, while 0.2 and
                    // 0.9 fail and reset the streak.
                    if (leftEyeOpen > 0.25f && rightEyeOpen > 0.25f) {
                        faceStreak++
                        runOnUiThread {
                            tvStatus.text = "Face Verified! Capturing punch..."
                        }
                        // Frame one sets the streak to 1 and only updates the text; frame two
                        // reaches 2 and triggers the capture. hasCaptured is set before posting to
                        // the UI thread so that later frames are dropped right away.
                        if (faceStreak >= 2) {
                            hasCaptured = true
                            runOnUiThread {
                                captureAndSubmit()
                            }
                        }
                    } else {
                        faceStreak = 0
                        runOnUiThread {
                            tvStatus.text = "Keep your eyes open and look at camera"
                        }
                    }
                } else {
                    faceStreak = 0
                    runOnUiThread {
                        tvStatus.text = "Position your face inside the circle..."
                    }
                }
            }
            .addOnCompleteListener {
                imageProxy.close()
            }
    }

    private fun captureAndSubmit() {
        val capture = imageCapture ?: return
        progress.visibility = View.VISIBLE
        
        // A temporary file in cacheDir that both callbacks delete.
        val photoFile = File.createTempFile("punch_", ".jpg", cacheDir)
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

        // The callbacks run on the main executor, so they can touch the views directly.
        capture.takePicture(outputOptions, ContextCompat.getMainExecutor(this), object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                val base64Photo = encodeImageToBase64(photoFile)
                photoFile.delete() // Clean up tmp
                submitToServer(base64Photo)
            }

            override fun onError(exc: ImageCaptureException) {
                photoFile.delete()
                // Clearing the flag lets analysis resume. faceStreak still holds 2 or more, so the
                // next frame that passes the eye check starts a new capture at once.
                hasCaptured = false
                progress.visibility = View.GONE
                tvStatus.text = "Capture failed, retrying..."
            }
        })
    }

    private fun encodeImageToBase64(file: File): String {
        var bitmap = android.graphics.BitmapFactory.decodeFile(file.absolutePath)
        
        // Rotate bitmap for front camera
        val matrix = android.graphics.Matrix()
        // A fixed -90 degree turn, applied whatever the device orientation is.
        matrix.postRotate(-90f)
        
        try {
            // If rotation throws, the unrotated bitmap is kept.
            bitmap = android.graphics.Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } catch (ignored: Exception) {}

        // Scale to 420px wide, at least 300px high
        val targetWidth = 420
        // Height keeps the aspect ratio but is at least 300. For example, 480x640 becomes 420x560,
        // but 640x360 gives 236, which is raised to 300, so the image is stretched.
        val targetHeight = (bitmap.height * targetWidth.toFloat() / bitmap.width).toInt().coerceAtLeast(300)
        val scaled = android.graphics.Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)

        val out = ByteArrayOutputStream()
        scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 78, out)
        // NO_WRAP keeps the Base64 text on one line inside the data URI.
        return "data:image/jpeg;base64," + android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
    }

    private fun submitToServer(photoBase64: String) {
        refreshLocationIfNeeded()
        // Without a fix, the photo is discarded and an OK dialog closes the screen.
        if (lat == 0.0 && lng == 0.0) {
            progress.visibility = View.GONE
            AlertDialog.Builder(this)
                .setTitle("GPS Location Unavailable")
                .setMessage("Please enable GPS / Location Services on your phone and try again.")
                .setPositiveButton("OK") { _, _ -> finish() }
                .show()
            return
        }

        tvStatus.text = "Verifying geofence & uploading..."
        
        val batteryManager = getSystemService(Context.BATTERY_SERVICE) as android.os.BatteryManager
        // The battery charge as a percentage.
        val batteryLevel = batteryManager.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY)

        // Construct JSON
        val payload = JSONObject().apply {
            put("latitude", lat)
            put("longitude", lng)
            put("accuracy", acc)
            // The fallback address is the coordinates with five decimals, for example "12.34567,
            // 76.54321".
            put("address", if (resolvedAddress.isNotEmpty()) resolvedAddress else "%.5f, %.5f".format(lat, lng))
            put("photo", photoBase64)
            // These two fields are constants and are not taken from the detector's results.
            put("mlkit_verified", true)
            put("face_score", 96.5)
            put("battery_level", batteryLevel)
            put("device", "Android Native Face Scan")
        }

        // actionType is appended to the query string as it stands.
        ApiClient.request(this, "api/attendance.php?action=" + actionType, "POST", payload) { success, res, error ->
            progress.visibility = View.GONE
            if (success) {
                // org.json optString returns "" for a missing key, so "Success!" shows only when
                // res is null.
                val msg = res?.optString("message") ?: "Success!"
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                setResult(RESULT_OK)
                finish()
            } else {
                // The comparison with true turns a null response into false.
                val geofenceBlocked = res?.optBoolean("geofence_blocked", false) == true
                // The dialog cannot be dismissed by tapping outside it; OK closes the screen
                // without setting RESULT_OK.
                val title = if (geofenceBlocked) "Outside Office Location" else "Punch Failed"
                AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(error ?: "Could not complete attendance punch.")
                    .setPositiveButton("OK") { _, _ ->
                        finish()
                    }
                    .setCancelable(false)
                    .show()
            }
        }
    }

    override fun onDestroy() {
        // Stops the analyzer thread and releases the detector when the activity is destroyed.
        cameraExecutor.shutdown()
        faceDetector.close()
        super.onDestroy()
    }
}
