/*
 * start writes every play parameter as an Intent extra, and onCreate reads each one back under the
 * same key, so a key renamed in only one place breaks silently. A missing string comes back null,
 * a missing switch true and a missing window size 0. onCreate builds the layout, copies the extras
 * into a PhonePlayConfig.CloudConfig along with the render container, and starts VePhoneEngine
 * with a listener that maps each callback to one VPhoneModule notify method.
 */
package dralenex.app_android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.volcengine.cloudphone.apiservice.outinterface.IPlayerListener
import com.volcengine.phone.PhonePlayConfig
import com.volcengine.phone.VePhoneEngine

/**
 * 云手机播放页面
 *
 * Plays the pod given in the Intent into a full-screen container and forwards every player event
 * to VPhoneModule on the main thread. Each floatButtonActions entry (action to label) becomes a
 * button in the top-right corner. Closes when the pod exits.
 */
class VPhoneActivity : Activity() {
    companion object {
        /**
         * floatButtonActions may be null; onCreate then adds no buttons.
         */
        fun start(
            activity: Activity, userId: String, ak: String, sk: String, token: String, productId: String, podId: String,
            enableLocationService: Boolean, enableLightSensor: Boolean,
            remoteWindowWidth: Int, remoteWindowHeight: Int,
            floatButtonActions: java.util.HashMap<String, String>?
        ) {
            val intent = Intent(activity, VPhoneActivity::class.java)
                .putExtra("userId", userId).putExtra("ak", ak).putExtra("sk", sk).putExtra("token", token)
                .putExtra("productId", productId).putExtra("podId", podId)
                .putExtra("enableLocationService", enableLocationService).putExtra("enableLightSensor", enableLightSensor)
                .putExtra("remoteWindowWidth", remoteWindowWidth).putExtra("remoteWindowHeight", remoteWindowHeight)
                .putExtra("floatButtonActions", floatButtonActions)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        val container = FrameLayout(this)
        // The container is added first, so the button column added later draws above the rendered
        // pod.
        root.addView(container)
        val buttons = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val actions = intent.getSerializableExtra("floatButtonActions") as? java.util.HashMap<String, String>
        // Buttons stack in the map's iteration order, which HashMap does not define.
        actions?.forEach { (action, label) ->
            buttons.addView(Button(this).apply {
                text = label
                // Each button reports its own action key together with its label.
                setOnClickListener { VPhoneModule.notifyFloatButtonClick(action, label) }
            })
        }
        // TOP or END gravity pins the wrap-content column to the top-right corner; in a
        // right-to-left layout END is the left side.
        root.addView(buttons, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        setContentView(root)

        val config = PhonePlayConfig.CloudConfig().apply {
            userId = intent.getStringExtra("userId")
            ak = intent.getStringExtra("ak")
            sk = intent.getStringExtra("sk")
            token = intent.getStringExtra("token")
            productId = intent.getStringExtra("productId")
            podId = intent.getStringExtra("podId")
            this.container = container
            // These defaults apply only when the activity is launched without start, since start
            // writes every key.
            enableLocationService = intent.getBooleanExtra("enableLocationService", true)
            enableLightSensor = intent.getBooleanExtra("enableLightSensor", true)
            remoteWindowWidth = intent.getIntExtra("remoteWindowWidth", 0)
            remoteWindowHeight = intent.getIntExtra("remoteWindowHeight", 0)
        }
        // Playback starts every time onCreate runs, including when the activity is recreated.
        VePhoneEngine.getInstance().start(PhonePlayConfig(config), object : IPlayerListener {
            // runOnUiThread runs a callback at once when already on the main thread and posts it
            // otherwise, so every VPhoneModule notify call here happens on the main thread.
            override fun onPlaySuccess(roundId: String, clarityId: Int) = runOnUiThread { VPhoneModule.notifyPlaySuccess(roundId, clarityId) }
            override fun onError(code: Int, msg: String) = runOnUiThread { VPhoneModule.notifyError(code, msg) }
            override fun onWarning(code: Int, msg: String) = runOnUiThread { VPhoneModule.notifyWarning(code, msg) }
            override fun onNetworkChanged(networkType: Int) = runOnUiThread { VPhoneModule.notifyNetworkChanged(networkType) }
            override fun onServiceInit() = runOnUiThread { VPhoneModule.notifyServiceInit() }
            override fun onFirstAudioFrame(uid: String) = runOnUiThread { VPhoneModule.notifyFirstAudioFrame(uid) }
            override fun onFirstRemoteVideoFrame(uid: String) = runOnUiThread { VPhoneModule.notifyFirstRemoteVideoFrame(uid) }
            override fun onStreamStarted() = runOnUiThread { VPhoneModule.notifyStreamStarted() }
            override fun onStreamPaused() = runOnUiThread { VPhoneModule.notifyStreamPaused() }
            override fun onStreamResumed() = runOnUiThread { VPhoneModule.notifyStreamResumed() }
            override fun onNetworkQuality(quality: Int) = runOnUiThread { VPhoneModule.notifyNetworkQuality(quality) }
            override fun onRotation(rotation: Int, mode: Int) = runOnUiThread { VPhoneModule.notifyRotation(rotation, mode) }
            // The exit is reported before finish, so VPhoneModule hears it while the activity is
            // still running.
            override fun onPodExit(code: Int, msg: String) = runOnUiThread {
                VPhoneModule.notifyPodExit(code, msg)
                finish()
            }
        })
    }
}
