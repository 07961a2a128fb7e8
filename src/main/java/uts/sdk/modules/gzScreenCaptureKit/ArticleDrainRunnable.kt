/*
 * Pulls encoded output from the shared codec and writes it to the shared muxer. The loop stops at
 * end of stream, when the codec is gone, or on any error, and then always calls
 * articleFinalizeAfterDrain. The muxer track is added and the muxer started on the first
 * output-format change, and samples are written only after that.
 */
package uts.sdk.modules.gzScreenCaptureKit

import android.media.MediaCodec

import io.dcloud.uts.console

import java.nio.Buffer

internal open class ArticleDrainRunnable() : Runnable {
	override fun run() {
		val bi = MediaCodec.BufferInfo()
		while (true) {
			try {
				if (art_codec == null) {
					break
				}
				// Waits up to 10 ms (10,000 microseconds) before reporting that no output is
				// ready.
				val index = art_codec!!.dequeueOutputBuffer(bi, 10_000L)
				when (index) {
					MediaCodec.INFO_TRY_AGAIN_LATER -> continue
					MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
						if (!art_muxerStarted && art_muxer != null && art_codec != null) {
							val outFmt = art_codec!!.outputFormat
							art_videoTrackIndex = art_muxer!!.addTrack(outFmt)
							art_muxer!!.start()
							art_muxerStarted = true
						}
					}
					else -> {
						if (index >= 0) {
							val out = art_codec!!.getOutputBuffer(index)
							// Empty buffers, and any output before the muxer has started, are
							// dropped.
							if (out != null && art_muxerStarted && bi.size > 0) {
								(out as Buffer).position(bi.offset)
								(out as Buffer).limit(bi.offset + bi.size)
								art_muxer!!.writeSampleData(art_videoTrackIndex, out, bi)
							}
							// Each dequeued buffer is released, written or not, so the codec can
							// reuse it.
							art_codec!!.releaseOutputBuffer(index, false)
							if (bi.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
								break
							}
						}
					}
				}
			} catch (e: Exception) {
				console.error(TAG, "ArticleDrain", e)
				break
			}
		}
		articleFinalizeAfterDrain()
	}
}
