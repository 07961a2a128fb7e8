/*
 * Saves a copy of the cached snapshot as a JPEG at the given path and reports through the
 * callback. The codes are -3 when nothing is cached, -4 when the copy fails, and -5 with the
 * exception message on any error. Success reports 200 with the width, height and path. Only the
 * copy is recycled afterwards; the cache is untouched.
 */
package uts.sdk.modules.gzScreenCaptureKit

import android.graphics.Bitmap

import io.dcloud.uts.console

import java.io.File
import java.io.FileOutputStream

internal open class ArticleSnapshotSaveRunnable(outPath: String, callback: (result: ScreenCaptureCallbackResult) -> Unit) : Runnable {
	open lateinit var out: String
	open lateinit var cb: (result: ScreenCaptureCallbackResult) -> Unit
	init {
		this.out = outPath
		this.cb = callback
	}

	override fun run() {
		var bmp: Bitmap? = null
		try {
			if (art_lastSnapshotBmp == null) {
				cb(ScreenCaptureCallbackResult(-3, "暂无可读画面帧，请稍后重试"))
				return
			}
			// Working on a copy keeps the cached bitmap free to be replaced or recycled
			// independently.
			bmp = art_lastSnapshotBmp!!.copy(Bitmap.Config.ARGB_8888, false)
			if (bmp == null) {
				cb(ScreenCaptureCallbackResult(-4, "转 Bitmap 失败"))
				return
			}
			val f = File(out)
			val parent = f.parentFile
			if (parent != null && !parent.exists()) {
				// The mkdirs result is not checked; a directory that still cannot be written makes
				// FileOutputStream throw, which reports -5.
				parent.mkdirs()
			}
			val fos = FileOutputStream(f)
			try {
				// JPEG at quality 92.
				bmp!!.compress(Bitmap.CompressFormat.JPEG, 92, fos)
				fos.flush()
			} finally {
				fos.close()
			}
			val w = bmp!!.width
			val h = bmp!!.height
			cb(ScreenCaptureCallbackResult(200, width = w, height = h, uri = out))
		} catch (e: Exception) {
			console.error(TAG, "ArticleSnapshotSaveRunnable", e)
			cb(ScreenCaptureCallbackResult(-5, e.message ?: "截屏失败"))
		} finally {
			if (bmp != null) {
				try {
					bmp!!.recycle()
				} catch (_: Exception) {
				}
			}
		}
	}
}
