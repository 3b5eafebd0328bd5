// Stand-in for the phone's camera device, which this machine lacks: Robolectric shadows that give
// CameraX (through camera2) one back camera "0" and make it work: the preview SurfaceView gets a real
// Surface, the capture session answers capture / burst / repeating requests with capture results and
// a frame for each ImageReader target, and the images read from those readers hold a JPEG generated
// here (a plain scene: sky, ground and a mast). The app's own camera code stays plain CameraX.
// The shadows are listed in src/test/resources/robolectric.properties, so they apply to every
// Robolectric run of this project; CameraStandIn.install() registers the camera and grants the CAMERA
// permission (Harness.start() calls it).
package com.zj.sitecamera.stubs

import android.Manifest
import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.WeakHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers

object CameraStandIn {
    /** Stream formats as the camera HAL names them (camera2 turns 0x21 into ImageFormat.JPEG). */
    private const val HAL_BLOB = 0x21
    private val SIZES = listOf(Size(1280, 960), Size(1280, 720), Size(640, 480), Size(320, 240), Size(176, 144))

    /** Timestamps of frames posted to each ImageReader and not yet read, oldest first. */
    private val pending = WeakHashMap<ImageReader, ArrayDeque<Long>>()
    private val frames = HashMap<Size, ByteArray>()

    /** Registers the back camera "0" with the camera service and grants the app the CAMERA permission. */
    fun install() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val streams = StreamConfigurationMapBuilder.newBuilder()
        for (size in SIZES) {
            streams.addOutputSize(ImageFormat.PRIVATE, size)
            streams.addOutputSize(ImageFormat.YUV_420_888, size)
            streams.addOutputSize(HAL_BLOB, size)
        }
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build())
            set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AE_MODE_OFF,
                CameraMetadata.CONTROL_AE_MODE_ON, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH,
                CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH))
            set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AF_MODE_OFF,
                CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO))
            set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES,
                intArrayOf(CameraMetadata.CONTROL_AWB_MODE_OFF, CameraMetadata.CONTROL_AWB_MODE_AUTO))
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, SIZES[0].width, SIZES[0].height))
            set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        thread(isDaemon = true) { jpeg(SIZES[0].width, SIZES[0].height) } // ready before the first shot
    }

    /** Notes a frame posted to [reader] at [timestamp]; the image read next from it carries that time. */
    internal fun posted(reader: ImageReader, timestamp: Long) =
        synchronized(pending) { pending.getOrPut(reader) { ArrayDeque() }.addLast(timestamp) }

    internal fun nextTimestamp(reader: ImageReader): Long? = synchronized(pending) { pending[reader]?.removeFirstOrNull() }

    /** The generated frame as JPEG, one per size: sky above, ground below, a red mast. */
    internal fun jpeg(width: Int, height: Int): ByteArray = synchronized(frames) {
        frames.getOrPut(Size(width, height)) {
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            val g = image.createGraphics()
            g.color = Color(120, 170, 230)
            g.fillRect(0, 0, width, height / 2)
            g.color = Color(110, 140, 80)
            g.fillRect(0, height / 2, width, height - height / 2)
            g.color = Color(200, 60, 40)
            g.fillRect(width / 2 - width / 40, height / 4, width / 20, height / 2)
            g.dispose()
            ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        }
    }
}

/** The preview SurfaceView: its holder hands out a real Surface and tells its callbacks of each size set. */
@Implements(SurfaceView::class)
class StandInSurfaceView : ShadowSurfaceView() {
    private val holder = object : FakeSurfaceHolder() {
        private val realSurface by lazy { Surface(SurfaceTexture(0)) }
        private var frame = Rect()

        override fun getSurface(): Surface = realSurface
        override fun getSurfaceFrame(): Rect = frame
        override fun setFixedSize(width: Int, height: Int) {
            if (frame.isEmpty) callbacks.forEach { it.surfaceCreated(this) }
            frame = Rect(0, 0, width, height)
            emitSurfaceChanged(PixelFormat.RGBA_8888, width, height)
        }
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder
}

/**
 * The camera's capture session: each request is answered with a frame to each ImageReader among its
 * targets and a capture result (timestamp, 3A converged) to its callback; repeating requests every 33 ms
 * on a daemon thread until stopped or closed.
 */
@Implements(CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class StandInCaptureSession : ShadowCameraCaptureSessionImpl() {
    @RealObject
    private lateinit var session: CameraCaptureSessionImpl
    @Volatile
    private var repeating: Thread? = null
    private val sequence = AtomicInteger()

    private fun executorOf(handler: Handler?) = Executor { task -> handler?.post(task) ?: task.run() }

    private fun once(requests: List<CaptureRequest>, executor: Executor, callback: CaptureCallback?): Int {
        val id = sequence.incrementAndGet()
        requests.forEach { deliver(it, executor, callback, id) }
        executor.execute { callback?.onCaptureSequenceCompleted(session, id, frames.get()) }
        return id
    }

    private fun repeat(requests: List<CaptureRequest>, executor: Executor, callback: CaptureCallback?): Int {
        stopRepeating()
        val id = sequence.incrementAndGet()
        val thread = Thread {
            while (repeating === Thread.currentThread()) {
                requests.forEach { deliver(it, executor, callback, id) }
                try { Thread.sleep(33) } catch (e: InterruptedException) { break }
            }
        }.apply { isDaemon = true; name = "camera-stand-in" }
        repeating = thread
        thread.start()
        return id
    }

    private fun deliver(request: CaptureRequest, executor: Executor, callback: CaptureCallback?, id: Int) {
        val timestamp = System.nanoTime()
        val frameNumber = frames.incrementAndGet()
        for (target in request.targets) {
            if (target.javaClass.simpleName != "FakeSurface") continue // only ImageReaders take frames
            val reader = ReflectionHelpers.getField<ImageReader>(ReflectionHelpers.getField<Any>(target, "this$0"), "imageReader")
            CameraStandIn.posted(reader, timestamp)
            target.unlockCanvasAndPost(target.lockCanvas(null))
        }
        if (callback == null) return
        val result = TotalCaptureResultBuilder.newBuilder()
            .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
            .set(CaptureResult.CONTROL_AE_STATE, CameraMetadata.CONTROL_AE_STATE_CONVERGED)
            .set(CaptureResult.CONTROL_AF_STATE, CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED)
            .set(CaptureResult.CONTROL_AWB_STATE, CameraMetadata.CONTROL_AWB_STATE_CONVERGED)
            .set(CaptureResult.CONTROL_AE_MODE, request.get(CaptureRequest.CONTROL_AE_MODE))
            .set(CaptureResult.CONTROL_AF_MODE, request.get(CaptureRequest.CONTROL_AF_MODE))
            .set(CaptureResult.CONTROL_AWB_MODE, request.get(CaptureRequest.CONTROL_AWB_MODE))
            .setSequenceId(id).build()
        ReflectionHelpers.setField(result, "mRequest", request)
        ReflectionHelpers.setField(result, "mFrameNumber", frameNumber)
        executor.execute {
            callback.onCaptureStarted(session, request, timestamp, frameNumber)
            callback.onCaptureCompleted(session, request, result)
        }
    }

    @Implementation
    override fun capture(request: CaptureRequest, callback: CaptureCallback?, handler: Handler?): Int =
        once(listOf(request), executorOf(handler), callback)

    @Implementation
    override fun captureSingleRequest(request: CaptureRequest, executor: Executor, callback: CaptureCallback?): Int =
        once(listOf(request), executor, callback)

    @Implementation
    protected fun captureBurst(requests: List<CaptureRequest>, callback: CaptureCallback?, handler: Handler?): Int =
        once(requests, executorOf(handler), callback)

    @Implementation
    protected fun captureBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CaptureCallback?): Int =
        once(requests, executor, callback)

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CaptureCallback?, handler: Handler?): Int =
        repeat(listOf(request), executorOf(handler), callback)

    @Implementation
    override fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CaptureCallback?): Int =
        repeat(listOf(request), executor, callback)

    @Implementation
    protected fun setRepeatingBurst(requests: List<CaptureRequest>, callback: CaptureCallback?, handler: Handler?): Int =
        repeat(requests, executorOf(handler), callback)

    @Implementation
    protected fun setRepeatingBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CaptureCallback?): Int =
        repeat(requests, executor, callback)

    @Implementation
    protected fun stopRepeating() {
        repeating?.also { repeating = null }?.interrupt()
    }

    @Implementation
    protected fun abortCaptures() = stopRepeating()

    @Implementation
    override fun close() {
        stopRepeating()
        super.close()
    }

    private companion object {
        val frames = AtomicLong()
    }
}

/** An image read from an ImageReader: it carries its frame's timestamp and one plane holding the JPEG. */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class StandInSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject
    private lateinit var image: Image
    private var planes: Array<Image.Plane>? = null

    private val reader get() = ReflectionHelpers.getField<ImageReader>(image, "this$0")

    override fun setTimeStamp(timestamp: Long) = super.setTimeStamp(CameraStandIn.nextTimestamp(reader) ?: timestamp)

    @Implementation
    protected fun getPlanes(): Array<Image.Plane> = planes ?: run {
        val jpeg = CameraStandIn.jpeg(width, height)
        arrayOf<Image.Plane>(object : Image.Plane() {
            private val buffer = ByteBuffer.wrap(jpeg)
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = buffer
        }).also { planes = it }
    }
}
