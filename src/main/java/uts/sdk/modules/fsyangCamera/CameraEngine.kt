/*
 * Embeds a CameraX camera in a host FrameLayout. attach adds a PreviewView, pinch, tap and
 * long-press handling and an orientation listener, then startCamera fetches the
 * ProcessCameraProvider so bindUseCases can bind preview, still capture and, where possible, video
 * to the process lifecycle. Setters store their values in private fields; most apply at once
 * through cameraControl or an overlay view, while lens, video quality and fps trigger a rebind
 * posted to the main thread. takePhoto either shoots through ImageCapture and rewrites the saved
 * JPEG in processSavedFile, or grabs the preview bitmap silently; both paths share the crop,
 * rotate, watermark and scale helpers. Every event reaches the injected emit callback only after
 * being posted to the main looper.
 */
package uts.sdk.modules.fsyangCamera

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.location.Location
import android.location.LocationManager
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.PendingRecording
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ProcessLifecycleOwner

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.indexOf
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseInt
import io.dcloud.uts.plus
import io.dcloud.uts.split
import io.dcloud.uts.times

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 原生相机引擎。
 *
 * 基于 CameraX + PreviewView 自管相机：检查/申请相机(+麦克风)权限 → ProcessCameraProvider
 * 绑定 Preview+ImageCapture(+VideoCapture) → takePhoto 拍照(按方向转正+可选裁切+水印) →
 * 通过注入的 emit 回调上抛事件到宿主组件。所有事件均先 post 到主线程再 emit。
 *
 * 方向：监听设备方向 → ImageCapture targetRotation（非裁切）；裁切时固定竖屏基准，按
 * 拍照时的设备朝向旋转位图，EXIF 写 1。前置摄像头拍后水平镜像。
 * 裁切：先按预览比例中心裁；开启裁切时再按归一化区域裁。cropBox 为裁切框预览浮层，crop 开但 cropBox 关则不显示框。
 * saveExif 控制是否保留 EXIF（关闭则清空），saveLocation 控制是否写入 GPS。
 * 注意：orientation 从 ExifInterface 读取，不按位图宽高推断。
 */
class CameraEngine(
  private val context: Context,
  private val emit: (String, UTSJSONObject) -> Unit
) {
  // —— 相机/预览 ——
  private var previewView: PreviewView? = null
  /**
   * Host layout; null until attach, and each overlay creator and startCamera return early while it
   * is null.
   */
  private var container: FrameLayout? = null
  private var gridView: GridOverlayView? = null
  private var cropBoxView: CropBoxOverlayView? = null
  private var cameraProvider: ProcessCameraProvider? = null
  private var imageCapture: ImageCapture? = null
  private var videoCapture: VideoCapture<Recorder>? = null
  private var previewUseCase: Preview? = null
  private var camera: Camera? = null
  /**
   * True once a bind has succeeded; setters rebind only when it is set, and only stopCamera clears
   * it.
   */
  private var started: Boolean = false
  /**
   * Set while the provider future is pending, so a second startCamera call (for example from a
   * permission grant racing attach) does not start another fetch.
   */
  private var _binding: Boolean = false

  // —— 录像 ——
  private var activeRecording: Recording? = null
  /**
   * File of the current recording; the Finalize handler reads its path and length.
   */
  private var recordFile: File? = null
  private var _videoQuality: String = "fhd"
  /**
   * Used as both ends of the target frame-rate range at bind time.
   */
  private var _videoFps: Number = 30

  // —— 当前参数（受控）——
  private var _lensFacing: Number = CameraSelector.LENS_FACING_BACK
  private var _flash: String = "off"
  /**
   * Last applied zoom ratio; pinch multiplies it, and bindUseCases reapplies it whenever it is not
   * 1.
   */
  private var _zoom: Number = 1
  private var _exposure: Number = 0
  private var _grid: Boolean = false

  // —— 方向 ——
  private var orientationListener: FsyOrientationListener? = null
  /**
   * Latest Surface.ROTATION_* value from the orientation listener, read by capture, recording and
   * silent-frame rotation.
   */
  private var _orientationRotation: Int = Surface.ROTATION_0
  /**
   * Clockwise degrees processSavedFile applies after cropping; only a crop-mode capture sets it to
   * something other than 0.
   */
  private var _capRotateDeg: Number = 0
  /**
   * Tells cropToPreview to invert the preview ratio; only a non-crop shutter capture taken at
   * ROTATION_90 or ROTATION_270 sets it true.
   */
  private var _lastCaptureLandscape: Boolean = false

  // —— 后处理/输出 ——
  private var _crop: Boolean = false
  /**
   * Crop rectangle as fractions of the bitmap (0..1); the defaults select the full frame.
   */
  private var _cropX: Number = 0
  private var _cropY: Number = 0
  private var _cropW: Number = 1
  private var _cropH: Number = 1
  private var _cropBox: Boolean = true
  /**
   * Target output width in pixels; 0, or any width at or above the source width, leaves the size
   * unchanged.
   */
  private var _photoWidth: Number = 0
  private var _zoomGesture: Boolean = true

  // —— 焦点（点按对焦 / 长按锁定）——
  private var _tapFocus: Boolean = true
  private var _focusLocked: Boolean = false
  /**
   * Generation counter: each show or hide bumps it, so a delayed auto-hide acts only if no newer
   * focus box appeared meanwhile.
   */
  private var _focusTick: Number = 0
  /**
   * Position of the last ACTION_DOWN in view pixels; the move and tap tests compare the squared
   * distance from it against 900, which is 30 px.
   */
  private var downX: Number = 0
  private var downY: Number = 0
  private var lpRunnable: Runnable? = null
  /**
   * Set when the 500 ms long-press runnable has run, so the following ACTION_UP does not also
   * trigger a tap focus.
   */
  private var lpFired: Boolean = false

  // —— 采集相关 ——
  private var _saveExif: Boolean = true
  private var _saveLocation: Boolean = false
  /**
   * GPS result of the most recent capture; reset before each capture and copied into the captured
   * event.
   */
  private var _lastLat: Number = 0
  private var _lastLng: Number = 0
  private var _lastHasGps: Boolean = false
  private var _mute: Boolean = false
  private var _silent: Boolean = false
  /**
   * Frame index used for the video cover, turned into a time at a fixed 30 fps by
   * extractVideoCover.
   */
  private var _coverFrame: Number = 10

  /**
   * Event posting, timers and rebinds all go through this handler, so they run on the main thread
   * in the order they were posted.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /** 挂载预览容器：添加 PreviewView、缩放/对焦手势与方向监听，然后启动相机。 */
  fun attach(container: FrameLayout) {
    // Assigned before startCamera runs, because startCamera returns at once while container is
    // null.
    this.container = container
    val pv = PreviewView(context)
    previewView = pv
    pv.scaleType = PreviewView.ScaleType.FILL_CENTER
    // COMPATIBLE：TextureView 渲染路径
    pv.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    container.addView(pv, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
    ))
    // ScaleGestureDetector 处理双指捏合缩放；单指点按走 onTouchListener 内手势状态机实现焦点
    val sgd = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
      override fun onScaleBegin(d: ScaleGestureDetector): Boolean = true
      override fun onScale(d: ScaleGestureDetector): Boolean {
        // Pinch is relative to the stored zoom: at zoom 2.0 a scaleFactor of 1.1 asks for 2.2,
        // which is then clamped to the camera's range.
        applyZoomClamped(_zoom.toDouble() * d.scaleFactor.toDouble())
        return true
      }
      override fun onScaleEnd(d: ScaleGestureDetector) { emitZoomChange() }
    })
    // The listener returns true for every event, so all touches on the preview are consumed here.
    pv.setOnTouchListener { _, ev ->
      if (_zoomGesture) sgd.onTouchEvent(ev)
      val a = ev.actionMasked
      if (ev.pointerCount >= 2) {
        cancelLongPress()
      } else when (a) {
        MotionEvent.ACTION_DOWN -> if (_tapFocus) { onTouchDown(ev.x, ev.y) }
        MotionEvent.ACTION_MOVE -> {
          // Moving more than 30 px from the down point cancels the pending long press; onTouchUp
          // applies the same threshold to decide whether this was a tap.
          if ((ev.x.toDouble() - downX) * (ev.x.toDouble() - downX) + (ev.y.toDouble() - downY) * (ev.y.toDouble() - downY) > 900) cancelLongPress()
        }
        MotionEvent.ACTION_UP -> if (_tapFocus) { onTouchUp(ev.x, ev.y) }
        MotionEvent.ACTION_CANCEL -> cancelLongPress()
      }
      true
    }
    // 方向监听：非裁切时实时更新 ImageCapture 的 targetRotation
    val ol = FsyOrientationListener(context) { rot ->
      _orientationRotation = rot ?: return@FsyOrientationListener
      // In crop mode targetRotation stays at the ROTATION_0 set by takePhoto; the device angle is
      // applied afterwards to the bitmap instead.
      if (!_crop) { imageCapture?.targetRotation = rot }
    }
    // On devices that cannot detect orientation, _orientationRotation stays ROTATION_0.
    if (ol.canDetectOrientation()) ol.enable()
    orientationListener = ol
    startCamera()
  }

  // —— 参数控制 ——

  fun setPosition(v: String) {
    // Any value other than "front" selects the back lens.
    _lensFacing = if (v == "front") CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
    // Before the first bind this only stores the value; bindUseCases reads it when it builds the
    // selector.
    if (started) rebindOnMain()
  }

  fun setFlash(v: String) { _flash = v; applyFlash() }

  fun setPhotoWidth(v: Number) { _photoWidth = v }

  fun setZoom(v: Number) {
    _zoom = v
    // Unlike the pinch path this passes the ratio as given; before binding camera is null, so the
    // value is only stored and bindUseCases reapplies it.
    camera?.cameraControl?.setZoomRatio(v.toFloat())
  }

  fun setExposure(v: Number) {
    _exposure = v
    // The exposure value is truncated to an integer compensation index.
    camera?.cameraControl?.setExposureCompensationIndex(v.toInt())
  }

  /**
   * Creates the grid overlay lazily the first time and afterwards only toggles its visibility;
   * before attach only the flag is stored.
   */
  fun setGrid(v: Boolean) {
    _grid = v
    val c = container ?: return
    if (v) {
      if (gridView == null) {
        val gv = GridOverlayView(context)
        gridView = gv
        c.addView(gv, FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))
      }
      gridView!!.visibility = View.VISIBLE
      gridView!!.invalidate()
    } else {
      gridView?.visibility = View.GONE
    }
  }

  fun setCrop(v: Boolean) { _crop = v; syncCropBox() }

  fun setCropRect(x: Number, y: Number, w: Number, h: Number) {
    _cropX = x; _cropY = y; _cropW = w; _cropH = h
    syncCropBox()
  }

  fun setCropBox(v: Boolean) { _cropBox = v; syncCropBox() }

  /** 同步裁切框：复用 view 仅刷新参数+显隐(crop 与 cropBox 都开才显示)；置顶显示。 */
  private fun syncCropBox() {
    if (container == null) return
    if (cropBoxView == null) {
      val cv = CropBoxOverlayView(context)
      cropBoxView = cv
      container!!.addView(cv, FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
      ))
    }
    val cv = cropBoxView!!
    cv.cropOn = _crop
    cv.cx = _cropX
    cv.cy = _cropY
    cv.cw = _cropW
    cv.ch = _cropH
    // Shown only when crop and cropBox are both on; bringToFront raises it over sibling overlays
    // added earlier, such as the grid.
    cv.visibility = if (_crop && _cropBox) View.VISIBLE else View.GONE
    cv.bringToFront()
    cv.invalidate()
  }

  /** 保存EXIF/保存位置：saveExif 控制是否保留 EXIF（关闭=清空），saveLocation 控制是否保留 GPS（关闭不写）。"关=去元数据"。 */
  fun setSaveExif(v: Boolean) { _saveExif = v }

  fun setSaveLocation(v: Boolean) {
    _saveLocation = v
    // 开启保存位置时顺带预申请定位权限(后续写 GPS 才有位置)
    if (v && !hasPermission(PERM_LOCATION)) requestPermissions("location")
  }

  fun setMute(v: Boolean) { _mute = v }

  fun setSilentCapture(v: Boolean) { _silent = v }

  fun setCoverFrame(v: Number) { _coverFrame = v }

  // 录像画质/帧率：绑定时生效，已绑定则重新绑定
  fun setVideoQuality(v: String) { _videoQuality = v; if (started) rebindOnMain() }

  /**
   * Takes effect only through a rebind, since the frame-rate range is fixed when VideoCapture is
   * built.
   */
  fun setVideoFps(v: Number) { _videoFps = v; if (started) rebindOnMain() }

  fun setEnableZoomGesture(v: Boolean) { _zoomGesture = v }

  fun setEnableTapFocus(v: Boolean) { _tapFocus = v }

  // —— 水印（整行显隐 + 单项开关）——
  private var _wmOn: Boolean = false
  /**
   * These fields feed both the live overlay (through syncWmView) and the burned-in watermark
   * (through drawWatermark).
   */
  private var _wmTime: Boolean = true
  private var _wmDate: Boolean = true
  private var _wmWeek: Boolean = true
  private var _wmLocation: String = ""
  private var _wmText: String = ""
  private var wmView: WatermarkOverlayView? = null
  /**
   * Keeps more than one redraw chain from running at once; the chain clears it when it stops.
   */
  private var wmTicking: Boolean = false

  /**
   * Replaces every watermark setting in one call and then pushes them to the overlay.
   */
  fun setWatermarkConfig(on: Boolean, time: Boolean, date: Boolean, week: Boolean, location: String, text: String) {
    _wmOn = on
    _wmTime = time
    _wmDate = date
    _wmWeek = week
    _wmLocation = location
    _wmText = text
    syncWmView()
  }

  /**
   * Does nothing before attach or once the view exists, so there is at most one watermark overlay.
   */
  private fun ensureWmView() {
    if (container == null || wmView != null) return
    val v = WatermarkOverlayView(context)
    wmView = v
    container!!.addView(v, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
    ))
  }

  /** 同步水印预览层：复用一个 view 仅刷新参数+显隐，无需增删 view；关闭时隐藏不残留。 */
  private fun syncWmView() {
    // Before attach ensureWmView creates nothing, so the null check below returns and only the
    // fields keep the settings.
    ensureWmView()
    val v = wmView ?: return
    v.wmOn = _wmOn
    v.wmTime = _wmTime
    v.wmDate = _wmDate
    v.wmWeek = _wmWeek
    v.wmLocation = _wmLocation
    v.wmText = _wmText
    v.visibility = if (_wmOn) View.VISIBLE else View.GONE
    v.invalidate()
    // The tick starts only while the watermark is on; turning it off stops the tick at its next
    // run, without cancelling it here.
    if (_wmOn) startWmTick()
  }

  /** 水印预览每秒重绘一次；关闭或移除 view 即停，不空转。 */
  private fun startWmTick() {
    if (wmTicking) return
    wmTicking = true
    scheduleWmTick()
  }
  private fun scheduleWmTick() {
    // Each run reposts itself one second later; the chain ends once _wmOn is false or wmView is
    // null, and then resets wmTicking so a later startWmTick can start it again.
    mainHandler.postDelayed(object : Runnable {
      override fun run() {
        if (!_wmOn || wmView == null) { wmTicking = false; return }
        wmView!!.invalidate()
        scheduleWmTick()
      }
    }, 1000)
  }

  fun switchCamera() {
    // Toggles the lens: back becomes front, and front, or any other value, becomes back.
    _lensFacing = if (_lensFacing.toInt() == CameraSelector.LENS_FACING_BACK) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
    if (started) rebindOnMain()
  }

  fun refresh() {
    if (started) rebindOnMain()
  }

  private fun rebindOnMain() {
    // Posting defers bindUseCases until the calling setter has returned and keeps it on the main
    // thread.
    mainHandler.post(object : Runnable { override fun run() { bindUseCases() } })
  }

  // —— 焦点（同时 emit 'focus' 事件）——

  fun focusAt(x: Number, y: Number) {
    // Programmatic focus: x and y are PreviewView pixels, it never locks, and it does nothing
    // until the camera and preview exist.
    doFocus(x.toFloat(), y.toFloat(), false)
  }

  private fun onTouchDown(x: Float, y: Float) {
    // The down point is stored before the timer is armed because the long-press runnable reads
    // downX and downY when it fires.
    downX = x.toDouble(); downY = y.toDouble(); lpFired = false
    // Clears any timer still pending from an earlier touch, so at most one long press is armed.
    cancelLongPress()
    val r = object : Runnable {
      override fun run() { lpFired = true; onLongPressFocus(downX, downY) }
    }
    lpRunnable = r
    mainHandler.postDelayed(r, 500)
  }

  private fun cancelLongPress() {
    if (lpRunnable != null) {
      mainHandler.removeCallbacks(lpRunnable!!)
      lpRunnable = null
    }
  }

  private fun onTouchUp(x: Float, y: Float) {
    cancelLongPress()
    // A long press already focused and locked, so lifting the finger ends the gesture.
    if (lpFired) return
    val moved = (x.toDouble() - downX) * (x.toDouble() - downX) + (y.toDouble() - downY) * (y.toDouble() - downY)
    if (moved > 900) return  // >30px 视为拖动/缩放，不触发焦点
    // A tap while focus is locked unlocks it and hides the box instead of focusing again.
    if (_focusLocked) {
      _focusLocked = false
      cancelFocus()
      hideFocusBox()
      emitMain("focus", _uO(
        "hide" to true
      ))
      return
    }
    doFocus(x, y, false)
  }

  private fun onLongPressFocus(x: Number, y: Number) {
    // The flag is set before doFocus so the auto-hide runnable and the next tap both see the
    // locked state.
    _focusLocked = true
    doFocus(x.toFloat(), y.toFloat(), true)
  }

  private fun doFocus(x: Float, y: Float, locked: Boolean) {
    val cc = camera?.cameraControl ?: null
    val pv = previewView ?: null
    if (cc != null && pv != null) {
      try {
        // The factory converts view coordinates into a metering point for the current preview
        // transform.
        val p = pv.meteringPointFactory.createPoint(x, y)
        val fa = FocusMeteringAction.Builder(p)
        // Without auto-cancel the focus holds until cancelFocusAndMetering is called, which
        // onTouchUp does on the next tap.
        if (locked) fa.disableAutoCancel()
        cc.startFocusAndMetering(fa.build())
      } catch (e: Throwable) {
        // 焦点失败不阻断 UI
      }
      // The event uses normalized coordinates: a tap at x=270 on a 1080 px wide view gives nx
      // 0.25; an unmeasured view reports 0.5. The event is sent even if the focus request threw.
      val w = pv.width
      val h = pv.height
      emitMain("focus", _uO(
        "nx" to (if (w > 0) (x.toDouble() / w) else 0.5),
        "ny" to (if (h > 0) (y.toDouble() / h) else 0.5),
        "locked" to locked,
        "hide" to false
      ))
      showFocusBox(x, y, locked)
    }
  }

  private fun cancelFocus() {
    val cc = camera?.cameraControl ?: null
    if (cc != null) {
      try { cc.cancelFocusAndMetering() } catch (e: Throwable) { }
    }
  }

  // —— 单击对焦框（由 focusBoxView 绘制，叠加在预览之上）——
  private var focusBoxView: FocusBoxOverlayView? = null

  /**
   * Adds the focus-box overlay once, after attach; later calls reuse it.
   */
  private fun ensureFocusBox() {
    if (container == null || focusBoxView != null) return
    val fv = FocusBoxOverlayView(context)
    focusBoxView = fv
    container!!.addView(fv, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
    ))
  }

  /** 绘制/更新单击对焦框：locked 锁定态常显，否则约 1.2s 后自动消失；z 序置顶。 */
  private fun showFocusBox(x: Float, y: Float, locked: Boolean) {
    ensureFocusBox()
    val fv = focusBoxView ?: return
    fv.fx = x
    fv.fy = y
    fv.`locked` = locked
    fv.`show` = true
    fv.visibility = View.VISIBLE
    fv.bringToFront()
    fv.invalidate()
    // Example: a tap at tick 3 schedules a hide for tick 4; a second tap moves the tick to 5, so
    // the first runnable finds 5 ≠ 4 and leaves the new box alone.
    _focusTick += 1
    val myTick = _focusTick
    if (!locked) {
      mainHandler.postDelayed(object : Runnable {
        override fun run() {
          if (_focusTick.toInt() == myTick.toInt() && !_focusLocked) hideFocusBox()
        }
      }, 1200)
    }
  }

  /** 关闭/隐藏单击对焦框。 */
  private fun hideFocusBox() {
    // Hiding also bumps the tick, so any pending auto-hide from an earlier tap becomes a no-op.
    _focusTick += 1
    val fv = focusBoxView ?: return
    fv.`show` = false
    fv.visibility = View.GONE
    fv.invalidate()
  }

  // —— 录像 ——

  fun startRecord() {
    // videoCapture is null before the first bind and after a bind that fell back to preview plus
    // still capture.
    val vc = videoCapture
    if (vc == null) {
      emitError("record_fail", "当前设备不支持录像")
      return
    }
    // Only one recording at a time; a second call while recording returns without any event.
    if (activeRecording != null) return
    // 录像不裁切：targetRotation 始终随实时方向
    vc.targetRotation = _orientationRotation
    // There is no permission prompt here; a missing camera permission only produces an error
    // event.
    if (!hasPermission(PERM_CAMERA)) {
      emitError("no_permission", "缺少相机权限")
      return
    }
    try {
      // Prefers app-specific external Pictures storage, then the external cache, then the internal
      // cache.
      val baseDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.externalCacheDir ?: context.cacheDir
      val f = File(baseDir, "fsyvid_" + Date().time + ".mp4")
      recordFile = f
      val outputOptions = FileOutputOptions.Builder(f).build()
      var record: PendingRecording = vc.output.prepareRecording(context, outputOptions)
      // Audio is added only when not muted and the microphone permission is already held;
      // otherwise the video is silent and no error is raised.
      if (!_mute && hasPermission(PERM_MIC)) {
        record = record.withAudioEnabled()
      }
      // Events arrive on the main executor; only Finalize is handled, while Start and Status
      // events are ignored.
      activeRecording = record.start(ContextCompat.getMainExecutor(context), { event ->
        // A recording that ends with an error (storage failure, no valid data) reports record_fail.
        if (event is VideoRecordEvent.Finalize && event.hasError()) {
          activeRecording = null
          emitError("record_fail", "录像失败：" + (event.cause?.message ?: ""))
        } else if (event is VideoRecordEvent.Finalize) {
          val path = recordFile?.absolutePath ?: ""
          // A missing file reports size 0.
          val size = recordFile?.length() ?: 0L
          // 抽取封面帧(file://)
          val cover = extractVideoCover(path)
          val result = _uO(
            "path" to "file://" + path,
            "type" to "video",
            "size" to size
          )
          // The cover key is added only when extraction produced a file.
          if (cover != "") { result.set("cover", "file://" + cover) }
          // 通过录像元数据填充 duration/width/height
          val meta = extractVideoMeta(path)
          result.set("duration", meta.getNumber("duration") ?: 0)
          result.set("width", meta.getNumber("width") ?: 0)
          result.set("height", meta.getNumber("height") ?: 0)
          // activeRecording is cleared only at Finalize, so stopRecord keeps working until the
          // file has been written.
          activeRecording = null
          emitMain("recordstop", result)
        }
      })
      // Sent as soon as start() returns, without waiting for CameraX's own Start event.
      emitMain("recordstart", _uO())
    } catch (e: Throwable) {
      emitError("record_fail", "录像启动失败：" + (e.message ?: ""))
    }
  }

  fun stopRecord() {
    // Stopping is asynchronous; the result arrives later through the Finalize event handled in
    // startRecord.
    val rec = activeRecording ?: return
    try { rec.stop() } catch (e: Throwable) { }
  }

  // —— 缩放手势：按 [min,max] 钳制 + emit {zoom} ——

  private fun applyZoomClamped(target: Number) {
    val ci = camera?.cameraInfo
    val zs = ci?.zoomState?.value
    // 上下限；取不到缩放状态时均为 1
    var mn: Number = 1
    var mx: Number = 1
    if (zs != null) {
      mn = zs.minZoomRatio.toDouble()
      mx = zs.maxZoomRatio.toDouble()
    }
    var t: Number = target
    // Example: with a range of 1 to 8, a target of 10 becomes 8 and 0.5 becomes 1; without a zoom
    // state both bounds are 1, so zoom stays at 1.
    if (t < mn) t = mn
    if (t > mx) t = mx
    // The stored zoom is updated even when there is no camera, so the next bind applies it.
    _zoom = t
    camera?.cameraControl?.setZoomRatio(t.toFloat())
  }

  /**
   * Called only when the pinch ends, so each gesture emits a single zoomchange.
   */
  private fun emitZoomChange() {
    emitMain("zoomchange", _uO(
      "zoom" to _zoom
    ))
  }

  fun requestPermissions(perms: String) {
    val arr = UTSArray<String>()
    // Example: "camera, microphone" maps to two permissions after trimming; unrecognized names are
    // skipped.
    val parts = perms.split(",")
    var i: Number = 0
    while (i < parts.length) {
      val p = parts[i].trim()
      if (p == "camera") arr.push(PERM_CAMERA)
      else if (p == "microphone") arr.push(PERM_MIC)
      else if (p == "location") arr.push(PERM_LOCATION)
      i++
    }
    // If no recognized name is present, nothing is requested and no event is emitted.
    if (numberEquals(arr.length, 0)) return
    // A plain substring test on the raw string decides whether a grant should start the camera.
    val wantsCamera = perms.indexOf("camera") >= 0
    // On a grant that includes the camera, the camera starts if it is not running yet; a denial
    // emits no_permission.
    UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, arr, { granted, _ ->
      if (granted && wantsCamera && !started) { startCamera() }
    }, { _, _ -> emitError("no_permission", "权限被拒绝") })
  }

  // —— 相机生命周期 ——

  fun startCamera() {
    // Guards against starting before attach, starting twice, or starting while a provider fetch is
    // still pending.
    if (container == null || started || _binding) return
    if (!hasPermission(PERM_CAMERA)) {
      // Without permission this asks for camera and microphone and returns; the grant callback
      // calls startCamera again.
      requestPermissions("camera,microphone")
      return
    }
    _binding = true
    val future = ProcessCameraProvider.getInstance(context)
    // The listener runs on the main executor, so bindUseCases runs on the main thread; _binding is
    // cleared whether the bind succeeded or not.
    future.addListener(object : Runnable {
      override fun run() {
        try {
          cameraProvider = future.get()
          bindUseCases()
        } catch (e: Throwable) {
          emitError("no_camera", "相机初始化失败")
        }
        _binding = false
      }
    }, ContextCompat.getMainExecutor(context))
  }

  fun stopCamera() {
    // Unbinding all use cases releases the camera; clearing started stops setters from rebinding
    // until startCamera succeeds again.
    try { cameraProvider?.unbindAll() } catch (e: Throwable) { }
    started = false
  }

  fun release() {
    // The recording is stopped before the camera is unbound; the listener is disabled and any
    // pending long press cancelled.
    try { activeRecording?.stop() } catch (e: Throwable) { }
    activeRecording = null
    try { orientationListener?.disable() } catch (e: Throwable) { }
    orientationListener = null
    cancelLongPress()
    // Without the view the watermark tick stops at its next run.
    wmView = null
    stopCamera()
  }

  // —— 拍照 ——

  fun takePhoto() {
    // 静音抓帧：用 PreviewView.bitmap 捕获预览帧，不走系统快门
    if (_silent) {
      val selfS = this
      mainHandler.post(object : Runnable {
        override fun run() { selfS.takePhotoSilent() }
      })
      return
    }
    val ic = imageCapture
    // imageCapture stays null until the first successful bind.
    if (ic == null) {
      emitError("not_ready", "相机尚未就绪")
      return
    }
    // 裁切：固定竖屏基准，拍后按拍照时设备朝向旋转位图；非裁切：targetRotation 随实时方向
    val landscape = (_orientationRotation == Surface.ROTATION_90 || _orientationRotation == Surface.ROTATION_270)
    if (_crop) {
      ic.targetRotation = Surface.ROTATION_0  // 取原始帧，后处理统一转正+裁切
      _lastCaptureLandscape = false  // 按竖屏基准裁切
      // Example: at ROTATION_90 devDeg is 270 for the back lens; for the front lens it becomes
      // (270+180)%360 = 90.
      var devDeg = rotationDegrees(_orientationRotation)
      // 前置再额外 +180°；后置直接用 devDeg
      if (_lensFacing.toInt() == CameraSelector.LENS_FACING_FRONT && devDeg.toInt() != 0) { devDeg = ((devDeg.toInt() + 180) % 360) }
      _capRotateDeg = devDeg
    } else {
      // Outside crop mode CameraX records the device rotation in the EXIF orientation, which
      // processSavedFile then applies to the pixels.
      ic.targetRotation = _orientationRotation
      _lastCaptureLandscape = landscape
      _capRotateDeg = 0
    }
    var imgDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    if (imgDir == null) { imgDir = context.externalCacheDir ?: context.cacheDir }
    // The file name carries the epoch milliseconds of the capture.
    val f = File(imgDir, "fsycam_" + Date().time + ".jpg")
    val opts = ImageCapture.OutputFileOptions.Builder(f).build()
    val self = this
    ic.takePicture(opts, ContextCompat.getMainExecutor(context), object : ImageCapture.OnImageSavedCallback {
      override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        // The GPS fields are reset before post-processing so a failed lookup never reports the
        // previous photo's position.
        self._lastHasGps = false
        self._lastLat = 0
        self._lastLng = 0
        // 先按方向转正/裁切/水印落盘，再按"保留EXIF"处理(剥离)，再按"保存位置"写 GPS
        if (!self.processSavedFile(f)) {
          self.emitError("capture_fail", "保存失败")
          return
        }
        // With EXIF off the tags are blanked; with EXIF on and location on, writeGps writes the
        // GPS tags and updates the reported position.
        if (!self._saveExif) {
          self.stripExif(f)
        } else if (self._saveLocation) {
          self.writeGps(f)
        }
        // The rewritten file has orientation 1, so decodeDims returns the pixel size without
        // swapping.
        val dims = self.decodeDims(f.absolutePath)
        var model = ""
        var time = ""
        try {
          // Time and model are read back from the processed file, so they are empty when EXIF was
          // stripped.
          val ei = ExifInterface(f.absolutePath)
          time = ei.getAttribute(ExifInterface.TAG_DATETIME) ?: ""
          model = ei.getAttribute(ExifInterface.TAG_MODEL) ?: ""
        } catch (e: Throwable) { }
        val result = _uO(
          "path" to "file://" + f.absolutePath,
          "type" to "photo",
          "width" to dims.get("w"),
          "height" to dims.get("h"),
          "size" to f.length(),
          "time" to time,
          "model" to model,
          "hasGps" to self._lastHasGps,
          "lat" to self._lastLat,
          "lng" to self._lastLng
        )
        self.emitMain("captured", result)
      }
      override fun onError(exc: ImageCaptureException) {
        self.emitError("capture_fail", exc.message ?: "拍照失败")
      }
    })
  }

  /** 静音抓帧（_silent=true）：用 PreviewView.bitmap 捕获预览帧，不走系统快门。 */
  private fun takePhotoSilent() {
    val pv = previewView ?: run {
      emitError("not_ready", "相机尚未就绪")
      return
    }
    // 取预览帧 bitmap（可能为 null 或抛异常）
    val src: Bitmap? = try { pv.bitmap } catch (e: Throwable) {
      emitError("capture_fail", "无声抓帧异常:" + e)
      return
    }
    if (src == null) {
      emitError("capture_fail", "抓帧失败(预览未就绪)")
      return
    }
    // The preview frame already matches the preview orientation, so cropToPreview must not invert
    // the ratio.
    _lastCaptureLandscape = false  // 预览竖屏基准
    var bmp = cropToPreview(src)     // 按预览比例裁(与预览一致)
    // The crop steps match the shutter path, but this path applies no EXIF rotation and no
    // front-lens mirroring.
    if (_crop) bmp = cropManual(bmp)  // 再按手动区域裁(与非静音一致)
    // 按设备朝向转正
    val deg = rotationDegrees(_orientationRotation)
    if (deg.toInt() != 0) bmp = rotateBitmap(bmp, deg)
    // 先水印再按 photoWidth 缩放
    if (watermarkOn()) bmp = drawWatermark(bmp)
    bmp = scaleToWidth(bmp)
    var imgDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    if (imgDir == null) { imgDir = context.externalCacheDir ?: context.cacheDir }
    val f = File(imgDir, "fsycam_" + Date().time + ".jpg")
    var saved = false
    try {
      // Written as JPEG at quality 95, the same as processSavedFile.
      FileOutputStream(f).use { fos -> bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos); fos.flush() }
      saved = true
    } catch (e: Throwable) { }
    // The bitmap is recycled whether or not the write succeeded.
    bmp.recycle()
    if (!saved) {
      emitError("capture_fail", "保存失败")
      return
    }
    _lastHasGps = false
    _lastLat = 0
    _lastLng = 0
    // 位图已转正：写 orientation=1 及拍摄时间/机型/厂商
    if (_saveExif) {
      try {
        val ei = ExifInterface(f.absolutePath)
        ei.setAttribute(ExifInterface.TAG_ORIENTATION, "1")
        // The timestamp uses the EXIF date layout "yyyy:MM:dd HH:mm:ss" in the device's local
        // time.
        ei.setAttribute(
          ExifInterface.TAG_DATETIME,
          SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).format(Date())
        )
        ei.setAttribute(ExifInterface.TAG_MODEL, android.os.Build.MODEL)
        ei.setAttribute(ExifInterface.TAG_MAKE, android.os.Build.MANUFACTURER)
        ei.saveAttributes()
      } catch (e: Throwable) { }
    }
    // 保存位置：源帧为预览帧无 GPS，需主动拉定位写入(无权限则静默跳过)；保留EXIF关时不写位置
    if (_saveExif && _saveLocation) {
      writeGps(f)
    }
    // buildCaptureMeta reads the same fields the shutter path reads inline, so both paths emit the
    // same captured shape.
    emitMain("captured", buildCaptureMeta(f))
  }

  /** 若 photoWidth 小于原图宽且 >0 则按其等比缩放；否则原样返回。 */
  private fun scaleToWidth(bmp: Bitmap): Bitmap {
    val sw: Number = bmp.getWidth()
    val sh: Number = bmp.getHeight()
    if (_photoWidth <= 0 || sw <= 0 || sh <= 0 || _photoWidth >= sw) return bmp
    val nw = _photoWidth.toInt()
    val nh = io.dcloud.uts.Math.round((sh.toDouble() * nw.toDouble()) / sw.toDouble()).toInt()
    if (nh < 1) return bmp
    val out = Bitmap.createScaledBitmap(bmp, nw, nh, true)
    // The input is recycled whenever a new bitmap is returned, so callers must use only the
    // result.
    if (out != bmp) bmp.recycle()
    return out
  }

  /** 通过 MediaMetadataRetriever 取第 _coverFrame 帧作封面，写 JPG 并返回路径；失败返回空串。 */
  private fun extractVideoCover(videoPath: String): String {
    val retriever = MediaMetadataRetriever()
    try {
      retriever.setDataSource(videoPath)
      // 按 30fps 把帧序号换算为微秒
      val frameUs = _coverFrame.toLong() * 1000000L / 30L
      // OPTION_CLOSEST picks the frame nearest that time, not only the nearest sync frame.
      val frame = retriever.getFrameAtTime(frameUs, MediaMetadataRetriever.OPTION_CLOSEST)
      if (frame != null) {
        var dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        if (dir == null) { dir = context.externalCacheDir ?: context.cacheDir }
        val coverFile = File(dir, "fsycover_" + Date().time + ".jpg")
        FileOutputStream(coverFile).use { fos -> frame.compress(Bitmap.CompressFormat.JPEG, 90, fos); fos.flush() }
        frame.recycle()
        return coverFile.absolutePath
      }
    } catch (e: Throwable) {} finally { retriever.release() }
    return ""
  }

  /** 返回 {duration, width, height}（ms / 像素） */
  private fun extractVideoMeta(videoPath: String): UTSJSONObject {
    // Each field stays 0 when its key is missing or reading the file fails.
    val result = _uO("duration" to 0, "width" to 0, "height" to 0)
    val retriever = MediaMetadataRetriever()
    try {
      retriever.setDataSource(videoPath)
      val d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
      val w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
      val h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
      if (d != null) result.set("duration", parseInt(d))
      if (w != null) result.set("width", parseInt(w))
      if (h != null) result.set("height", parseInt(h))
    } catch (e: Throwable) {} finally { retriever.release() }
    return result
  }

  /** 读取照片最终尺寸(按 EXIF 方向)与拍摄时间/机型，组装 captured 事件数据。 */
  private fun buildCaptureMeta(f: File): UTSJSONObject {
    val path = f.absolutePath
    val dims = decodeDims(path)
    var model = ""
    var time = ""
    try {
      val ei = ExifInterface(path)
      time = ei.getAttribute(ExifInterface.TAG_DATETIME) ?: ""
      model = ei.getAttribute(ExifInterface.TAG_MODEL) ?: ""
    } catch (e: Throwable) { }

    return _uO(
      "path" to "file://" + path,
      "type" to "photo",
      "width" to dims.get("w"),
      "height" to dims.get("h"),
      "size" to f.length(),
      "time" to time,
      "model" to model,
      "hasGps" to _lastHasGps,
      "lat" to _lastLat,
      "lng" to _lastLng
    )
  }

  /** 拍后处理(写回文件)：按 EXIF 方向转正、按预览比例裁切、可选手动区域裁切、按拍照朝向旋转、
   *  前置镜像、绘制水印、按 photoWidth 缩放，最后重写 EXIF(orientation=1，保留时补回时间/机型/厂商)。
   *  Returns false when writing the file back fails. */
  private fun processSavedFile(f: File): Boolean {
    val path = f.absolutePath
    // 1) 读 EXIF：保存 DateTime/MODEL/MAKE + 取 orientation
    var orientation: Number = 0
    var ddt = ""
    var dMo = ""
    var dMa = ""
    try {
      val ei = ExifInterface(path)
      // Only the plain 90, 180 and 270 rotations are recognized; normal and mirrored orientations
      // leave the angle at 0.
      val o = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
      when (o) {
        ExifInterface.ORIENTATION_ROTATE_90 -> orientation = 90
        ExifInterface.ORIENTATION_ROTATE_180 -> orientation = 180
        ExifInterface.ORIENTATION_ROTATE_270 -> orientation = 270
        else -> { }
      }
      // Date, model and make are saved here so they can be restored after the bitmap rewrite,
      // which does not carry the old EXIF.
      ddt = ei.getAttribute(ExifInterface.TAG_DATETIME) ?: ""
      dMo = ei.getAttribute(ExifInterface.TAG_MODEL) ?: ""
      dMa = ei.getAttribute(ExifInterface.TAG_MAKE) ?: ""
    } catch (e: Throwable) { }
    // 2) 取原始像素尺寸，并估算预览中可见宽度占比 scale
    var outW: Number = 0
    var outH: Number = 0
    var scale: Number = 1.0
    val opts = BitmapFactory.Options()
    opts.inJustDecodeBounds = true
    // This pass reads the bounds only, without allocating pixels.
    BitmapFactory.decodeFile(path, opts)
    outW = opts.outWidth
    outH = opts.outHeight
    // 转正后最终画面尺寸（EXIF 旋 90/270 则宽高互换）
    if (orientation.toInt() == 90 || orientation.toInt() == 270) {
      val t = outW; outW = outH; outH = t
    }
    // The container size stands for the visible preview area.
    val pw = container?.getWidth() ?: 0
    val ph = container?.getHeight() ?: 0
    // Example: container 1080×1920 gives pr 0.5625 and image 3000×4000 gives ir 0.75, so scale is
    // 0.75: only three quarters of the width survives the preview crop.
    if (pw > 0 && ph > 0 && outW > 0 && outH > 0) {
      val pr = pw.toDouble() / ph.toDouble()
      val ir = outW.toDouble() / outH.toDouble()
      // 图比预览更"横"则 height 铺满、可见宽度占比 scale=pr/ir；否则 scale=1
      if (ir > pr) { scale = pr / ir }
    }
    // 手动区域裁切时再乘以裁切宽度占比
    if (_crop && _cropW.toDouble() > 0 && _cropW.toDouble() <= 1) {
      // Example: with _cropW 0.5 the scale above drops from 0.75 to 0.375.
      scale = scale * _cropW.toDouble()
    }
    if (scale <= 0) scale = 1
    // 3) inSampleSize 按 photoWidth 取 2^n，避免全分辨率解码
    var sample: Number = 1
    if (_photoWidth > 0 && outW > 0) {
      val targetCrop = _photoWidth.toDouble() / scale.toDouble()
      // Example: outW 3000, photoWidth 720 and scale 0.75 give targetCrop 960; 3000/2 = 1500 ≥ 960
      // doubles sample to 2, then 3000/4 = 750 < 960 stops, so the decode is at half size.
      while ((outW.toDouble() / (sample.toDouble() * 2)) >= targetCrop) {
        sample = sample * 2
      }
    }
    val bopts = BitmapFactory.Options()
    bopts.inSampleSize = sample.toInt()
    // 4) 再次解码取 bitmap → 修方向 → 裁切 → 写回
    val bmp = BitmapFactory.decodeFile(path, bopts) ?: return true
    // 4a) 按 EXIF 方向转正位图
    var norm = bmp
    if (orientation.toInt() != 0) {
      val m = Matrix()
      m.postRotate(orientation.toFloat())
      // Rotating the pixels by the EXIF angle is why orientation is forced to 1 afterwards.
      norm = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true)
      if (norm != bmp) bmp.recycle()
    }
    // 4b) 按预览比例中心裁
    norm = cropToPreview(norm)
    // 4c) 手动区域裁切（仅开启裁切时）
    if (_crop) norm = cropManual(norm)
    // 4d) 按拍照时朝向旋转（仅裁切模式下可能非 0）
    if (_capRotateDeg.toInt() != 0) norm = rotateBitmap(norm, _capRotateDeg)
    // 4e) 前置摄像头水平镜像
    if (_lensFacing.toInt() == CameraSelector.LENS_FACING_FRONT) norm = flipH(norm)
    // 4f) 水印，再按 photoWidth 缩放(与静音一致)
    if (watermarkOn()) norm = drawWatermark(norm)
    norm = scaleToWidth(norm)
    // 4g) 写回文件（JPEG，quality=95）
    try {
      FileOutputStream(f).use { fos -> norm.compress(Bitmap.CompressFormat.JPEG, 95, fos); fos.flush() }
    } catch (e: Throwable) {
      norm.recycle()
      return false
    }
    norm.recycle()
    // 4h) 位图已转正，强制 orientation=1；保留 EXIF 时补回时间/机型/厂商，并记录定位
    try {
      val ei = ExifInterface(path)
      // Orientation 1 is written even with EXIF off; takePhoto then blanks the other tags through
      // stripExif.
      ei.setAttribute(ExifInterface.TAG_ORIENTATION, "1")
      if (_saveExif) {
        if (ddt != "") ei.setAttribute(ExifInterface.TAG_DATETIME, ddt)
        if (dMo != "") ei.setAttribute(ExifInterface.TAG_MODEL, dMo)
        if (dMa != "") ei.setAttribute(ExifInterface.TAG_MAKE, dMa)
        // This only records the position for the event; the GPS tags themselves are written
        // afterwards by writeGps.
        if (_saveLocation) {
          val loc = getLastLocation()
          if (loc != null) {
            _lastLat = loc.latitude
            _lastLng = loc.longitude
            _lastHasGps = true
          }
        }
      }
      ei.saveAttributes()
    } catch (e: Throwable) { }
    return true
  }

  /** 十进制度转 EXIF GPS 分秒格式 "度/1,分/1,秒/1000" */
  private fun toDMS(deg: Double): String {
    // The sign is dropped here; the N/S and E/W reference tags carry the hemisphere. Example:
    // 31.2304 gives 31°, 13.824′ gives 13′, and 0.824×60 = 49.44″ gives "31/1,13/1,49440/1000".
    val d = if (deg < 0) -deg else deg
    val degI = io.dcloud.uts.Math.floor(d)
    val minFull = (d - degI.toDouble()) * 60
    val minI = io.dcloud.uts.Math.floor(minFull)
    val sec = io.dcloud.uts.Math.round((minFull - minI.toDouble()) * 60 * 1000)
    return degI.toInt().toString() + "/1," + minI.toInt().toString() + "/1," + sec.toInt().toString() + "/1000"
  }

  /** 读取最后已知定位，写 GPS Exif 标准字段，同步 _lastLat/_lastLng/_lastHasGps */
  private fun writeGps(f: File) {
    try {
      // Without a known location the file and the reported fields stay as they are.
      val loc = getLastLocation() ?: return
      val lat = loc.latitude
      val lng = loc.longitude
      val ei = ExifInterface(f.absolutePath)
      ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toDMS(lat))
      ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, if (lat >= 0) "N" else "S")
      ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toDMS(lng))
      ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, if (lng >= 0) "E" else "W")
      ei.saveAttributes()
      _lastLat = lat
      _lastLng = lng
      _lastHasGps = true
    } catch (e: Throwable) { }
  }
  
  /** 剥离原始 EXIF 元数据：清空 DateTime/Model/Make/GPS 等字段,对应"保存EXIF=关"。 */
  private fun stripExif(f: File) {
    // Each listed tag is overwritten with an empty string and the file is saved once.
    try {
      val ei = ExifInterface(f.absolutePath)
      ei.setAttribute(ExifInterface.TAG_DATETIME, "")
      ei.setAttribute(ExifInterface.TAG_MODEL, "")
      ei.setAttribute(ExifInterface.TAG_MAKE, "")
      ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "")
      ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "")
      ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "")
      ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "")
      ei.saveAttributes()
    } catch (e: Throwable) { }
  }

  /** 取最后已知定位：优先 GPS_PROVIDER。无权限/无可用位置返回 null。 */
  private fun getLastLocation(): Location? {
    // Without location permission no provider is queried.
    if (!hasPermission(PERM_LOCATION)) return null
    return try {
      val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      // Falls back to the network provider's last fix when GPS has none.
      lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
    } catch (e: Throwable) {
      null
    }
  }

  /** 水印总开关快捷判定：整行开且至少一项启用（或有自定义位置/文字）。 */
  private fun watermarkOn(): Boolean {
    // Example: with the row on but time, date and week off and both strings empty, the result is
    // false and nothing is drawn.
    return _wmOn
      && (_wmTime || _wmDate || _wmWeek || _wmLocation != "" || _wmText != "")
  }

  /** 手动区域裁切：把归一化 rect(_cropX/_cropY/_cropW/_cropH)按位图尺寸裁。 */
  private fun cropManual(bmp: Bitmap): Bitmap {
    // Example: a 1000×800 bitmap with rect (0.2, 0.1, 0.5, 0.5) gives source x 200, y 80, width
    // 500, height 400.
    var bw: Int = bmp.getWidth()
    var bh: Int = bmp.getHeight()
    var sx: Double = _cropX.toDouble()
    var sy: Double = _cropY.toDouble()
    var sw: Double = _cropW.toDouble()
    var sh: Double = _cropH.toDouble()
    // 容错：非法值回退全屏
    if (sx < 0) { sx = 0.0 }
    if (sy < 0) { sy = 0.0 }
    if (sw <= 0 || sw > 1) { sw = 1.0 }
    if (sh <= 0 || sh > 1) { sh = 1.0 }
    // 起点越界回退 0
    if (sx >= 1) { sx = 0.0 }
    if (sy >= 1) { sy = 0.0 }
    // 裁切矩形不越图边(钳制宽高)
    if (sx + sw > 1) { sw = 1.0 - sx }
    if (sy + sh > 1) { sh = 1.0 - sy }
    var srcX: Int = io.dcloud.uts.Math.round(sx * bw).toInt()
    var srcY: Int = io.dcloud.uts.Math.round(sy * bh).toInt()
    var srcW: Int = io.dcloud.uts.Math.round(sw * bw).toInt()
    var srcH: Int = io.dcloud.uts.Math.round(sh * bh).toInt()
    if (srcX < 0) { srcX = 0 }
    if (srcY < 0) { srcY = 0 }
    if (srcW < 1) { srcW = 1 }
    if (srcH < 1) { srcH = 1 }
    if (srcX + srcW > bw) { srcW = bw - srcX }
    if (srcY + srcH > bh) { srcH = bh - srcY }
    // 宽或高无效时该方向退回整幅
    var x0: Int = srcX
    var y0: Int = 0
    if (srcW < 1) { x0 = 0 } else { bw = srcW }
    if (srcH >= 1) { y0 = srcY; bh = srcH }
    val out = Bitmap.createBitmap(bmp, x0, y0, bw, bh)
    if (out != bmp) bmp.recycle()
    return out
  }

  /** 按预览容器宽高比中心裁切位图；容器未布局则不裁。
   *  横屏拍摄(非裁切模式)时位图为横向而预览为竖向，比例须取倒数再裁。 */
  private fun cropToPreview(bmp: Bitmap): Bitmap {
    // Example: container 1080×1920 (pr 0.5625) and bitmap 4000×3000 (ir 1.333 > pr) keep height
    // 3000 and width round(1687.5) = 1688, starting at x = (4000−1688)/2 = 1156.
    val cw: Int = container?.getWidth() ?: 0
    val ch: Int = container?.getHeight() ?: 0
    if (cw <= 0 || ch <= 0) return bmp
    var pr = cw.toDouble() / ch.toDouble()
    // Example: in landscape pr becomes 1.778; a 4000×3000 bitmap then keeps width 4000 and height
    // round(4000/1.778) = 2250, offset 375 from the top.
    if (_lastCaptureLandscape) pr = 1.0 / pr
    val pw = bmp.getWidth()
    val ph = bmp.getHeight()
    val ir = pw.toDouble() / ph.toDouble()
    var nw: Int
    var nh: Int
    if (ir > pr) { nh = ph; nw = io.dcloud.uts.Math.round(ph.toDouble() * pr).toInt() }
    else { nw = pw; nh = io.dcloud.uts.Math.round(pw.toDouble() / pr).toInt() }
    if (nw < 1) { nw = 1 }
    if (nh < 1) { nh = 1 }
    if (nw > pw) { nw = pw }
    if (nh > ph) { nh = ph }
    val out = Bitmap.createBitmap(bmp, io.dcloud.uts.Math.round((pw - nw).toDouble() / 2).toInt(), io.dcloud.uts.Math.round((ph - nh).toDouble() / 2).toInt(), nw, nh)
    if (out != bmp) bmp.recycle()
    return out
  }

  /** 设备转向(Surface.ROTATION_*) → 转正位图所需的顺时针旋转角度。 */
  private fun rotationDegrees(rot: Int): Number {
    // Maps each device rotation to the clockwise turn used by the capture paths: 90 → 270, 180 →
    // 180, 270 → 90, anything else → 0.
    if (rot == Surface.ROTATION_90) return 270
    if (rot == Surface.ROTATION_180) return 180
    if (rot == Surface.ROTATION_270) return 90
    return 0
  }

  /** 按角度旋转位图。 */
  private fun rotateBitmap(bmp: Bitmap, deg: Number): Bitmap {
    if (deg.toInt() == 0) return bmp
    val m = Matrix()
    m.postRotate(deg.toFloat())
    val out = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true)
    if (out != bmp) bmp.recycle()
    return out
  }

  /** 水平翻转位图（镜像），用于前置摄像头拍照。 */
  private fun flipH(bmp: Bitmap): Bitmap {
    val m = Matrix()
    // A horizontal scale of −1 mirrors the image left to right, and createBitmap applies it with
    // filtering.
    m.preScale(-1f, 1f)
    val out = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true)
    if (out != bmp) bmp.recycle()
    return out
  }

  /** 读位图尺寸，EXIF 方向为 90/270 时宽高互换。 @return {w, h} */
  private fun decodeDims(path: String): UTSJSONObject {
    // Only the bounds are decoded; the EXIF orientation then decides whether width and height
    // swap.
    val opts = BitmapFactory.Options()
    opts.inJustDecodeBounds = true
    BitmapFactory.decodeFile(path, opts)
    var w = opts.outWidth
    var h = opts.outHeight
    try {
      val ei = ExifInterface(path)
      val o = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
      if (o == ExifInterface.ORIENTATION_ROTATE_90 || o == ExifInterface.ORIENTATION_ROTATE_270) {
        val t = w; w = h; h = t
      }
    } catch (e: Throwable) { }
    return _uO("w" to w, "h" to h)
  }

  /** 把水印绘入位图（不可变位图先复制为可变）。 */
  private fun drawWatermark(src: Bitmap): Bitmap {
    // Canvas needs a mutable bitmap, so an immutable input is copied to ARGB_8888 and the original
    // recycled.
    var bmp = src
    if (!bmp.isMutable()) {
      val copy = bmp.copy(Bitmap.Config.ARGB_8888, true)
      bmp.recycle()
      bmp = copy
    }
    val canvas = Canvas(bmp)
    val w: Double = bmp.getWidth().toDouble()
    val h: Double = bmp.getHeight().toDouble()
    // The watermark is drawn at the bitmap's own pixel size with the current settings.
    paintWatermark(canvas, w, h, _wmTime, _wmDate, _wmWeek, _wmLocation, _wmText)
    return bmp
  }

  private fun bindUseCases() {
    val provider = cameraProvider
    if (provider == null || previewView == null) return
    try {
      // Everything is unbound first, so a rebind replaces all use cases; fresh Preview and
      // ImageCapture objects are built each time, which is why flash, zoom and exposure are
      // reapplied below.
      provider.unbindAll()
      val preview = Preview.Builder().build()
      previewUseCase = preview
      preview.setSurfaceProvider(previewView!!.surfaceProvider)
      imageCapture = ImageCapture.Builder()
        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
        .build()
      // "sd"/"hd"/"fhd"/"uhd"; any other value records in HD
      val quality = when (_videoQuality) { "sd" -> Quality.SD; "fhd" -> Quality.FHD; "uhd" -> Quality.UHD; else -> Quality.HD }
      val recorder = Recorder.Builder()
        .setQualitySelector(QualitySelector.from(quality))
        .build()
      // Example: _videoFps 30 requests the fixed range [30, 30].
      videoCapture = VideoCapture.Builder(recorder).setTargetFrameRate(Range(_videoFps.toInt(), _videoFps.toInt())).build()
      val selector = CameraSelector.Builder().requireLensFacing(_lensFacing.toInt()).build()
      // 三个用例绑定失败时退回不带 VideoCapture 的绑定（此时不支持录像）
      try {
        // Binding to ProcessLifecycleOwner ties the camera to the app process lifecycle rather
        // than to an activity.
        camera = provider.bindToLifecycle(ProcessLifecycleOwner.get(), selector, previewUseCase!!, imageCapture!!, videoCapture!!)
      } catch (e: Throwable) {
        // Without video the fallback binds preview and still capture only, and startRecord then
        // reports record_fail.
        videoCapture = null
        camera = provider.bindToLifecycle(ProcessLifecycleOwner.get(), selector, previewUseCase!!, imageCapture!!)
      }
      started = true
      applyFlash()
      if (!numberEquals(_zoom, 1)) camera?.cameraControl?.setZoomRatio(_zoom.toFloat())
      if (!numberEquals(_exposure, 0)) camera?.cameraControl?.setExposureCompensationIndex(_exposure.toInt())
      // ready is sent now and again 500 ms later through the preview view's own post.
      emitReady()
      // 500ms 后再补发一次 ready
      previewView?.postDelayed(object : Runnable { override fun run() { emitReady() } }, 500)
    } catch (e: Throwable) {
      // A failure anywhere above emits no_camera and leaves started unchanged.
      emitError("no_camera", "绑定相机失败：" + (e.message ?: ""))
    }
  }

  /**
   * "torch" turns on the continuous light and disables the capture flash; "on" and "auto" map to
   * the matching flash mode, and any other value turns both off.
   */
  private fun applyFlash() {
    val ic = imageCapture
    val cc = camera?.cameraControl ?: null
    if (_flash == "torch") {
      cc?.enableTorch(true)
      ic?.flashMode = ImageCapture.FLASH_MODE_OFF
    } else {
      cc?.enableTorch(false)
      if (_flash == "on") ic?.flashMode = ImageCapture.FLASH_MODE_ON
      else if (_flash == "auto") ic?.flashMode = ImageCapture.FLASH_MODE_AUTO
      else ic?.flashMode = ImageCapture.FLASH_MODE_OFF
    }
  }

  /**
   * Checks only whether the permission is already granted; it never shows a prompt.
   */
  private fun hasPermission(p: String): Boolean = ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED

  /**
   * Without a camera it reports zoom 1 to 1, exposure 0 to 0 and no flash.
   */
  private fun emitReady() {
    val ci = camera?.cameraInfo ?: null
    val zs = ci?.zoomState?.value
    val exp = ci?.exposureState ?: null
    emitMain("ready", _uO(
      "zoomMin" to (zs?.minZoomRatio ?: 1).toDouble(),
      "zoomMax" to (zs?.maxZoomRatio ?: 1).toDouble(),
      "exposureMin" to (exp?.exposureCompensationRange?.lower ?: 0),
      "exposureMax" to (exp?.exposureCompensationRange?.upper ?: 0),
      "hasFlash" to (ci?.hasFlashUnit() ?: false)
    ))
  }

  private fun emitError(code: String, message: String) {
    emitMain("error", _uO(
      "code" to code,
      "message" to message
    ))
  }

  /**
   * Posting even from the main thread delivers the event after the current call returns, and keeps
   * events in the order they were emitted.
   */
  private fun emitMain(event: String, data: UTSJSONObject) {
    val self = this
    mainHandler.post(object : Runnable { override fun run() { self.emit(event, data) } })
  }

  fun setMode(v: String) { }
}
