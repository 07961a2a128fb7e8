/*
 * Bridges the Volcengine cloud phone SDK into a uni-app UTS module. init prepares the
 * VePhoneEngine singleton and waits for its onPrepared callback; only after that does
 * startActivity read connection options from a map and launch VPhoneActivity. Events go through
 * the companion's shared registry: each setListener adds a VPhoneListener, and each notify
 * function sends one event to every listener registered. stop, pause and resume forward straight
 * to the engine. init must be called, and its preparation must finish, before startActivity does
 * anything.
 */
package dralenex.app_android

import android.util.Log

import com.volcengine.cloudphone.apiservice.outinterface.ICloudCoreManagerStatusListener
import com.volcengine.phone.VePhoneEngine

import io.dcloud.uts.UTSAndroid

import java.util.concurrent.ConcurrentHashMap

/**
 * 火山引擎云手机 UTS 模块
 *
 * 对应 SDK 方法：
 * - VePhoneEngine.getInstance().prepare(context)  初始化
 * - VePhoneEngine.getInstance().stop()             停止
 * - VePhoneEngine.getInstance().pause()            暂停
 * - VePhoneEngine.getInstance().resume()           恢复
 * - VePhoneEngine.setDebug(boolean)                调试模式
 */
class VPhoneModule {
    companion object {
        private const val TAG = "VPhoneModule"
        // 事件监听器注册表，供 VPhoneActivity 和 VPhoneModule 共同访问
        // 每次调用 setListener 会以一个 ID 注册，通知时遍历所有监听器
        internal val listeners = ConcurrentHashMap<String, VPhoneListener>()

        /**
         * Each notify function iterates the concurrent map's values with a weakly consistent
         * iterator. A listener added or removed during delivery therefore causes no
         * ConcurrentModificationException, though it may or may not receive the current event.
         */
        internal fun notifyPlaySuccess(roundId: String, clarityId: Int) {
            listeners.values.forEach { it.onPlaySuccess(roundId, clarityId) }
        }
        internal fun notifyError(code: Int, msg: String) {
            listeners.values.forEach { it.onError(code, msg) }
        }
        internal fun notifyWarning(code: Int, msg: String) {
            listeners.values.forEach { it.onWarning(code, msg) }
        }
        internal fun notifyNetworkChanged(networkType: Int) {
            listeners.values.forEach { it.onNetworkChanged(networkType) }
        }
        internal fun notifyServiceInit() {
            listeners.values.forEach { it.onServiceInit() }
        }
        internal fun notifyFirstAudioFrame(uid: String) {
            listeners.values.forEach { it.onFirstAudioFrame(uid) }
        }
        internal fun notifyFirstRemoteVideoFrame(uid: String) {
            listeners.values.forEach { it.onFirstRemoteVideoFrame(uid) }
        }
        internal fun notifyStreamStarted() {
            listeners.values.forEach { it.onStreamStarted() }
        }
        internal fun notifyStreamPaused() {
            listeners.values.forEach { it.onStreamPaused() }
        }
        internal fun notifyStreamResumed() {
            listeners.values.forEach { it.onStreamResumed() }
        }
        internal fun notifyPodExit(code: Int, msg: String) {
            listeners.values.forEach { it.onPodExit(code, msg) }
        }
        internal fun notifyNetworkQuality(quality: Int) {
            listeners.values.forEach { it.onNetworkQuality(quality) }
        }
        internal fun notifyRotation(rotation: Int, mode: Int) {
            listeners.values.forEach { it.onRotation(rotation, mode) }
        }
        internal fun notifyFloatButtonClick(action: String, label: String) {
            listeners.values.forEach { it.onFloatButtonClick(action, label) }
        }
    }

    private var isInitialized = false   // SDK 是否已初始化（等待 onPrepared 回调）
    /**
     * Holds only the id from the most recent setListener call, and removeListener removes that id.
     */
    private var listenerId: String? = null

    /**
     * 初始化 SDK
     * @param options debug: Boolean 是否开启调试模式
     * 注意：prepare() 是异步准备，onPrepared 回调后 SDK 才真正可用，此后才能调用 startActivity
     */
    fun init(options: Map<String, Any>) {
        val context = UTSAndroid.getAppContext()
        // A missing or non-Boolean debug option leaves debug off.
        val debug = options["debug"] as? Boolean ?: false
        VePhoneEngine.getInstance().prepare(context)
        VePhoneEngine.setDebug(debug)
        // 注册监听，SDK 准备完成后标记已初始化
        VePhoneEngine.getInstance().addCloudCoreManagerListener(object : ICloudCoreManagerStatusListener {
            override fun onInitialed() {}
            // Only onPrepared sets the flag, and onInitialed is ignored, so startActivity stays
            // blocked until preparation completes.
            override fun onPrepared() {
                Log.d(TAG, "SDK 初始化完成: ${VePhoneEngine.getInstance().status}")
                isInitialized = true
            }
        })
    }

    /**
     * 启动云手机 Activity
     * 从当前 uniapp 页面跳转，传入所有连接参数
     */
    fun startActivity(options: Map<String, Any>) {
        if (!isInitialized) {
            Log.e(TAG, "SDK 未初始化，请先调用 init()")
            return
        }
        val activity = UTSAndroid.getUniActivity()
        if (activity == null) {
            Log.e(TAG, "无法获取当前 Activity")
            return
        }
        // Missing or non-String credentials and ids are passed on as empty strings rather than
        // rejected.
        val userId = options["userId"] as? String ?: ""
        val ak = options["ak"] as? String ?: ""
        val sk = options["sk"] as? String ?: ""
        val token = options["token"] as? String ?: ""
        val productId = options["productId"] as? String ?: ""
        val podId = options["podId"] as? String ?: ""
        // Both sensor options default to enabled when absent or not Boolean.
        val enableLocationService = options["enableLocationService"] as? Boolean ?: true
        val enableLightSensor = options["enableLightSensor"] as? Boolean ?: true
        // Any Number is accepted and truncated, so 720.9 becomes 720. An absent value gives 0.
        val remoteWindowWidth = (options["remoteWindowWidth"] as? Number)?.toInt() ?: 0
        val remoteWindowHeight = (options["remoteWindowHeight"] as? Number)?.toInt() ?: 0
        // Only a java.util.HashMap is taken; any other map type, or no value, yields null.
        @Suppress("UNCHECKED_CAST")
        val floatButtonActions = options["floatButtonActions"] as? java.util.HashMap<String, String>

        VPhoneActivity.start(
            activity, userId, ak, sk, token, productId, podId,
            enableLocationService, enableLightSensor,
            remoteWindowWidth, remoteWindowHeight,
            floatButtonActions
        )
    }

    /** 彻底停止云手机 */
    fun stop() { VePhoneEngine.getInstance().stop() }

    /** 暂停云手机 */
    fun pause() { VePhoneEngine.getInstance().pause() }

    /** 恢复云手机 */
    fun resume() { VePhoneEngine.getInstance().resume() }

    /** 注册事件监听器 */
    fun setListener(listener: VPhoneListener) {
        // The key is the current time in milliseconds, so two registrations within the same
        // millisecond share a key and the second replaces the first.
        val id = System.currentTimeMillis().toString()
        listenerId = id
        listeners[id] = listener
    }

    /** 移除事件监听器 */
    fun removeListener() {
        // Removes only this instance's latest registration, so listeners from its earlier
        // setListener calls stay in the shared map. Does nothing if setListener was never called.
        listenerId?.let { listeners.remove(it) }
    }
}
