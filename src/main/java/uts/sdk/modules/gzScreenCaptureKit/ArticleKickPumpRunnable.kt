/*
 * Each run invokes articlePumpOneStartupFrame once.
 */
package uts.sdk.modules.gzScreenCaptureKit

internal open class ArticleKickPumpRunnable() : Runnable {
	override fun run() {
		articlePumpOneStartupFrame()
	}
}
