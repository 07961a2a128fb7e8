// Stand-in for CameraX core (androidx.camera.core; a camera device): the members this project
// calls. Its frames come from the image file named by the system property "camerax.frame" (a plain
// grey 640x480 frame without it); torch, zoom, exposure and focus calls are kept as state.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.os.Build
import android.util.Range
import android.view.Surface
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executor

/** What the stand-in camera sees. */
object CameraFrames {
    /** A fresh copy of the current frame. */
    @JvmStatic
    fun frame(): Bitmap {
        val path = System.getProperty("camerax.frame")
        val image = path?.let { BitmapFactory.decodeFile(it) }
        return image?.copy(Bitmap.Config.ARGB_8888, true)
            ?: Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
    }
}

open class UseCase {
    var camera: Camera? = null
        internal set
}

class CameraSelector private constructor(val lensFacing: Int) {
    class Builder {
        private var lensFacing = LENS_FACING_BACK

        fun requireLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }

        fun build() = CameraSelector(lensFacing)
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
    }
}

class Preview private constructor() : UseCase() {
    /** Where the preview's frames go (the stand-in hands over whole frames; null when unbound). */
    fun interface SurfaceProvider {
        fun onSurfaceRequested(frame: Bitmap?)
    }

    internal var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}

class Camera(val lensFacing: Int) {
    val cameraInfo = CameraInfo(lensFacing)
    val cameraControl = CameraControl(cameraInfo)
}

class ZoomState(val zoomRatio: Float, val minZoomRatio: Float, val maxZoomRatio: Float)

class ExposureState(val exposureCompensationIndex: Int, val exposureCompensationRange: Range<Int>)

class CameraInfo(lensFacing: Int) {
    private val flashUnit = lensFacing == CameraSelector.LENS_FACING_BACK
    internal val zoom = MutableLiveData(ZoomState(1f, 1f, if (flashUnit) 8f else 4f))
    val zoomState: LiveData<ZoomState> get() = zoom
    var exposureState = ExposureState(0, Range(-12, 12))
        internal set

    fun hasFlashUnit() = flashUnit
}

class MeteringPoint(val x: Float, val y: Float)

fun interface MeteringPointFactory {
    fun createPoint(x: Float, y: Float): MeteringPoint
}

class FocusMeteringAction private constructor(val point: MeteringPoint, val isAutoCancelEnabled: Boolean) {
    class Builder(private val point: MeteringPoint) {
        private var autoCancel = true

        fun disableAutoCancel() = apply { autoCancel = false }

        fun build() = FocusMeteringAction(point, autoCancel)
    }
}

class CameraControl(private val info: CameraInfo) {
    var torch = false
        private set
    var focusAction: FocusMeteringAction? = null
        private set

    private fun done(): ListenableFuture<Void?> = Futures.immediateFuture(null)

    /**
     * Sets the torch even without a flash unit (the front lens here), unlike CameraX, which fails
     * the future with IllegalStateException when the camera has no flash unit.
     */
    fun enableTorch(on: Boolean): ListenableFuture<Void?> = done().also { torch = on }

    fun setZoomRatio(ratio: Float): ListenableFuture<Void?> {
        val zoom = info.zoom.value!!
        // Clamps an out-of-range ratio into range, unlike CameraX, which fails the future with
        // IllegalArgumentException and leaves the zoom unchanged.
        info.zoom.postValue(ZoomState(ratio.coerceIn(zoom.minZoomRatio, zoom.maxZoomRatio), zoom.minZoomRatio, zoom.maxZoomRatio))
        return done()
    }

    fun setExposureCompensationIndex(index: Int): ListenableFuture<Int> {
        val range = info.exposureState.exposureCompensationRange
        // Clamps the index into range, unlike CameraX, which fails the future with
        // IllegalArgumentException for an index outside it.
        info.exposureState = ExposureState(index.coerceIn(range.lower, range.upper), range)
        return Futures.immediateFuture(info.exposureState.exposureCompensationIndex)
    }

    /**
     * Completes at once with no FocusMeteringResult and never cancels the action by itself, unlike
     * CameraX, whose future carries a FocusMeteringResult and which cancels an auto-cancel action
     * after its timeout.
     */
    fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<Void?> = done().also { focusAction = action }

    fun cancelFocusAndMetering(): ListenableFuture<Void?> = done().also { focusAction = null }
}

class ImageCaptureException(message: String) : Exception(message)

class ImageCapture private constructor(val captureMode: Int) : UseCase() {
    var targetRotation: Int = Surface.ROTATION_0
    var flashMode: Int = FLASH_MODE_OFF

    class Builder {
        private var captureMode = CAPTURE_MODE_MINIMIZE_LATENCY

        fun setCaptureMode(captureMode: Int) = apply { this.captureMode = captureMode }

        fun build() = ImageCapture(captureMode)
    }

    class OutputFileOptions(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedFile: File)

    interface OnImageSavedCallback {
        fun onImageSaved(output: OutputFileResults)

        fun onError(exception: ImageCaptureException)
    }

    /** Writes the current frame as a JPEG with the camera's EXIF tags (model, date and time). */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        if (camera == null) {
            executor.execute { callback.onError(ImageCaptureException("Not bound to a valid Camera")) }
            return
        }
        try {
            FileOutputStream(options.file).use { CameraFrames.frame().compress(Bitmap.CompressFormat.JPEG, 95, it) }
            val exif = ExifInterface(options.file.path)
            exif.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL)
            exif.setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER)
            exif.setAttribute(ExifInterface.TAG_DATETIME, SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(Date()))
            exif.saveAttributes()
            executor.execute { callback.onImageSaved(OutputFileResults(options.file)) }
        } catch (e: Exception) {
            executor.execute { callback.onError(ImageCaptureException(e.toString())) }
        }
    }

    companion object {
        const val FLASH_MODE_AUTO = 0
        const val FLASH_MODE_ON = 1
        const val FLASH_MODE_OFF = 2
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}
