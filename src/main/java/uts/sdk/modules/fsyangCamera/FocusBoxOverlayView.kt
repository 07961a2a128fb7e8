/*
 * Draws a square focus marker centred on (fx, fy), in view pixels, while show is set. It is white
 * and thin before lock and green and thicker once locked is true. Callers set the fields, then
 * redraw the view.
 */
package uts.sdk.modules.fsyangCamera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/**
 * 点击对焦框覆盖层：show=true 时以 (fx, fy) 为中心画方框（未锁定=白色细框；locked=true=绿色粗框），
 * show=false 时隐藏。
 */
class FocusBoxOverlayView : View {
    var fx: Float = 0f
    var fy: Float = 0f
    var show: Boolean = false
    var locked: Boolean = false
    private val fp: Paint = Paint()

    constructor(ctx: Context) : super(ctx) {
        this.fp.setStyle(Paint.Style.STROKE)
        this.fp.setAntiAlias(true)
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!this.show) return
        val w = getWidth().toDouble()
        if (w <= 0) return
        // Half the side is 11% of the view width, so a 1000 px wide view gives a 220 px square.
        val s: Double = w * 0.11
        val l = (this.fx.toDouble() - s).toFloat()
        val t = (this.fy.toDouble() - s).toFloat()
        val r = (this.fx.toDouble() + s).toFloat()
        val b = (this.fy.toDouble() + s).toFloat()
        // One Paint serves both states, so colour and stroke width are set again on every draw.
        if (this.locked) {
            this.fp.setColor(Color.argb(255, 61, 220, 92))
            this.fp.setStrokeWidth(3f)
        } else {
            this.fp.setColor(Color.argb(235, 255, 255, 255))
            this.fp.setStrokeWidth(2f)
        }
        canvas.drawRect(l, t, r, b, this.fp)
    }
}
