/*
 * Declares the callbacks a host implements to receive playback success, errors and warnings,
 * network changes and quality, stream start, pause and resume, first frames, rotation and float
 * button clicks.
 */
package dralenex.app_android

interface VPhoneListener {
  fun onPlaySuccess(roundId: String, clarityId: Int)
  fun onError(code: Int, msg: String)
  fun onWarning(code: Int, msg: String)
  fun onNetworkChanged(networkType: Int)
  fun onServiceInit()
  fun onFirstAudioFrame(uid: String)
  fun onFirstRemoteVideoFrame(uid: String)
  fun onStreamStarted()
  fun onStreamPaused()
  fun onStreamResumed()
  fun onPodExit(code: Int, msg: String)
  fun onNetworkQuality(quality: Int)
  fun onRotation(rotation: Int, mode: Int)
  fun onFloatButtonClick(action: String, label: String)
}
