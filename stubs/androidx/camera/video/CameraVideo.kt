// Stand-in for CameraX video (androidx.camera.video; a camera device): a recorder that, when the
// recording stops, writes the frames it was given (one JPEG of the camera's frame per 100 ms
// recorded, back to back) to the output file and sends Finalize.
package androidx.camera.video

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.CameraFrames
import androidx.camera.core.UseCase
import androidx.core.util.Consumer
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor

class Quality private constructor(val name: String) {
    companion object {
        @JvmField val HD = Quality("HD")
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
    class Builder {
        private var qualitySelector: QualitySelector? = null

        fun setQualitySelector(qualitySelector: QualitySelector) = apply { this.qualitySelector = qualitySelector }

        fun build() = Recorder(qualitySelector)
    }

    fun prepareRecording(context: Context, options: FileOutputOptions) = PendingRecording(options)
}

class FileOutputOptions private constructor(val file: File) {
    class Builder(private val file: File) {
        fun build() = FileOutputOptions(file)
    }
}

open class VideoRecordEvent {
    class Start : VideoRecordEvent()

    class Finalize(val file: File, val audioEnabled: Boolean) : VideoRecordEvent()
}

class PendingRecording(private val options: FileOutputOptions) {
    private var audio = false

    fun withAudioEnabled() = apply { audio = true }

    fun start(executor: Executor, listener: Consumer<VideoRecordEvent>): Recording {
        executor.execute { listener.accept(VideoRecordEvent.Start()) }
        return Recording(options.file, audio, executor, listener)
    }
}

class Recording(private val file: File, private val audio: Boolean, private val executor: Executor, private val listener: Consumer<VideoRecordEvent>) {
    private val startedAt = System.currentTimeMillis()
    private var stopped = false

    fun stop() {
        if (stopped) return
        stopped = true
        val frames = maxOf(1L, (System.currentTimeMillis() - startedAt) / 100)
        val frame = CameraFrames.frame()
        FileOutputStream(file).use { out -> repeat(frames.toInt()) { frame.compress(Bitmap.CompressFormat.JPEG, 80, out) } }
        executor.execute { listener.accept(VideoRecordEvent.Finalize(file, audio)) }
    }
}

class VideoCapture<T : VideoOutput> private constructor(val output: T) : UseCase() {
    var targetRotation: Int = 0

    companion object {
        @JvmStatic
        fun <T : VideoOutput> withOutput(output: T) = VideoCapture(output)
    }
}
