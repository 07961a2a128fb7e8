/*
 * Installs the given bitmap as the shared cached snapshot, recycling the previous one first and
 * ignoring recycle errors. After this the cache owns the bitmap.
 */
package uts.sdk.modules.gzScreenCaptureKit

import android.graphics.Bitmap

internal open class ArticleReplaceSnapshotCacheRunnable(next: Bitmap) : Runnable {
	open lateinit var nextBmp: Bitmap
	init {
		this.nextBmp = next
	}

	override fun run() {
		if (art_lastSnapshotBmp != null) {
			try {
				art_lastSnapshotBmp!!.recycle()
			} catch (_: Exception) {
			}
		}
		art_lastSnapshotBmp = nextBmp
	}
}
