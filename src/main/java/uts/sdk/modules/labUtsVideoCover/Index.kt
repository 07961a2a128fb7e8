/*
 * Extracts a JPEG cover frame from a video into a cache directory and empties that directory on
 * request. getCover and clearCache first check for an app context, do their file work on the "io"
 * dispatcher and deliver results on the "main" dispatcher. extractCoverInternal picks a data
 * source from the src form, grabs a frame and writes it to a random path made by
 * generateCoverPath. The ByJs functions adapt a UTSCallback into a typed function cached on its
 * fnJS field.
 */
package uts.sdk.modules.labUtsVideoCover

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSNumber
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * 获取应用 Context
 */
fun getContext(): Context? {
    return UTSAndroid.getAppContext()
}

/**
 * 获取视频封面缓存目录
 */
fun getCoverCacheDir(context: Context): File {
    // Uses the external cache directory, falling back to the internal one when external storage
    // gives null.
    val cacheDir = File(context.externalCacheDir ?: context.cacheDir, "video_covers")
    if (!cacheDir.exists()) {
        cacheDir.mkdirs()
    }
    return cacheDir
}

/**
 * 生成唯一的缓存文件路径
 */
fun generateCoverPath(context: Context): String {
    val cacheDir = getCoverCacheDir(context)
    // A random UUID name keeps repeated extractions of the same video from overwriting each other.
    val fileName = "${UUID.randomUUID()}.jpg"
    return File(cacheDir, fileName).absolutePath
}

/**
 * 判断是否为网络地址
 */
fun isNetworkUrl(src: String): Boolean {
    return src.lowercase().startsWith("http://") || src.lowercase().startsWith("https://")
}

/**
 * 判断是否为content URI
 */
fun isContentUri(src: String): Boolean {
    return src.startsWith("content://")
}

/**
 * 核心提取逻辑，使用 MediaMetadataRetriever
 */
fun extractCoverInternal(
    context: Context,
    src: String,
    timeSeconds: Number,
    savePath: String,
    quality: Number
): String {
    val retriever = MediaMetadataRetriever()
    try {
        when {
            isNetworkUrl(src) -> {
                val headers = HashMap<String, String>()
                retriever.setDataSource(src, headers)
            }
            isContentUri(src) -> {
                val uri = Uri.parse(src)
                retriever.setDataSource(context, uri)
            }
            else -> {
                var filePath = src
                if (src.startsWith("file://")) {
                    filePath = src.substring(7)
                }
                // 处理 _ 开头的路径
                if (src.startsWith("_")) {
                    filePath = UTSAndroid.convert2AbsFullPath(src)
                }
                retriever.setDataSource(filePath)
            }
        }

        // Seconds to microseconds, truncated: 1.5 becomes 1500000.
        val timeUs = (timeSeconds.toDouble() * 1000000).toLong()
        // 使用 OPTION_CLOSEST_SYNC 取最接近指定时间的关键帧
        val bitmap = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)

        // This error, like any failure above, is caught by getCover and returned as an error
        // message.
        if (bitmap == null) {
            throw UTSError("无法提取视频帧，视频可能已损坏或格式不支持")
        }

        val file = File(savePath)
        val parentDir = file.parentFile
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs()
        }

        // The inner finally closes the stream and recycles the bitmap even if compression throws;
        // the outer finally releases the retriever on every path, including a failed
        // setDataSource.
        val fos = FileOutputStream(file)
        try {
            // Quality is truncated to an int, so 80.9 becomes 80.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality.toInt(), fos)
            fos.flush()
        } finally {
            fos.close()
            bitmap.recycle()
        }
    } finally {
        retriever.release()
    }

    return savePath
}

/**
 * 提取视频封面
 */
fun getCover(src: String, options: GetCoverOptions?, callback: (result: GetCoverResult) -> Unit) {
    val context = getContext()
    // Without a context the callback runs at once on the calling thread, not through the "main"
    // dispatcher.
    if (context == null) {
        callback(GetCoverResult(error = "Context not available"))
        return
    }
    UTSAndroid.getDispatcher("io").async {
        try {
            // Defaults apply when options or a field is null: time 0 and quality 80.
            val time = options?.time ?: 0
            val quality = options?.quality ?: 80
            val savePath = generateCoverPath(context)
            val result = extractCoverInternal(context, src, time, savePath, quality)
            UTSAndroid.getDispatcher("main").async {
                callback(GetCoverResult(src = "file://" + result))
            }
        } catch (e: Exception) {
            UTSAndroid.getDispatcher("main").async {
                callback(GetCoverResult(error = e.message ?: "提取封面失败"))
            }
        }
    }
}

fun clearCache(callback: (result: ClearCacheResult) -> Unit
) {
    val context = getContext()
    if (context == null) {
        callback(ClearCacheResult(error = "Context not available"))
        return
    } 

    UTSAndroid.getDispatcher("io").async {
        try {
            val cacheDir = getCoverCacheDir(context)
            var deletedCount = 0
            var deletedSize = 0L

            if (cacheDir.exists()) {
                // A null listing counts nothing; two files of 1000 and 2500 bytes give count 2 and
                // freedBytes 3500, since each size is read before deletion.
                cacheDir.listFiles()?.forEach { file ->
                    deletedSize += file.length()
                    file.delete()
                    deletedCount++
                }
            }

            UTSAndroid.getDispatcher("main").async {
                // The Long byte total is wrapped with UTSNumber.from for the result.
                callback(ClearCacheResult(count = deletedCount, freedBytes = UTSNumber.from(deletedSize)))
            }
        } catch (e: Exception) {
            UTSAndroid.getDispatcher("main").async {
                callback(ClearCacheResult(error = e.message ?: "清理缓存失败"))
            }
        }
    }
}

/**
 * 供 JS 调用的 getCover，复用回调上已缓存的函数
 */
fun getCoverByJs(src: String, options: GetCoverOptionsJSONObject?, callback: UTSCallback) {
    // Null options stay null, so getCover falls back to its defaults.
    val coverOptions = if (options == null) null else GetCoverOptions(time = options.time, quality = options.quality)
    // On first use, builds a function that forwards the result to the callback and stores it on
    // fnJS; later calls with the same callback reuse that stored function.
    val fn = callback.fnJS ?: run {
        callback.fnJS = fun(result: GetCoverResult) {
            callback(result)
        }
        callback.fnJS
    }
    @Suppress("UNCHECKED_CAST")
    getCover(src, coverOptions, fn as (result: GetCoverResult) -> Unit)
}

/**
 * 供 JS 调用的 clearCache，复用回调上已缓存的函数
 */
fun clearCacheByJs(callback: UTSCallback) {
    // Same caching as getCoverByJs, with a function typed for ClearCacheResult.
    val fn = callback.fnJS ?: run {
        callback.fnJS = fun(result: ClearCacheResult) {
            callback(result)
        }
        callback.fnJS
    }
    @Suppress("UNCHECKED_CAST")
    clearCache(fn as (result: ClearCacheResult) -> Unit)
}
