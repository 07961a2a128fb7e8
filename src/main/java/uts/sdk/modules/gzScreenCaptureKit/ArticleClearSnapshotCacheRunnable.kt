/*
 * Recycles the shared cached snapshot bitmap, ignoring recycle errors, and then clears the
 * reference.
 */
package uts.sdk.modules.gzScreenCaptureKit

internal open class ArticleClearSnapshotCacheRunnable() : Runnable {
	override fun run() {
		if (art_lastSnapshotBmp != null) {
			try {
				art_lastSnapshotBmp!!.recycle()
			} catch (_: Exception) {
			}
			art_lastSnapshotBmp = null
		}
	}
}
