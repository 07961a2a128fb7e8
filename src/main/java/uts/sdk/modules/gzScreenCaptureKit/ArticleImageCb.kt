/*
 * Forwards each image-available notification to articleFeedFrame along with its reader.
 */
package uts.sdk.modules.gzScreenCaptureKit

import android.media.ImageReader

internal open class ArticleImageCb() : ImageReader.OnImageAvailableListener {
	override fun onImageAvailable(reader: ImageReader) {
		articleFeedFrame(reader)
	}
}
