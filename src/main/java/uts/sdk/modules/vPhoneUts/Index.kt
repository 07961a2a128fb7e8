/*
 * Connects the script-facing API to one shared native VPhoneModule instance. Each ByJs function
 * copies the fields of a JSON-style options object into a typed options object and passes it to
 * the typed function of the same purpose. The typed functions then turn that data into what the
 * module takes: a Map of parameters for init and start, or a VPhoneListenerWrapper for events.
 * Because every function calls the same top-level module, init, listener setup, start, pause,
 * resume and stop all act on one instance.
 */
package uts.sdk.modules.vPhoneUts

import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.resolveUTSKeyIterator
import dralenex.app_android.VPhoneListenerWrapper
import dralenex.app_android.VPhoneModule

/**
 * Created once, when the file is first loaded; every function below calls this same instance.
 */
val module = VPhoneModule()

/**
 * 初始化函数
 *
 * @param options 初始化参数
 */
fun initVPhoneSDK(options: VPhoneInitOptions) {
    val params = Map<String, Any>()
    // The debug key is added only when the flag is non-null, so an unset flag sends an empty map
    // instead of a null entry.
    options.debug?.let { params.set("debug", it) }
    module.init(params)
}

/**
 * 启动播放activity函数
 *
 * @param options 启动参数
 */
fun startVPhone(options: VPhonePlayOptions) {
    val params = Map<String, Any>()
    // Walks every key of the options object, and keys whose value is null are skipped, so the
    // module receives only fields that were set.
    for (key in resolveUTSKeyIterator(options)) {
        if (options[key] != null) {
            // 嵌套的对象转换为Map后再传给原生模块
            if (options[key] is UTSJSONObject) {
                params.set(key, (options[key] as UTSJSONObject).toMap())
                continue
            }
            // Values that are not UTSJSONObject, such as strings or booleans, are passed through
            // unchanged.
            params.set(key, options[key] as Any)
        }
    }
    module.startActivity(params)
}

/**
 * 设置播放器事件监听对象
 *
 * @param options 监听对象
 */
fun setVPhoneListener(options: VPhoneListener) {
    // Each wrapper field takes Int arguments and forwards them to the Number-typed callback of the
    // same name, which accepts them because Int is a Number.
    val listener = VPhoneListenerWrapper()
    listener.onPlaySuccessFn = { a: String, b: Int -> options.onPlaySuccess(a,b) }
    listener.onErrorFn = { a: Int, b: String -> options.onError(a,b) }
    listener.onWarningFn = { a: Int, b: String -> options.onWarning(a,b) }
    listener.onNetworkChangedFn = { a: Int -> options.onNetworkChanged(a) }
    listener.onServiceInitFn = { options.onServiceInit() }
    listener.onFirstAudioFrameFn = { a: String -> options.onFirstAudioFrame(a) }
    listener.onFirstRemoteVideoFrameFn = { a: String -> options.onFirstRemoteVideoFrame(a) }
    listener.onStreamStartedFn = { options.onStreamStarted() }
    listener.onStreamPausedFn = { options.onStreamPaused() }
    listener.onStreamResumedFn = { options.onStreamResumed() }
    listener.onPodExitFn = { a: Int, b: String -> options.onPodExit(a,b) }
    listener.onNetworkQualityFn = { a: Int -> options.onNetworkQuality(a) }
    listener.onRotationFn = { a: Int, b: Int -> options.onRotation(a,b) }
    listener.onFloatButtonClickFn = { a: String, b: String -> options.onFloatButtonClick(a,b) }
    module.setListener(listener)
}

/**
 * 初始化函数 用于js接口
 *
 * @param options 初始化参数
 */
fun initVPhoneSDKByJs(options: VPhoneInitOptionsJSONObject) {
    initVPhoneSDK(VPhoneInitOptions(
        debug = options.debug
    ))
}

/**
 * 开启播放函数 用于js接口
 *
 * @param options 开启播放时所需函数
 */
fun startVPhoneByJs(options: VPhonePlayOptionsJSONObject) {
    // Copies eleven fields by name into VPhonePlayOptions; startVPhone then walks its keys, so
    // fields left null here never reach the module.
    startVPhone(VPhonePlayOptions(
        userId = options.userId,
        ak = options.ak,
        sk = options.sk,
        token = options.token,
        productId = options.productId,
        podId = options.podId,
        enableLocationService = options.enableLocationService,
        enableLightSensor = options.enableLightSensor,
        remoteWindowWidth = options.remoteWindowWidth,
        remoteWindowHeight = options.remoteWindowHeight,
        floatButtonActions = options.floatButtonActions
    ))
}

/**
 * 关闭播放函数 用于js接口
 *
 */
fun stopVPhoneByJs() {
    // This and the two functions below only delegate to their typed counterparts, which call the
    // shared module.
    stopVPhone()
}

/**
 * 暂停播放函数 用于js接口
 *
 */
fun pauseVPhoneByJs() {
    pauseVPhone()
}

/**
 * 重新播放函数 用于js接口
 *
 */
fun resumeVPhoneByJs() {
    resumeVPhone()
}

/**
 * 设置播放事件监听函数 用于js接口
 *
 * @param options 监听对象
 */
fun setVPhoneListenerByJs(options: VPhoneListenerJSONObject) {
    // Each lambda forwards its arguments to the same-named member of the JSON listener, so the
    // JSON object receives the Number values passed down from setVPhoneListener.
    setVPhoneListener(VPhoneListener(
        onPlaySuccess = { a: String, b: Number  -> options.onPlaySuccess(a,b) },
        onError = { a: Number, b: String -> options.onError(a,b) },
        onWarning = { a: Number, b: String -> options.onWarning(a,b) },
        onNetworkChanged = { a: Number -> options.onNetworkChanged(a) },
        onServiceInit = { options.onServiceInit() },
        onFirstAudioFrame = { a: String -> options.onFirstAudioFrame(a) },
        onFirstRemoteVideoFrame = { a: String -> options.onFirstRemoteVideoFrame(a) },
        onStreamStarted = { options.onStreamStarted() },
        onStreamPaused = { options.onStreamPaused() },
        onStreamResumed = { options.onStreamResumed() },
        onPodExit = { a: Number, b: String -> options.onPodExit(a,b) },
        onNetworkQuality = { a: Number -> options.onNetworkQuality(a) },
        onRotation = { a: Number, b: Number -> options.onRotation(a,b) },
        onFloatButtonClick = { a: String, b: String -> options.onFloatButtonClick(a,b) }
    ))
}

/**
 * 暂停播放
 *
 */
fun pauseVPhone() {
    module.pause()
}

/**
 * 继续播放
 *
 */
fun resumeVPhone() {
    module.resume()
}

/**
 * 停止播放并离开
 *
 */
fun stopVPhone() {
    module.stop()
}
