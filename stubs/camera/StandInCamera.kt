/*
 * Stand-in for the phone's front camera, for the tests and the start command: this machine has no
 * camera. It sits behind the real CameraX through CameraX's configuration hook
 * (ProcessCameraProvider.configureInstance(StandInCamera.config())): a camera factory with one
 * front camera, a surface manager that gives every use case the size of the camera's picture, and
 * use-case defaults whose image readers are this camera's own. While use cases are attached, the
 * camera shows its picture (stubs/camera/face.jpg, or the file that `picture` or -Dcamera.picture
 * names) to image analysis as YUV_420_888 frames about ten times a second, and answers each still
 * capture with the picture's JPEG bytes. Preview gets no frames.
 */
package standin

import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.ImageFormat
import android.media.Image
import android.util.Pair
import android.util.Rational
import android.util.Range
import android.util.Size
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.CameraXConfig
import androidx.camera.core.DynamicRange
import androidx.camera.core.ExposureState
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImageReaderProxyProvider
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.UseCase
import androidx.camera.core.ZoomState
import androidx.camera.core.concurrent.CameraCoordinator
import androidx.camera.core.impl.AttachedSurfaceInfo
import androidx.camera.core.impl.CameraCaptureCallback
import androidx.camera.core.impl.CameraCaptureResult
import androidx.camera.core.impl.CameraControlInternal
import androidx.camera.core.impl.CameraDeviceSurfaceManager
import androidx.camera.core.impl.CameraFactory
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.CaptureConfig
import androidx.camera.core.impl.EncoderProfilesProvider
import androidx.camera.core.impl.ImageAnalysisConfig
import androidx.camera.core.impl.ImageCaptureConfig
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.LiveDataObservable
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.impl.Quirks
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.StreamSpec
import androidx.camera.core.impl.SurfaceConfig
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.Timebase
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.UseCaseConfigFactory
import androidx.camera.core.impl.utils.futures.Futures
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

object StandInCamera {
    @JvmStatic var picture = File(System.getProperty("camera.picture", "stubs/camera/face.jpg"))

    /** The image readers that CameraX made through this camera's defaults, by their surface. */
    private val readers = java.util.concurrent.ConcurrentHashMap<Surface, Reader>()

    /** The picture as the sensor reads it, converted once per picture file. */
    private var reading: kotlin.Pair<File, Frame>? = null

    @Synchronized private fun sensorFrame(): Frame =
        reading?.takeIf { it.first == picture }?.second ?: Frame.yuv(picture).also { reading = picture to it }

    private fun size(): Size = sensorFrame().let { Size(it.width, it.height) }

    fun config(): CameraXConfig = CameraXConfig.Builder()
        .setCameraFactoryProvider { _, _, _ -> Factory() }
        .setDeviceSurfaceManagerProvider { _, _, _ -> SurfaceManager }
        .setUseCaseConfigFactoryProvider { Defaults }
        .build()

    private class Factory : CameraFactory {
        private val camera = FrontCamera()
        override fun getCamera(cameraId: String): CameraInternal = camera
        override fun getAvailableCameraIds(): Set<String> = setOf("1")
        override fun getCameraCoordinator(): CameraCoordinator = SingleCamera
        override fun getCameraManager(): Any? = null
    }

    /** One camera at a time: no concurrent camera pairs. */
    private object SingleCamera : CameraCoordinator {
        private var mode = CameraCoordinator.CAMERA_OPERATING_MODE_UNSPECIFIED
        override fun getConcurrentCameraSelectors(): List<List<CameraSelector>> = emptyList()
        override fun getActiveConcurrentCameraInfos(): List<androidx.camera.core.CameraInfo> = emptyList()
        override fun setActiveConcurrentCameraInfos(cameraInfos: List<androidx.camera.core.CameraInfo>) {}
        override fun getPairedConcurrentCameraId(cameraId: String): String? = null
        override fun getCameraOperatingMode() = mode
        override fun setCameraOperatingMode(cameraOperatingMode: Int) { mode = cameraOperatingMode }
        override fun addListener(listener: CameraCoordinator.ConcurrentCameraModeListener) {}
        override fun removeListener(listener: CameraCoordinator.ConcurrentCameraModeListener) {}
        override fun shutdown() {}
    }

    private object SurfaceManager : CameraDeviceSurfaceManager {
        override fun transformSurfaceConfig(cameraMode: Int, cameraId: String, imageFormat: Int, size: Size): SurfaceConfig =
            SurfaceConfig.create(SurfaceConfig.getConfigType(imageFormat), SurfaceConfig.ConfigSize.PREVIEW)

        override fun getSuggestedStreamSpecs(
            cameraMode: Int, cameraId: String, existingSurfaces: List<AttachedSurfaceInfo>,
            newUseCaseConfigsSupportedSizeMap: Map<UseCaseConfig<*>, List<Size>>
        ): Pair<Map<UseCaseConfig<*>, StreamSpec>, Map<AttachedSurfaceInfo, StreamSpec>> =
            Pair(newUseCaseConfigsSupportedSizeMap.keys.associateWith { StreamSpec.builder(size()).build() }, emptyMap())
    }

    private object Defaults : UseCaseConfigFactory {
        private val readerProvider = ImageReaderProxyProvider { width, height, format, maxImages, _ ->
            Reader(width, height, format, maxImages).also { readers[it.surface] = it }
        }

        override fun getConfig(captureType: UseCaseConfigFactory.CaptureType, captureMode: Int) = MutableOptionsBundle.create().apply {
            insertOption(UseCaseConfig.OPTION_DEFAULT_SESSION_CONFIG, SessionConfig.Builder().build())
            insertOption(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER, SessionConfig.OptionUnpacker { _, _, _ -> })
            insertOption(UseCaseConfig.OPTION_DEFAULT_CAPTURE_CONFIG, CaptureConfig.Builder().build())
            insertOption(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, CaptureConfig.OptionUnpacker { _, _ -> })
            insertOption(ImageAnalysisConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, readerProvider)
            insertOption(ImageCaptureConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, readerProvider)
        }
    }

    private class FrontCamera : CameraInternal {
        private val state = LiveDataObservable<CameraInternal.State>().apply { postValue(CameraInternal.State.CLOSED) }
        private val attached = java.util.concurrent.CopyOnWriteArrayList<UseCase>()
        private val sensor = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in camera").apply { isDaemon = true } }
        private var streaming: ScheduledFuture<*>? = null

        /** Readers behind the attached use cases' surfaces. */
        private fun readersOf(surfaces: Collection<androidx.camera.core.impl.DeferrableSurface>) =
            surfaces.mapNotNull { s -> runCatching { readers[s.surface.get(1, TimeUnit.SECONDS)] }.getOrNull() }

        override fun open() {
            state.postValue(CameraInternal.State.OPEN)
            if (streaming == null) streaming = sensor.scheduleWithFixedDelay({
                val frame = runCatching { sensorFrame() }.getOrNull() ?: return@scheduleWithFixedDelay
                for (r in readersOf(attached.flatMap { it.sessionConfig.surfaces })) if (r.imageFormat == ImageFormat.YUV_420_888) r.deliver(frame.copy())
            }, 100, 100, TimeUnit.MILLISECONDS)
        }

        override fun close() {
            streaming?.cancel(false)
            streaming = null
            state.postValue(CameraInternal.State.CLOSED)
        }

        override fun release(): ListenableFuture<Void> { close(); sensor.shutdown(); return Futures.immediateFuture(null) }
        override fun getCameraState() = state
        override fun attachUseCases(useCases: Collection<UseCase>) {
            useCases.filter { it !in attached }.forEach { attached.add(it); it.onStateAttached() }
            open()
        }
        override fun detachUseCases(useCases: Collection<UseCase>) {
            useCases.filter { attached.remove(it) }.forEach { it.onStateDetached() }
            if (attached.isEmpty()) close()
        }
        override fun onUseCaseActive(useCase: UseCase) {}
        override fun onUseCaseInactive(useCase: UseCase) {}
        override fun onUseCaseUpdated(useCase: UseCase) {}
        override fun onUseCaseReset(useCase: UseCase) {}

        private val control = object : CameraControlInternal by CameraControlInternal.DEFAULT_EMPTY_INSTANCE {
            override fun getInteropConfig(): androidx.camera.core.impl.Config = MutableOptionsBundle.create()
            override fun getSessionConfig(): SessionConfig = SessionConfig.defaultEmptySessionConfig()
            override fun getSensorRect(): Rect = size().let { Rect(0, 0, it.width, it.height) }
            override fun submitStillCaptureRequests(captureConfigs: List<CaptureConfig>, captureMode: Int, flashType: Int): ListenableFuture<List<Void?>> {
                for (config in captureConfigs) {
                    sensor.execute {
                        for (r in readersOf(config.surfaces)) r.deliver(Frame.jpeg(picture, config.tagBundle))
                        config.cameraCaptureCallbacks.forEach { it.onCaptureCompleted(CameraCaptureResult.EmptyCameraCaptureResult()) }
                    }
                }
                return Futures.immediateFuture(captureConfigs.map { null })
            }
        }
        override fun getCameraControlInternal(): CameraControlInternal = control

        private val info = object : CameraInfoInternal {
            override fun getCameraId() = "1"
            override fun getLensFacing() = CameraSelector.LENS_FACING_FRONT
            override fun getCameraSelector(): CameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
            // Always 0, so CameraX never rotates images; on a real device this reports the
            // sensor's mounting angle, which for phone front cameras is typically 270.
            override fun getSensorRotationDegrees() = 0
            override fun getSensorRotationDegrees(relativeRotation: Int) = 0
            override fun hasFlashUnit() = false
            override fun getTorchState(): LiveData<Int> = MutableLiveData(0)
            override fun getZoomState(): LiveData<ZoomState> = MutableLiveData()
            override fun getExposureState(): ExposureState = object : ExposureState {
                override fun getExposureCompensationIndex() = 0
                override fun getExposureCompensationRange() = Range(0, 0)
                override fun getExposureCompensationStep(): Rational = Rational.ZERO
                override fun isExposureCompensationSupported() = false
            }
            // Always OPEN, unlike CameraX, whose CameraInfo state follows the camera opening and
            // closing; the internal state above does change.
            override fun getCameraState(): LiveData<CameraState> = MutableLiveData(CameraState.create(CameraState.Type.OPEN))
            override fun getImplementationType() = "stand-in"
            override fun addSessionCaptureCallback(executor: Executor, callback: CameraCaptureCallback) {}
            override fun removeSessionCaptureCallback(callback: CameraCaptureCallback) {}
            override fun getCameraQuirks() = Quirks(emptyList())
            override fun getEncoderProfilesProvider(): EncoderProfilesProvider = EncoderProfilesProvider.EMPTY
            override fun getTimebase() = Timebase.UPTIME
            override fun getSupportedResolutions(format: Int): List<Size> = listOf(size())
            override fun getSupportedHighResolutions(format: Int): List<Size> = emptyList()
            override fun getSupportedDynamicRanges(): Set<DynamicRange> = setOf(DynamicRange.SDR)
        }
        override fun getCameraInfoInternal(): CameraInfoInternal = info
    }

    /** An image reader that the camera fills; it keeps at most maxImages images waiting. */
    private class Reader(private val w: Int, private val h: Int, private val format: Int, private val max: Int) : ImageReaderProxy {
        private val surface = Surface()
        private val waiting = ArrayDeque<ImageProxy>()
        private var listener: ImageReaderProxy.OnImageAvailableListener? = null
        private var executor: Executor? = null

        fun deliver(image: ImageProxy) {
            synchronized(this) {
                // With no listener set, the frame is closed and lost, whereas an Android
                // ImageReader queues frames for acquireNextImage whether or not a listener is set.
                if (listener == null) { image.close(); return }
                waiting.addLast(image)
                while (waiting.size > max) waiting.removeFirst().close()
            }
            val l = listener ?: return
            executor?.execute { l.onImageAvailable(this) }
        }

        @Synchronized override fun acquireLatestImage(): ImageProxy? {
            while (waiting.size > 1) waiting.removeFirst().close()
            return waiting.removeFirstOrNull()
        }
        @Synchronized override fun acquireNextImage(): ImageProxy? = waiting.removeFirstOrNull()
        @Synchronized override fun close() { waiting.forEach { it.close() }; waiting.clear(); readers.remove(surface) }
        override fun getHeight() = h
        override fun getWidth() = w
        override fun getImageFormat() = format
        override fun getMaxImages() = max
        override fun getSurface(): Surface = surface
        override fun setOnImageAvailableListener(listener: ImageReaderProxy.OnImageAvailableListener, executor: Executor) {
            this.listener = listener; this.executor = executor
        }
        override fun clearOnImageAvailableListener() { listener = null; executor = null }
    }

    /** One picture from the sensor: its planes, shared by the CameraX image and the media image. */
    private class Frame(private val format: Int, private val w: Int, private val h: Int,
                        private val data: List<Triple<ByteArray, Int, Int>>, private val tags: TagBundle) : ImageProxy {
        private val time = System.nanoTime()
        private var crop = Rect(0, 0, w, h)

        fun copy(): Frame = Frame(format, w, h, data, tags)

        private fun planeProxies(): Array<ImageProxy.PlaneProxy> = data.map<Triple<ByteArray, Int, Int>, ImageProxy.PlaneProxy> { (bytes, row, pixel) ->
            object : ImageProxy.PlaneProxy {
                override fun getRowStride() = row
                override fun getPixelStride() = pixel
                override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes).asReadOnlyBuffer()
            }
        }.toTypedArray()

        /**
         * Does nothing, unlike a CameraX ImageProxy, whose close releases the image behind it;
         * here the planes stay readable after close and every copy shares the same arrays.
         */
        override fun close() {}
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, w, h) }
        override fun getFormat() = format
        override fun getHeight() = h
        override fun getWidth() = w
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = planeProxies()
        override fun getImageInfo(): ImageInfo = ImmutableImageInfo.create(tags, time, 0, Matrix())
        override fun getImage(): Image = object : Image() {
            override fun getFormat(): Int = this@Frame.format
            override fun getWidth() = w
            override fun getHeight() = h
            override fun getTimestamp() = time
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes(): Array<Plane> = data.map<Triple<ByteArray, Int, Int>, Plane> { (bytes, row, pixel) ->
                object : Plane() {
                    override fun getRowStride() = row
                    override fun getPixelStride() = pixel
                    override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes).asReadOnlyBuffer()
                }
            }.toTypedArray()
            // Also does nothing, whereas android.media.Image frees its buffers on close and throws
            // IllegalStateException on later access to them.
            override fun close() {}
        }

        companion object {
            /** The picture as YUV_420_888 (BT.601): a full-size Y plane and quarter-size U and V planes. */
            fun yuv(file: File): Frame {
                val img = ImageIO.read(file)
                val (w, h) = img.width to img.height
                val y = ByteArray(w * h)
                val cw = (w + 1) / 2
                val u = ByteArray(cw * ((h + 1) / 2))
                val v = ByteArray(u.size)
                for (row in 0 until h) for (col in 0 until w) {
                    val p = img.getRGB(col, row)
                    val (r, g, b) = Triple(p shr 16 and 255, p shr 8 and 255, p and 255)
                    y[row * w + col] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().coerceIn(0, 255).toByte()
                    if (row % 2 == 0 && col % 2 == 0) {
                        u[row / 2 * cw + col / 2] = (128 - 0.168736 * r - 0.331264 * g + 0.5 * b).toInt().coerceIn(0, 255).toByte()
                        v[row / 2 * cw + col / 2] = (128 + 0.5 * r - 0.418688 * g - 0.081312 * b).toInt().coerceIn(0, 255).toByte()
                    }
                }
                return Frame(ImageFormat.YUV_420_888, w, h, listOf(Triple(y, w, 1), Triple(u, cw, 1), Triple(v, cw, 1)), TagBundle.emptyBundle())
            }

            /** The picture's own JPEG bytes, as a still capture answering the request that carries tags. */
            fun jpeg(file: File, tags: TagBundle): Frame {
                val img = ImageIO.read(file)
                return Frame(ImageFormat.JPEG, img.width, img.height, listOf(Triple(file.readBytes(), 0, 0)), tags)
            }
        }
    }
}
