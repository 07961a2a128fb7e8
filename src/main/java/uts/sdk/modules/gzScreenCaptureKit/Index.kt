package uts.sdk.modules.gzScreenCaptureKit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.ImageWriter
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.HandlerThread

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSObject
import io.dcloud.uts.console

internal const val TAG = "gzScreenCaptureKit"

/**
 * code 200 on success; -1 capture not allowed by the user, -2 nothing being recorded, -3 no frame
 * yet, -4 the frame could not be copied, -5 an error (msg says which).
 */
open class ScreenCaptureCallbackResult(
	@JsonNotNull
	open var code: Number,
	open var msg: String = "ok",
	open var width: Number? = null,
	open var height: Number? = null,
	open var uri: String? = null
) : UTSObject()

// 截屏与录屏共享的状态：画面来自 MediaProjection -> VirtualDisplay -> ImageReader
@Volatile internal var art_lastSnapshotBmp: Bitmap? = null
@Volatile internal var art_codec: MediaCodec? = null
@Volatile internal var art_muxer: MediaMuxer? = null
@Volatile internal var art_muxerStarted: Boolean = false
@Volatile internal var art_videoTrackIndex: Int = -1
@Volatile internal var art_allowFeed: Boolean = false
@Volatile internal var art_imageReader: ImageReader? = null
@Volatile internal var art_virtualDisplay: VirtualDisplay? = null
@Volatile internal var art_imageWriter: ImageWriter? = null
@Volatile internal var art_stopCallback: ((result: ScreenCaptureCallbackResult) -> Unit)? = null
@Volatile internal var art_videoPath: String = ""
@Volatile private var art_projection: MediaProjection? = null
private val art_pendingCapture = ArrayList<(started: Boolean) -> Unit>()
private const val ART_REQUEST_CODE = 0x5343
private var art_resultHooked = false

/** One serial thread for frames and the snapshot cache. */
internal val art_handler: Handler by lazy { Handler(HandlerThread(TAG).apply { start() }.looper) }

/**
 * Runs then(true) once the screen is being captured, asking the user for consent first when it is
 * not; then(false) when the user refuses.
 */
private fun articleWithCapture(then: (started: Boolean) -> Unit) {
	if (art_virtualDisplay != null) {
		then(true)
		return
	}
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		then(false)
		return
	}
	synchronized(art_pendingCapture) {
		art_pendingCapture.add(then)
		if (art_pendingCapture.size > 1) return
	}
	if (!art_resultHooked) {
		art_resultHooked = true
		UTSAndroid.onAppActivityResult(::articleOnConsent)
	}
	val manager = activity.getSystemService(MediaProjectionManager::class.java)!!
	activity.startActivityForResult(manager.createScreenCaptureIntent(), ART_REQUEST_CODE)
}

private fun articleOnConsent(requestCode: Int, resultCode: Int, data: Intent?) {
	val activity = UTSAndroid.getUniActivity() ?: return
	if (requestCode != ART_REQUEST_CODE) return
	if (resultCode == Activity.RESULT_OK && data != null) {
		// Android 10+ needs a media-projection foreground service before the projection is taken.
		activity.startForegroundService(Intent(activity, ScreenCaptureService::class.java)
			.putExtra("resultCode", resultCode).putExtra("data", data))
	} else {
		articleCaptureStarted(false)
	}
}

/** Called by ScreenCaptureService once it runs in the foreground with the user's consent. */
internal fun articleStartCapture(resultCode: Int, data: Intent) {
	val activity = UTSAndroid.getUniActivity()!!
	val projection = activity.getSystemService(MediaProjectionManager::class.java)!!.getMediaProjection(resultCode, data)
	if (projection == null) {
		articleCaptureStarted(false)
		return
	}
	art_projection = projection
	projection.registerCallback(object : MediaProjection.Callback() {
		override fun onStop() {
			art_handler.post(ArticleStopRunnable())
			art_handler.post(ArticleClearSnapshotCacheRunnable())
		}
	}, art_handler)
	val metrics = activity.resources.displayMetrics
	// Even sizes, as the video encoder needs them.
	val width = metrics.widthPixels / 2 * 2
	val height = metrics.heightPixels / 2 * 2
	val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
	reader.setOnImageAvailableListener(ArticleImageCb(), art_handler)
	art_imageReader = reader
	art_allowFeed = true
	art_virtualDisplay = projection.createVirtualDisplay(TAG, width, height, metrics.densityDpi,
		DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, art_handler)
	articleCaptureStarted(true)
}

private fun articleCaptureStarted(started: Boolean) {
	val waiting = synchronized(art_pendingCapture) { ArrayList(art_pendingCapture).also { art_pendingCapture.clear() } }
	waiting.forEach { it(started) }
}

/**
 * Takes the new frame (one per callback) into the snapshot cache and, while recording, into the
 * encoder. The image is always closed.
 */
internal fun articleFeedFrame(reader: ImageReader) {
	val image = reader.acquireNextImage() ?: return
	try {
		if (!art_allowFeed) return
		val plane = image.planes[0]
		// Rows may be padded: the bitmap is as wide as a row, then cut to the image.
		val padded = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888)
		padded.copyPixelsFromBuffer(plane.buffer)
		val frame = Bitmap.createBitmap(padded, 0, 0, image.width, image.height)
		if (frame !== padded) padded.recycle()
		if (art_imageWriter != null) articleWriteFrame(frame)
		art_handler.post(ArticleReplaceSnapshotCacheRunnable(frame))
	} catch (e: Exception) {
		console.error(TAG, "articleFeedFrame", e)
	} finally {
		image.close()
	}
}

/** Writes one frame through the ImageWriter into the encoder's input surface. */
private fun articleWriteFrame(frame: Bitmap) {
	val writer = art_imageWriter ?: return
	val image = writer.dequeueInputImage()
	val plane = image.planes[0]
	val row = ByteArray(frame.width * 4)
	val pixels = java.nio.ByteBuffer.allocate(frame.byteCount)
	frame.copyPixelsToBuffer(pixels)
	pixels.rewind()
	val out = plane.buffer
	for (y in 0 until minOf(frame.height, image.height)) {
		pixels.get(row)
		out.position(y * plane.rowStride)
		out.put(row, 0, minOf(row.size, out.remaining()))
	}
	image.timestamp = System.nanoTime()
	writer.queueInputImage(image)
}

/**
 * Puts the cached frame into the encoder once at start, so a still screen still gives the output
 * format, the muxer start and a first sample.
 */
internal fun articlePumpOneStartupFrame() {
	val frame = art_lastSnapshotBmp ?: return
	try {
		articleWriteFrame(frame)
	} catch (e: Exception) {
		console.error(TAG, "articlePumpOneStartupFrame", e)
	}
}

/**
 * Ends a recording: stops and releases the codec and the muxer (stopped only if it started),
 * resets the state and answers the pending stop callback. A second call finds nothing to do.
 */
@Synchronized
internal fun articleFinalizeAfterDrain() {
	val codec = art_codec
	val muxer = art_muxer
	val callback = art_stopCallback
	art_codec = null
	art_muxer = null
	art_stopCallback = null
	art_imageWriter = null
	val started = art_muxerStarted
	try {
		codec?.stop()
		codec?.release()
	} catch (e: Exception) {
		console.warn(TAG, "articleFinalizeAfterDrain codec", e)
	}
	try {
		if (started) muxer?.stop()
		muxer?.release()
	} catch (e: Exception) {
		console.warn(TAG, "articleFinalizeAfterDrain muxer", e)
	}
	art_muxerStarted = false
	art_videoTrackIndex = -1
	art_projection?.stop()
	art_projection = null
	UTSAndroid.getAppContext()?.let { it.stopService(Intent(it, ScreenCaptureService::class.java)) }
	if (muxer != null || callback != null) {
		callback?.invoke(if (started) ScreenCaptureCallbackResult(200, uri = art_videoPath) else ScreenCaptureCallbackResult(-5, "没有录到画面"))
	}
}

/**
 * 截屏：保存最近一帧画面为 JPEG
 */
fun takeSnapshot(options: TakeSnapshotOptions, callback: (result: ScreenCaptureCallbackResult) -> Unit) {
	articleWithCapture(fun(started: Boolean) {
		if (!started) {
			callback(ScreenCaptureCallbackResult(-1, "未获得屏幕录制授权"))
			return
		}
		art_handler.post(ArticleSnapshotSaveRunnable(options.outputPath, callback))
	})
}

/**
 * 开始录屏：H.264 编码写入 videoPath 的 MP4
 */
fun startScreenRecord(options: StartScreenRecordOptions, callback: (result: ScreenCaptureCallbackResult) -> Unit) {
	if (art_codec != null) {
		callback(ScreenCaptureCallbackResult(-5, "正在录屏"))
		return
	}
	articleWithCapture(fun(started: Boolean) {
		if (!started) {
			callback(ScreenCaptureCallbackResult(-1, "未获得屏幕录制授权"))
			return
		}
		try {
			val width = art_imageReader!!.width
			val height = art_imageReader!!.height
			val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
			format.setInteger(MediaFormat.KEY_BIT_RATE, (options.bitRate ?: 4_000_000).toInt())
			format.setInteger(MediaFormat.KEY_FRAME_RATE, (options.frameRate ?: 30).toInt())
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
			val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
			val input = codec.createInputSurface()
			codec.start()
			art_videoPath = options.videoPath
			art_muxer = MediaMuxer(options.videoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
			art_muxerStarted = false
			art_codec = codec
			art_imageWriter = ImageWriter.newInstance(input, 2, PixelFormat.RGBA_8888)
			Thread(ArticleDrainRunnable(), "$TAG-drain").start()
			art_handler.post(ArticleKickPumpRunnable())
			callback(ScreenCaptureCallbackResult(200, width = width, height = height, uri = options.videoPath))
		} catch (e: Exception) {
			console.error(TAG, "startScreenRecord", e)
			articleFinalizeAfterDrain()
			callback(ScreenCaptureCallbackResult(-5, e.message ?: e.toString()))
		}
	})
}

/**
 * 停止录屏：结果在 MP4 写完后回调
 */
fun stopScreenRecord(callback: (result: ScreenCaptureCallbackResult) -> Unit) {
	if (art_codec == null) {
		callback(ScreenCaptureCallbackResult(-2, "当前没有在录屏"))
		return
	}
	art_stopCallback = callback
	art_handler.post(ArticleStopRunnable())
}

fun takeSnapshotByJs(options: TakeSnapshotOptionsJSONObject, callback: UTSCallback) {
	takeSnapshot(TakeSnapshotOptions(options.outputPath), fun(result: ScreenCaptureCallbackResult) {
		callback(result)
	})
}

fun startScreenRecordByJs(options: StartScreenRecordOptionsJSONObject, callback: UTSCallback) {
	startScreenRecord(StartScreenRecordOptions(options.videoPath, options.bitRate, options.frameRate), fun(result: ScreenCaptureCallbackResult) {
		callback(result)
	})
}

fun stopScreenRecordByJs(callback: UTSCallback) {
	stopScreenRecord(fun(result: ScreenCaptureCallbackResult) {
		callback(result)
	})
}
