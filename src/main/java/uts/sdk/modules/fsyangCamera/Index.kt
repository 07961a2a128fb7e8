/*
 * Draws a watermark of up to four shadowed text lines (time, date with weekday, location, free
 * text) in the bottom-left corner of a canvas, sized from the image width. paintWatermark first
 * builds the lines with a parallel flag list, then sums their heights to find where the stack
 * starts. It then draws each line twice, a translucent black offset copy and then white on top.
 * The three constants hold Android permission name strings.
 */
package uts.sdk.modules.fsyangCamera

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.times

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

val PERM_CAMERA = "android.permission.CAMERA"
val PERM_LOCATION = "android.permission.ACCESS_FINE_LOCATION"
val PERM_MIC = "android.permission.RECORD_AUDIO"

fun paintWatermark(
    canvas: Canvas, imgW: Number, imgH: Number,
    wmTime: Boolean, wmDate: Boolean, wmWeek: Boolean,
    wmLocation: String, wmText: String
) {
    val now = Date()

    val tFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
    val timeTxt = tFmt.format(now)

    val dFmt = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
    var dateTxt = dFmt.format(now)

    val cal = Calendar.getInstance()
    cal.setTime(now)
    val dayIdx = cal.get(Calendar.DAY_OF_WEEK)
    val weekNames = _uA("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")
    // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one indexes the Sunday-first
    // name list; any other value yields an empty weekday.
    var weekTxt = if (dayIdx in 1..7) weekNames[dayIdx - 1] else ""

    if (!wmDate) dateTxt = ""
    // The weekday follows the date after two spaces, or stands alone when the date is turned off.
    if (wmWeek) dateTxt = if (dateTxt != "") "$dateTxt  $weekTxt" else weekTxt

    val linePool = UTSArray<String>()
    // Runs parallel to linePool, and only the time line is flagged; flagged lines use bigPx and
    // fontOn.
    val isBold = UTSArray<Boolean>()

    if (wmTime) {
        linePool.push(timeTxt)
        isBold.push(true)
    }
    if (dateTxt != "") {
        linePool.push(dateTxt)
        isBold.push(false)
    }
    if (wmLocation != "") {
        linePool.push(wmLocation)
        isBold.push(false)
    }
    if (wmText != "") {
        linePool.push(wmText)
        isBold.push(false)
    }
    // With every part disabled or empty, nothing is drawn.
    if (numberEquals(linePool.length, 0)) return

    // All sizes scale with width; for imgW 1000 they are 40, 75, 32 and 14 px.
    val edgeX = imgW * 0.04
    val bigPx = imgW * 0.075
    val midPx = imgW * 0.032
    val gapPx = imgW * 0.014

    // Total stack height is the line sizes plus one gap between each pair; time plus date at width
    // 1000 gives 75 + 32 + 14 = 121.
    var stackH: Number = 0.0
    var k: Number = 0
    while (k < linePool.length) {
        val s = if (isBold[k]) bigPx else midPx
        stackH += s
        if (k > 0) stackH += gapPx
        k++
    }

    val fontOn = Typeface.create("sans-serif-light", Typeface.NORMAL)
    val fontOff = Typeface.create("sans-serif", Typeface.NORMAL)

    // For imgH 2000 this is 2000 - 40 - 121 = 1839, so the last baseline lands at 1960, edgeX
    // above the bottom.
    var curY: Number = imgH - edgeX - stackH

    var idx: Number = 0
    while (idx < linePool.length) {
        val sz = if (isBold[idx]) bigPx else midPx
        // drawText takes a baseline, so adding the size puts the baseline at the bottom of this
        // line's slot.
        val drawY = (curY + sz).toFloat()

        val nudge = Paint()
        nudge.isAntiAlias = true
        nudge.textSize = sz.toFloat()
        nudge.typeface = if (isBold[idx]) fontOn else fontOff
        nudge.color = Color.argb(170, 0, 0, 0)
        // Shadow pass, shifted 2.5 px right and down at alpha 170, drawn before the white text so
        // it sits underneath.
        canvas.drawText(linePool[idx], (edgeX + 2.5).toFloat(), drawY + 2.5f, nudge)

        nudge.color = Color.WHITE
        canvas.drawText(linePool[idx], edgeX.toFloat(), drawY, nudge)

        curY = curY + sz + gapPx
        idx++
    }
}
