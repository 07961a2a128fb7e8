/*
 * Stops capture in order: it blocks further frame feeding, detaches the image listener, releases
 * the display, and closes the reader and writer. It then signals end of input so the drain loop
 * reaches end of stream and finalizes. If any step throws, it finalizes directly.
 */
package uts.sdk.modules.gzScreenCaptureKit

import io.dcloud.uts.console

internal open class ArticleStopRunnable() : Runnable {
	override fun run() {
		try {
			art_allowFeed = false
			if (art_imageReader != null) {
				art_imageReader!!.setOnImageAvailableListener(null, null)
			}
			if (art_virtualDisplay != null) {
				art_virtualDisplay!!.release()
				art_virtualDisplay = null
			}
			if (art_imageReader != null) {
				art_imageReader!!.close()
				art_imageReader = null
			}
			// Writer close errors are only logged, so the codec still receives end of input.
			try {
				if (art_imageWriter != null) {
					art_imageWriter!!.close()
					art_imageWriter = null
				}
			} catch (e: Exception) {
				console.warn(TAG, "ArticleStop ImageWriter", e)
			}
			if (art_codec != null) {
				art_codec!!.signalEndOfInputStream()
			}
		} catch (e: Exception) {
			console.error(TAG, "ArticleStopRunnable", e)
			articleFinalizeAfterDrain()
		}
	}
}
