// The host plays the Camera2 preview in a TextureView, which Robolectric never draws into: once
// the view's surface is available, getBitmap gives the stand-in camera's frame (CameraFrames, the
// image the CameraX stand-in shows), whole and scaled to fit the view.
package host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.view.TextureView
import androidx.camera.core.CameraFrames
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTextureView

@Implements(TextureView::class)
class TextureFrameShadow : ShadowTextureView() {
    @RealObject
    private lateinit var view: TextureView

    @Implementation
    fun getBitmap(bitmap: Bitmap): Bitmap {
        if (!view.isAvailable) return bitmap
        val frame = CameraFrames.frame()
        val scale = minOf(bitmap.width.toFloat() / frame.width, bitmap.height.toFloat() / frame.height)
        val matrix = Matrix()
        matrix.postScale(scale, scale)
        matrix.postTranslate((bitmap.width - frame.width * scale) / 2, (bitmap.height - frame.height * scale) / 2)
        Canvas(bitmap).drawBitmap(frame, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        return bitmap
    }
}
