/*
 * Draws a rule-of-thirds grid over its area: two vertical and two horizontal semi-transparent
 * white lines at one third and two thirds of the width and height.
 */
package uts.sdk.modules.fsyangCamera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

open class GridOverlayView(ctx: Context) : View(ctx) {
	private val p = Paint().apply {
		color = Color.argb(140, 255, 255, 255)
		strokeWidth = 1.5f
		isAntiAlias = true
	}
	init {
		setWillNotDraw(false)
	}
	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		val w = width.toFloat()
		val h = height.toFloat()
		// Skips drawing until layout has given the view a size. With a width of 300, the vertical
		// lines fall at x 100 and 200.
		if (w <= 0 || h <= 0) return
		canvas.drawLine(w / 3f, 0f, w / 3f, h, p)
		canvas.drawLine(w * 2f / 3f, 0f, w * 2f / 3f, h, p)
		canvas.drawLine(0f, h / 3f, w, h / 3f, p)
		canvas.drawLine(0f, h * 2f / 3f, w, h * 2f / 3f, p)
	}
}
