// The host plays the device's YUV-to-JPEG encoder, which Robolectric lacks (its
// YuvImage.compressToJpeg writes nothing): NV21 is turned into pixels and compressed as a JPEG.
package host

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.YuvImage
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Registered as YuvImage's shadow, so this compressToJpeg replaces the framework's.
 */
@Implements(YuvImage::class)
class YuvJpegShadow {
    @RealObject
    private lateinit var image: YuvImage

    @Implementation
    fun compressToJpeg(rect: Rect, quality: Int, stream: OutputStream): Boolean {
        val w = image.width
        val h = image.height
        val nv21 = image.yuvData
        // NV21 puts the w*h luma bytes first, then V,U pairs, one pair per 2x2 block. For w=4,
        // pixel (3,1) reads V at 16+0*4+2=18 and U at 19.
        val pixels = IntArray(w * h) { i ->
            val x = i % w
            val y = i / w
            val yy = (nv21[i].toInt() and 0xff) - 16
            val c = w * h + (y / 2) * w + (x and 1.inv())
            val v = (nv21[c].toInt() and 0xff) - 128
            val u = (nv21[c + 1].toInt() and 0xff) - 128
            // Fixed-point BT.601 scaled by 256, with +128 for rounding and a clamp to 0..255. For
            // Y=235 and U=V=128: (298*219+128) shr 8 = 255, which is white.
            Color.rgb(
                ((298 * yy + 409 * v + 128) shr 8).coerceIn(0, 255),
                ((298 * yy - 100 * u - 208 * v + 128) shr 8).coerceIn(0, 255),
                ((298 * yy + 516 * u + 128) shr 8).coerceIn(0, 255))
        }
        val bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        // Crops to rect, compresses at the given quality, and returns compress's answer; a rect
        // outside the image makes createBitmap throw.
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height()).compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}
