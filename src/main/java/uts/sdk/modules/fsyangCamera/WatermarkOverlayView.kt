/*
 * A view that paints the watermark over its own bounds, treating its current width and height as
 * the image size; the wm fields are read on every draw.
 */
package uts.sdk.modules.fsyangCamera

import android.content.Context
import android.graphics.Canvas
import android.view.View

open class WatermarkOverlayView(ctx: Context) : View(ctx) {
    var wmOn: Boolean = false
    var wmTime: Boolean = true
    var wmDate: Boolean = true
    var wmWeek: Boolean = true
    var wmLocation: String = ""
    var wmText: String = ""

    init {
        // Clears the will-not-draw flag so that onDraw is invoked.
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!wmOn) return
        val w = width.toDouble()
        val h = height.toDouble()
        // Before layout the size is zero, and nothing is drawn.
        if (w <= 0 || h <= 0) return
        paintWatermark(canvas, w, h, wmTime, wmDate, wmWeek, wmLocation, wmText)
    }
}
