/*
 * Darkens everything outside a normalized rectangle (cx, cy, cw, ch) with translucent black and
 * strokes the rectangle's edge in green, but only while cropOn is set. onDraw reads the fields, so
 * the view must be invalidated after they change. Bad sizes fall back to the full extent, and the
 * box is trimmed at the right and bottom edges.
 */
package uts.sdk.modules.fsyangCamera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.times

/** 输出裁剪预览框：绿色边框；框外暗化提示裁掉区域。全部归一化坐标。 */
class CropBoxOverlayView : View {
    var cropOn: Boolean = false
    /**
     * Fractions of the view's width and height; the defaults 0, 0, 1, 1 cover the whole view.
     */
    var cx: Number = 0; var cy: Number = 0; var cw: Number = 1; var ch: Number = 1
    private lateinit var bp: Paint
    private lateinit var dim: Paint
    constructor(ctx: Context) : super(ctx) {
        this.bp = Paint(); this.dim = Paint()
        this.bp.setStyle(Paint.Style.STROKE); this.bp.setStrokeWidth(3f)
        this.bp.setColor(Color.argb(255, 80, 220, 120))
        this.bp.setAntiAlias(true)
        this.dim.setColor(Color.argb(110, 0, 0, 0))
        // A plain View skips onDraw unless this flag is cleared.
        setWillNotDraw(false)
    }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!this.cropOn) return
        val w = getWidth().toDouble(); val h = getHeight().toDouble()
        // Skips drawing until layout has given the view a size.
        if (w <= 0 || h <= 0) return
        // 框外四周暗化
        // 各项取 0..1 归一化坐标（非法值兜底），并截断使 cx+width<=1
        val rx: Number = if (this@CropBoxOverlayView.cx < 0) 0.0 else this@CropBoxOverlayView.cx
        val ry: Number = if (this@CropBoxOverlayView.cy < 0) 0.0 else this@CropBoxOverlayView.cy
        // A width or height at or below zero, or above one, is treated as 1.0, the full extent.
        val rwn: Number = if (this@CropBoxOverlayView.cw <= 0 || this@CropBoxOverlayView.cw > 1) 1.0 else this@CropBoxOverlayView.cw
        val rhn: Number = if (this@CropBoxOverlayView.ch <= 0 || this@CropBoxOverlayView.ch > 1) 1.0 else this@CropBoxOverlayView.ch
        // Example: cx 0.8 with cw 0.5 gives rx+rwn 1.3, so rw becomes 0.2 and the box ends at the
        // right edge.
        val rw: Number = if (rx + rwn > 1) (1.0 - rx) else rwn
        val rh: Number = if (ry + rhn > 1) (1.0 - ry) else rhn
        val l = (rx * w).toFloat(); val t = (ry * h).toFloat(); val r = ((rx + rw) * w).toFloat(); val b = ((ry + rh) * h).toFloat()
        canvas.drawRect(0f, 0f, w.toFloat(), t, this.dim) // 上
        canvas.drawRect(0f, b, w.toFloat(), h.toFloat(), this.dim) // 下
        // The left and right strips span only t to b, so corners already covered by the top and
        // bottom strips are not darkened twice.
        canvas.drawRect(0f, t, l, b, this.dim) // 左
        canvas.drawRect(r, t, w.toFloat(), b, this.dim) // 右
        // 绿色边框（在裁切区边缘）
        val l2 = if (l < 1.5f) 1.5f else l
        val t2 = if (t < 1.5f) 1.5f else t
        val r2 = if (r > (w.toFloat() - 1.5f)) (w.toFloat() - 1.5f) else r
        val b2 = if (b > (h.toFloat() - 1.5f)) (h.toFloat() - 1.5f) else b
        canvas.drawRect(l2, t2, r2, b2, this.bp)
    }
}
