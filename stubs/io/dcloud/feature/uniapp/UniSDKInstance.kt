// Stand-in for the uni-app runtime: the page instance a component lives in; the host sets the
// handler that receives the components' events.
package io.dcloud.feature.uniapp

import android.content.Context

open class UniSDKInstance(val context: Context) {
    var eventHandler: ((event: String, detail: Any?) -> Unit)? = null
}
