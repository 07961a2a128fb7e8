// Stand-in for CameraX image analysis (androidx.camera.core; a camera device): while bound, the
// stand-in camera's frame reaches the analyzer as YUV_420_888 planes laid out as a device's NV21
// buffer (V and U interleaved, pixel stride 2), one frame at a time: the next comes once the
// previous image is closed (KEEP_ONLY_LATEST).
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Size
import java.nio.ByteBuffer
import java.util.concurrent.Executor

class ImageInfo(val rotationDegrees: Int)

class PlaneProxy(val buffer: ByteBuffer, val rowStride: Int, val pixelStride: Int)

class ImageProxy(val width: Int, val height: Int, val planes: Array<PlaneProxy>, val imageInfo: ImageInfo) : AutoCloseable {
    @Volatile
    var isClosed = false
        private set

    override fun close() {
        isClosed = true
    }

    companion object {
        /** The frame as a device delivers it: Y, then chroma in NV21 order. */
        fun of(frame: Bitmap): ImageProxy {
            val w = frame.width / 2 * 2
            val h = frame.height / 2 * 2
            val y = ByteArray(w * h)
            val vu = ByteArray(w * h / 2)
            for (row in 0 until h) for (col in 0 until w) {
                val c = frame.getPixel(col, row)
                val r = Color.red(c); val g = Color.green(c); val b = Color.blue(c)
                y[row * w + col] = ((66 * r + 129 * g + 25 * b + 128 shr 8) + 16).toByte()
                if (row % 2 == 0 && col % 2 == 0) {
                    val i = row / 2 * w + col
                    vu[i] = ((112 * r - 94 * g - 18 * b + 128 shr 8) + 128).toByte()
                    vu[i + 1] = ((-38 * r - 74 * g + 112 * b + 128 shr 8) + 128).toByte()
                }
            }
            val chroma = ByteBuffer.wrap(vu)
            val u = (chroma.duplicate().position(1) as ByteBuffer).slice()
            val v = (chroma.duplicate().limit(vu.size - 1) as ByteBuffer).slice()
            // Rotation is always 0 in this stub, unlike CameraX, which reports the image's
            // rotation relative to the target rotation.
            return ImageProxy(w, h, arrayOf(PlaneProxy(ByteBuffer.wrap(y), w, 1), PlaneProxy(u, w, 2), PlaneProxy(v, w, 2)), ImageInfo(0))
        }
    }
}

class ImageAnalysis private constructor(val targetResolution: Size?, val backpressureStrategy: Int) : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile
    private var analyzer: Analyzer? = null

    class Builder {
        private var targetResolution: Size? = null
        private var backpressureStrategy = STRATEGY_KEEP_ONLY_LATEST

        fun setTargetResolution(size: Size) = apply { targetResolution = size }

        fun setBackpressureStrategy(strategy: Int) = apply { backpressureStrategy = strategy }

        fun build() = ImageAnalysis(targetResolution, backpressureStrategy)
    }

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = analyzer
        Thread({
            var wasBound = false
            var last: ImageProxy? = null
            while (this.analyzer === analyzer && !(wasBound && camera == null)) {
                if (camera != null) {
                    wasBound = true
                    if (last == null || last.isClosed) {
                        // Frames keep the source image's size, trimmed to even sides, and
                        // targetResolution is never read, unlike CameraX, which picks a stream
                        // size from it.
                        val image = ImageProxy.of(CameraFrames.frame())
                        last = image
                        executor.execute { analyzer.analyze(image) }
                    }
                }
                Thread.sleep(100)
            }
        }, "image-analysis").apply { isDaemon = true }.start()
    }

    fun clearAnalyzer() {
        analyzer = null
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val STRATEGY_BLOCK_PRODUCER = 1
    }
}
