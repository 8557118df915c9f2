/*
 * Stand-in for ML Kit's face detector, for the tests and the start command: the library's detector
 * runs inside Google Play services, which this machine lacks. This class takes the place of the
 * library's FaceDetection on the test and start class path only; the app's build keeps the real one.
 * It looks at the frame it is given (YUV_420_888): the skin-coloured pixels are the face when they
 * cover at least a twentieth of the frame, and an eye counts as open as far as the eye band of its
 * half of the face holds dark pixels (a pupil); a closed eye is a thin line, a missing face no face.
 */
package com.google.mlkit.vision.face

import com.google.android.gms.internal.mlkit_vision_face.zzd
import com.google.android.gms.internal.mlkit_vision_face.zzf
import com.google.android.gms.internal.mlkit_vision_face.zzn
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = object : FaceDetector {
        override fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(listOfNotNull(detect(image)))
        override fun close() {}
    }

    private fun detect(image: InputImage): Face? {
        val planes = image.mediaImage?.planes ?: image.planes ?: return null
        val (w, h) = image.width to image.height
        fun at(p: Int, x: Int, y: Int) = planes[p].buffer.get(y * planes[p].rowStride + x * planes[p].pixelStride).toInt() and 255
        fun luma(x: Int, y: Int) = at(0, x, y)
        fun skin(x: Int, y: Int): Boolean {
            val (l, u, v) = Triple(luma(x, y), at(1, x / 2, y / 2) - 128, at(2, x / 2, y / 2) - 128)
            val r = l + 1.402 * v
            val g = l - 0.344136 * u - 0.714136 * v
            val b = l + 1.772 * u
            return r > 95 && g > 40 && b > 20 && r > g && r > b && r - minOf(g, b) > 15
        }
        var (left, top, right, bottom, count) = listOf(w, h, -1, -1, 0)
        for (y in 0 until h) for (x in 0 until w) if (skin(x, y)) {
            left = minOf(left, x); right = maxOf(right, x); top = minOf(top, y); bottom = maxOf(bottom, y); count++
        }
        if (count * 20 < w * h) return null
        val faceW = right - left + 1
        val faceH = bottom - top + 1
        // Pupils: dark pixels in the band from a quarter to a half of the face's height.
        fun eyeOpen(from: Int, to: Int): Float {
            var dark = 0
            for (y in top + faceH / 4 until top + faceH / 2) for (x in from until to) if (luma(x, y) < 60) dark++
            return (dark * 8f / ((to - from) * (faceH / 4).coerceAtLeast(1))).coerceAtMost(1f)
        }
        // The subject's right eye is on the image's left. Smiling is not judged: 0.
        val rightEye = eyeOpen(left, left + faceW / 2)
        val leftEye = eyeOpen(left + faceW / 2, right + 1)
        return Face(zzf(0, -1, left.toFloat(), top.toFloat(), faceW.toFloat(), faceH.toFloat(), 0f, 0f, 0f,
            arrayOf<zzn>(), leftEye, rightEye, 0f, arrayOf<zzd>(), 0f))
    }
}
