/*
 * Turns raw device angles into a step from 0 to 3 and passes it to the constructor's callback on
 * every reported change, even when the step stays the same.
 */
package uts.sdk.modules.fsyangCamera

import android.content.Context
import android.view.OrientationEventListener

// 设备方向角度 -> 0..3 方向档位，触发 UTS 回调
class FsyOrientationListener : OrientationEventListener {
    private val cb: ((Int?) -> Unit)?
    constructor(ctx: Context, cb: (Int?) -> Unit) : super(ctx) {
        this.cb = cb
    }
    override fun onOrientationChanged(orientation: Int) {
        // The listener reports -1 when the angle is unknown, such as with the device lying flat;
        // no callback fires then.
        if (orientation == -1) return
        // Each step spans 90 degrees; for example, 100 degrees gives 3 and 300 gives 1.
        val a: Int?
        if (orientation >= 45 && orientation < 135) { a = 3 }
        else if (orientation >= 135 && orientation < 225) { a = 2 }
        else if (orientation >= 225 && orientation < 315) { a = 1 }
        else { a = 0 }
        if (this.cb != null) {
            this.cb(a)
        }
    }
}
