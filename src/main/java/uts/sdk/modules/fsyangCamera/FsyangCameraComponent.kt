/*
 * Hosts an Android camera view as a UTS component, backed by a FrameLayout that a CameraEngine
 * draws into. When the view loads, the component creates the engine and pushes every stored prop
 * value into it. After that, prop changes and JS method calls are forwarded to the same engine.
 * Each Weex prop setter first stores its value in a field and then dispatches it to the watchers
 * registered in `$init`, and those watchers call the engine. Engine events come back through
 * `$emit` as JSON strings.
 */
package uts.sdk.modules.fsyangCamera

import android.widget.FrameLayout
import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.numberEquals

/**
 * UTS 相机组件
 */
open class FsyangCameraComponent: UTSComponent<FrameLayout> {
	constructor(instance: UniSDKInstance, parent: AbsVContainer<*>, componentData: AbsComponentData<*>): super(instance, parent, componentData){
	}
	// ----------- props -----------
	open var mode: String = "photo"
	open var position: String = "back"
	open var flash: String = "off"
	open var photoWidth: Number = 1080
	open var zoom: Number = 1
	open var exposure: Number = 0
	open var grid: Boolean = false
	open var crop: String = ""
	open var cropBox: Boolean = true
	open var saveExif: Boolean = true
	open var saveLocation: Boolean = false
	open var mute: Boolean = false
	open var silentCapture: Boolean = false
	open var coverFrame: Number = 10
	open var videoQuality: String = "fhd"
	open var videoFps: Number = 30
	open var watermark: String = ""
	open var enableZoomGesture: Boolean = true
	open var enableTapFocus: Boolean = true

	/**
	 * Null before NVLoaded and after NVUnloaded. Every use goes through `?.`, so JS calls and prop
	 * watchers in those windows are dropped without error.
	 */
	private var engine: CameraEngine? = null

	override fun NVLoad(): FrameLayout {
		// Returns an empty container. The engine attaches its own views to it later, in NVLoaded.
		return FrameLayout(this.`$androidContext`!!)
	}

	override fun NVLoaded() {
		val ctx = this.`$androidContext`!!
		// The engine reports events as a type plus a UTSJSONObject. The detail is stringified
		// here, so page listeners receive JSON text.
		val emitFn: (String, UTSJSONObject) -> Unit = { type, detail ->
			this.`$emit`(type, JSON.stringify(detail))
		}
		val e = CameraEngine(ctx, emitFn)
		// This must be assigned before applyCrop and applyWatermark run, because they reach the
		// engine through this field, not through `e`. Assigning it later would turn both calls
		// into no-ops at load.
		engine = e
		// The engine is attached to the host view before any setter is called.
		e.attach(this.`$el` as FrameLayout)
		e.setMode(mode)
		e.setPosition(position)
		e.setFlash(flash)
		e.setPhotoWidth(photoWidth)
		applyCrop()
		e.setCropBox(cropBox)
		e.setSaveExif(saveExif)
		e.setSaveLocation(saveLocation)
		e.setMute(mute)
		e.setSilentCapture(silentCapture)
		e.setCoverFrame(coverFrame)
		e.setVideoQuality(videoQuality)
		e.setVideoFps(videoFps)
		e.setEnableZoomGesture(enableZoomGesture)
		e.setEnableTapFocus(enableTapFocus)
		applyWatermark()
		e.setGrid(grid)
		// Zoom and exposure are pushed only when they differ from their defaults of 1 and 0. For
		// example, zoom 2.5 leads to setZoom(2.5), while zoom 1 skips the call and leaves the
		// engine's own value.
		if (!numberEquals(zoom, 1)) e.setZoom(zoom)
		if (!numberEquals(exposure, 0)) e.setExposure(exposure)
	}

	override fun NVUnloaded() {
		// Releasing and then nulling the field makes later watcher and JS calls harmless no-ops.
		engine?.release()
		engine = null
	}

	/**
	 * With uiThread = false, the engine calls in these JS methods run on the calling thread rather
	 * than being moved to the UI thread.
	 */
	@JSMethod(uiThread = false)
	open fun refresh() {
		engine?.refresh()
	}

	/**
	 * The crop prop is a JSON string. When it is empty or parses to null, cropping is turned off.
	 * Otherwise cropping is turned on and missing keys default to x 0, y 0, w 1, h 1. For example,
	 * '{"x":0.1,"w":0.5}' gives setCropRect(0.1, 0, 0.5, 1).
	 */
	open fun applyCrop() {
		if (crop == "") {
			engine?.setCrop(false)
			return
		}
		val obj = JSON.parseObject(crop)
		if (obj == null) {
			engine?.setCrop(false)
			return
		}
		engine?.setCrop(true)
		engine?.setCropRect(
			obj.getNumber("x") ?: (0 as Number),
			obj.getNumber("y") ?: (0 as Number),
			obj.getNumber("w") ?: (1 as Number),
			obj.getNumber("h") ?: (1 as Number)
		)
	}

	/**
	 * Disabling is sent in three cases: an empty string, a null parse, or a missing or false "on".
	 * Each time it uses the same arguments (off, time/date/week true, empty strings). For example,
	 * '{"on":true,"week":false,"text":"A"}' gives (true, true, true, false, "", "A").
	 */
	open fun applyWatermark() {
		if (watermark == "") {
			engine?.setWatermarkConfig(false, true, true, true, "", "")
			return
		}
		val o = JSON.parseObject(watermark)
		if (o == null) {
			engine?.setWatermarkConfig(false, true, true, true, "", "")
			return
		}
		val on = o.getBoolean("on") ?: false
		if (!on) {
			engine?.setWatermarkConfig(false, true, true, true, "", "")
			return
		}
		val time = o.getBoolean("time") ?: true
		val date = o.getBoolean("date") ?: true
		val week = o.getBoolean("week") ?: true
		val location = o.getString("location") ?: ""
		val text = o.getString("text") ?: ""
		engine?.setWatermarkConfig(true, time, date, week, location, text)
	}

	@JSMethod(uiThread = false)
	open fun setWatermarkConfig(on: Boolean, time: Boolean, date: Boolean, week: Boolean, location: String, text: String) {
		engine?.setWatermarkConfig(on, time, date, week, location, text)
	}

	@JSMethod(uiThread = false)
	open fun takePhoto() {
		engine?.takePhoto()
	}

	@JSMethod(uiThread = false)
	open fun startRecord() {
		engine?.startRecord()
	}

	@JSMethod(uiThread = false)
	open fun stopRecord() {
		engine?.stopRecord()
	}

	@JSMethod(uiThread = false)
	open fun switchCamera() {
		engine?.switchCamera()
	}

	@JSMethod(uiThread = false)
	open fun zoomTo(ratio: Number) {
		engine?.setZoom(ratio)
	}

	@JSMethod(uiThread = false)
	open fun exposureTo(ev: Number) {
		engine?.setExposure(ev)
	}

	@JSMethod(uiThread = false)
	open fun flashTo(m: String) {
		engine?.setFlash(m)
	}

	/** 触发对焦到指定点 */
	@JSMethod(uiThread = false)
	open fun focusAt(x: Number, y: Number) {
		engine?.focusAt(x, y)
	}

	@JSMethod(uiThread = false)
	open fun requestPermission(perms: String) {
		engine?.requestPermissions(perms)
	}

	@JSMethod(uiThread = false)
	open fun startCamera() {
		engine?.startCamera()
	}

	@JSMethod(uiThread = false)
	open fun stopCamera() {
		engine?.stopCamera()
	}

	/**
	 * Each watcher forwards the new value to the engine. The crop and watermark watchers ignore
	 * their argument and re-parse the field, which the Weex setter has already updated.
	 */
	override fun `$init`() {
		// 在 init 阶段绑定 prop 变化监听
		this.`$watch`<String>("position", fun(value: String) {
			engine?.setPosition(value)
		})
		this.`$watch`<String>("flash", fun(value: String) {
			engine?.setFlash(value)
		})
		this.`$watch`<String>("mode", fun(value: String) {
			engine?.setMode(value)
		})
		this.`$watch`<Number>("photoWidth", fun(value: Number) {
			engine?.setPhotoWidth(value)
		})
		this.`$watch`<Number>("zoom", fun(value: Number) {
			engine?.setZoom(value)
		})
		this.`$watch`<Number>("exposure", fun(value: Number) {
			engine?.setExposure(value)
		})
		this.`$watch`<Boolean>("grid", fun(value: Boolean) {
			engine?.setGrid(value)
		})
		this.`$watch`<String>("crop", fun(_value: String) {
			applyCrop()
		})
		this.`$watch`<Boolean>("cropBox", fun(value: Boolean) {
			engine?.setCropBox(value)
		})
		this.`$watch`<Boolean>("saveExif", fun(value: Boolean) {
			engine?.setSaveExif(value)
		})
		this.`$watch`<Boolean>("saveLocation", fun(value: Boolean) {
			engine?.setSaveLocation(value)
		})
		this.`$watch`<Boolean>("mute", fun(value: Boolean) {
			engine?.setMute(value)
		})
		this.`$watch`<Boolean>("silentCapture", fun(value: Boolean) {
			engine?.setSilentCapture(value)
		})
		this.`$watch`<Number>("coverFrame", fun(value: Number) {
			engine?.setCoverFrame(value)
		})
		this.`$watch`<String>("videoQuality", fun(value: String) {
			engine?.setVideoQuality(value)
		})
		this.`$watch`<Number>("videoFps", fun(value: Number) {
			engine?.setVideoFps(value)
		})
		this.`$watch`<Boolean>("enableZoomGesture", fun(value: Boolean) {
			engine?.setEnableZoomGesture(value)
		})
		this.`$watch`<Boolean>("enableTapFocus", fun(value: Boolean) {
			engine?.setEnableTapFocus(value)
		})
		this.`$watch`<String>("watermark", fun(_value: String) {
			applyWatermark()
		})
	}

	// ----------- Weex props -----------
	@WXComponentProp(name = "mode")
	open fun componentSetMode(value: String) {
		// The field is written before dispatching. This keeps NVLoaded and the re-parsing watchers
		// in step with the latest value.
		mode = value
		this.`$componentWatchDispatch`("mode", value)
	}

	@WXComponentProp(name = "position")
	open fun componentSetPosition(value: String) {
		position = value
		this.`$componentWatchDispatch`("position", value)
	}

	@WXComponentProp(name = "flash")
	open fun componentSetFlash(value: String) {
		flash = value
		this.`$componentWatchDispatch`("flash", value)
	}

	@WXComponentProp(name = "photoWidth")
	open fun componentSetPhotoWidth(value: Number) {
		photoWidth = value
		this.`$componentWatchDispatch`("photoWidth", value)
	}

	@WXComponentProp(name = "zoom")
	open fun componentSetZoom(value: Number) {
		zoom = value
		this.`$componentWatchDispatch`("zoom", value)
	}

	@WXComponentProp(name = "exposure")
	open fun componentSetExposure(value: Number) {
		exposure = value
		this.`$componentWatchDispatch`("exposure", value)
	}

	@WXComponentProp(name = "grid")
	open fun componentSetGrid(value: Boolean) {
		grid = value
		this.`$componentWatchDispatch`("grid", value)
	}

	@WXComponentProp(name = "crop")
	open fun componentSetCrop(value: String) {
		// This ordering matters most here and for watermark, because applyCrop reads `crop`
		// instead of the dispatched value.
		crop = value
		this.`$componentWatchDispatch`("crop", value)
	}

	@WXComponentProp(name = "cropBox")
	open fun componentSetCropBox(value: Boolean) {
		cropBox = value
		this.`$componentWatchDispatch`("cropBox", value)
	}

	@WXComponentProp(name = "saveExif")
	open fun componentSetSaveExif(value: Boolean) {
		saveExif = value
		this.`$componentWatchDispatch`("saveExif", value)
	}

	@WXComponentProp(name = "saveLocation")
	open fun componentSetSaveLocation(value: Boolean) {
		saveLocation = value
		this.`$componentWatchDispatch`("saveLocation", value)
	}

	@WXComponentProp(name = "mute")
	open fun componentSetMute(value: Boolean) {
		mute = value
		this.`$componentWatchDispatch`("mute", value)
	}

	@WXComponentProp(name = "silentCapture")
	open fun componentSetSilentCapture(value: Boolean) {
		silentCapture = value
		this.`$componentWatchDispatch`("silentCapture", value)
	}

	@WXComponentProp(name = "coverFrame")
	open fun componentSetCoverFrame(value: Number) {
		coverFrame = value
		this.`$componentWatchDispatch`("coverFrame", value)
	}

	@WXComponentProp(name = "videoQuality")
	open fun componentSetVideoQuality(value: String) {
		videoQuality = value
		this.`$componentWatchDispatch`("videoQuality", value)
	}

	@WXComponentProp(name = "videoFps")
	open fun componentSetVideoFps(value: Number) {
		videoFps = value
		this.`$componentWatchDispatch`("videoFps", value)
	}

	@WXComponentProp(name = "watermark")
	open fun componentSetWatermark(value: String) {
		watermark = value
		this.`$componentWatchDispatch`("watermark", value)
	}

	@WXComponentProp(name = "enableZoomGesture")
	open fun componentSetEnableZoomGesture(value: Boolean) {
		enableZoomGesture = value
		this.`$componentWatchDispatch`("enableZoomGesture", value)
	}

	@WXComponentProp(name = "enableTapFocus")
	open fun componentSetEnableTapFocus(value: Boolean) {
		enableTapFocus = value
		this.`$componentWatchDispatch`("enableTapFocus", value)
	}
}
