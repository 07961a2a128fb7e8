// Stand-in for the uni-app runtime (the host that loads the plug-ins): UTSAndroid, the members the
// plug-ins call. Whoever plays the host (the example, a test) hands it the activity.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class UTSTaskDispatcher(private val executor: Executor) {
    fun async(task: () -> Unit) = executor.execute(task)
}

object UTSAndroid {
    /** The uni activity the plug-ins attach to; set by the host. */
    var hostActivity: Activity? = null

    private val main = UTSTaskDispatcher { Handler(Looper.getMainLooper()).post(it) }
    private val io = UTSTaskDispatcher(Executors.newCachedThreadPool { r -> Thread(r, "uts-io").apply { isDaemon = true } })

    private val activityResultListeners = java.util.concurrent.CopyOnWriteArrayList<(Int, Int, Intent?) -> Unit>()

    fun getUniActivity(): Activity? = hostActivity

    /** Hears every result the uni activity gets. */
    fun onAppActivityResult(listener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        activityResultListeners.add(listener)
    }

    /** Called by the host when the uni activity gets a result. */
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        activityResultListeners.forEach { it(requestCode, resultCode, data) }

    fun getAppContext(): Context? = hostActivity?.applicationContext

    /**
     * Answers from the permissions the app holds (the host plays the user's choice by granting
     * them or not): success with all of them, or fail with those refused.
     */
    fun requestSystemPermission(
        activity: Activity, permissions: UTSArray<String>,
        success: (allGranted: Boolean, granted: UTSArray<String>) -> Unit,
        fail: (doNotAskAgain: Boolean, denied: UTSArray<String>) -> Unit
    ) {
        val denied = UTSArray<String>().also { d -> d.addAll(permissions.filter { activity.checkSelfPermission(it) != android.content.pm.PackageManager.PERMISSION_GRANTED }) }
        if (denied.isEmpty()) success(true, permissions) else fail(false, denied)
    }

    /** "main" runs on the UI thread, anything else on a background thread. */
    fun getDispatcher(name: String): UTSTaskDispatcher = if (name == "main") main else io

    /** "_doc/a.mp4" -> the app's files folder + "doc/a.mp4". */
    fun convert2AbsFullPath(path: String): String = File(getAppContext()!!.filesDir, path.removePrefix("_")).absolutePath
}
