// Stand-in for CameraX video (androidx.camera.video; a camera device): a recorder that, when the
// recording stops, writes the frames it was given (JPEGs of the camera's frame at the quality's
// height, back to back, as many as the target frame rate (30 by default) gives for the time
// recorded) to the output file and sends Finalize, which carries the cause when the write fails.
package androidx.camera.video

import android.content.Context
import android.graphics.Bitmap
import android.util.Range
import androidx.camera.core.CameraFrames
import androidx.camera.core.UseCase
import androidx.core.util.Consumer
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor

class Quality private constructor(val name: String, val height: Int) {
    companion object {
        @JvmField val SD = Quality("SD", 480)
        @JvmField val HD = Quality("HD", 720)
        @JvmField val FHD = Quality("FHD", 1080)
        @JvmField val UHD = Quality("UHD", 2160)
    }
}

class QualitySelector private constructor(val quality: Quality) {
    companion object {
        @JvmStatic
        fun from(quality: Quality) = QualitySelector(quality)
    }
}

interface VideoOutput

class Recorder private constructor(val qualitySelector: QualitySelector?) : VideoOutput {
    internal var frameRate = 30

    class Builder {
        private var qualitySelector: QualitySelector? = null

        fun setQualitySelector(qualitySelector: QualitySelector) = apply { this.qualitySelector = qualitySelector }

        fun build() = Recorder(qualitySelector)
    }

    fun prepareRecording(context: Context, options: FileOutputOptions) = PendingRecording(options, this)
}

class FileOutputOptions private constructor(val file: File) {
    class Builder(private val file: File) {
        fun build() = FileOutputOptions(file)
    }
}

open class VideoRecordEvent {
    class Start : VideoRecordEvent()

    class Finalize(val file: File, val audioEnabled: Boolean, val cause: Throwable?) : VideoRecordEvent() {
        fun hasError() = cause != null
    }
}

class PendingRecording(private val options: FileOutputOptions, private val recorder: Recorder) {
    private var audio = false

    fun withAudioEnabled() = apply { audio = true }

    fun start(executor: Executor, listener: Consumer<VideoRecordEvent>): Recording {
        // Only Start and Finalize are ever sent, unlike CameraX, which also sends Status events
        // while it records.
        executor.execute { listener.accept(VideoRecordEvent.Start()) }
        return Recording(options.file, audio, recorder, executor, listener)
    }
}

class Recording(private val file: File, private val audio: Boolean, private val recorder: Recorder, private val executor: Executor, private val listener: Consumer<VideoRecordEvent>) {
    private val startedAt = System.currentTimeMillis()
    private var stopped = false

    fun stop() {
        if (stopped) return
        stopped = true
        val frames = maxOf(1L, (System.currentTimeMillis() - startedAt) * recorder.frameRate / 1000)
        val camera = CameraFrames.frame()
        val height = recorder.qualitySelector?.quality?.height ?: camera.height
        val frame = Bitmap.createScaledBitmap(camera, camera.width * height / camera.height, height, true)
        val cause = runCatching {
            // Writes JPEGs back to back and no encoded video, unlike CameraX's Recorder, which
            // writes an MP4 file by default.
            FileOutputStream(file).use { out -> repeat(frames.toInt()) { frame.compress(Bitmap.CompressFormat.JPEG, 80, out) } }
        }.exceptionOrNull()
        executor.execute { listener.accept(VideoRecordEvent.Finalize(file, audio, cause)) }
    }
}

class VideoCapture<T : VideoOutput> private constructor(val output: T) : UseCase() {
    var targetRotation: Int = 0

    class Builder<T : VideoOutput>(private val output: T) {
        private var frameRate = 30

        fun setTargetFrameRate(range: Range<Int>) = apply { frameRate = range.upper }

        fun build() = VideoCapture(output).also { (output as? Recorder)?.frameRate = frameRate }
    }
}
