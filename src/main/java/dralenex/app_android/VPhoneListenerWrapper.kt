/*
 * Implements the listener by forwarding each callback to a nullable function property of the
 * matching name with an Fn suffix. Callers assign lambdas only for the events they care about, and
 * any callback whose property is null does nothing. The property is read each time the event
 * fires, so a handler can be swapped or cleared at any point and later events use the current
 * value.
 */
package dralenex.app_android

class VPhoneListenerWrapper : VPhoneListener {
  /**
   * Every handler starts as null; assigning null again turns that event back into a no-op.
   */
  var onPlaySuccessFn: ((roundId: String, clarityId: Int) -> Unit)? = null
  var onErrorFn: ((code: Int, msg: String) -> Unit)? = null
  var onWarningFn: ((code: Int, msg: String) -> Unit)? = null
  var onNetworkChangedFn: ((networkType: Int) -> Unit)? = null
  var onServiceInitFn: (() -> Unit)? = null
  var onFirstAudioFrameFn: ((uid: String) -> Unit)? = null
  var onFirstRemoteVideoFrameFn: ((uid: String) -> Unit)? = null
  var onStreamStartedFn: (() -> Unit)? = null
  var onStreamPausedFn: (() -> Unit)? = null
  var onStreamResumedFn: (() -> Unit)? = null
  var onPodExitFn: ((code: Int, msg: String) -> Unit)? = null
  var onNetworkQualityFn: ((quality: Int) -> Unit)? = null
  var onRotationFn: ((rotation: Int, mode: Int) -> Unit)? = null
  var onFloatButtonClickFn: ((action: String, label: String) -> Unit)? = null
  /**
   * The safe call means the arguments are dropped without any error when no handler is set.
   */
  override fun onPlaySuccess(roundId: String, clarityId: Int) {
    this.onPlaySuccessFn?.invoke(roundId, clarityId)
  }
  /**
   * With onErrorFn unset, error codes and messages are not logged or rethrown anywhere in this
   * class.
   */
  override fun onError(code: Int, msg: String) {
    this.onErrorFn?.invoke(code, msg)
  }
  override fun onWarning(code: Int, msg: String) {
    this.onWarningFn?.invoke(code, msg)
  }
  override fun onNetworkChanged(networkType: Int) {
    this.onNetworkChangedFn?.invoke(networkType)
  }
  override fun onServiceInit() {
    this.onServiceInitFn?.invoke()
  }
  override fun onFirstAudioFrame(uid: String) {
    this.onFirstAudioFrameFn?.invoke(uid)
  }
  override fun onFirstRemoteVideoFrame(uid: String) {
    this.onFirstRemoteVideoFrameFn?.invoke(uid)
  }
  override fun onStreamStarted() {
    this.onStreamStartedFn?.invoke()
  }
  override fun onStreamPaused() {
    this.onStreamPausedFn?.invoke()
  }
  override fun onStreamResumed() {
    this.onStreamResumedFn?.invoke()
  }
  /**
   * Same forwarding rule as the other events: code and msg are passed through unchanged.
   */
  override fun onPodExit(code: Int, msg: String) {
    this.onPodExitFn?.invoke(code, msg)
  }
  override fun onNetworkQuality(quality: Int) {
    this.onNetworkQualityFn?.invoke(quality)
  }
  override fun onRotation(rotation: Int, mode: Int) {
    this.onRotationFn?.invoke(rotation, mode)
  }
  override fun onFloatButtonClick(action: String, label: String) {
    this.onFloatButtonClickFn?.invoke(action, label)
  }
}
