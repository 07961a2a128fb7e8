// Stand-in for CameraX's preview view (androidx.camera.view; a camera device): shows the frame the
// bound Preview hands it, scaled to fill the view (FILL_CENTER).
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.MeteringPoint
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    enum class ScaleType { FILL_CENTER }

    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

    var scaleType = ScaleType.FILL_CENTER
    var implementationMode = ImplementationMode.PERFORMANCE
    private var frame: Bitmap? = null

    val surfaceProvider = Preview.SurfaceProvider { next ->
        post {
            frame = next
            invalidate()
        }
    }

    /** Points normalised to the view's size. */
    val meteringPointFactory = MeteringPointFactory { x, y ->
        MeteringPoint(if (width > 0) x / width else 0.5f, if (height > 0) y / height else 0.5f)
    }

    init {
        setWillNotDraw(false)
    }

    private fun fill(canvas: Canvas, source: Bitmap) {
        val scale = maxOf(width.toFloat() / source.width, height.toFloat() / source.height)
        val matrix = Matrix()
        matrix.postScale(scale, scale)
        matrix.postTranslate((width - source.width * scale) / 2, (height - source.height * scale) / 2)
        canvas.drawBitmap(source, matrix, null)
    }

    /** What the view shows, at its size; null before a frame or a layout. */
    val bitmap: Bitmap?
        get() {
            val source = frame ?: return null
            if (width <= 0 || height <= 0) return null
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { fill(Canvas(it), source) }
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        frame?.let { if (width > 0 && height > 0) fill(canvas, it) }
    }
}
