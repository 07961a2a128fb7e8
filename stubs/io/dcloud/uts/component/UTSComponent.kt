// Stand-in for the uni-app runtime's component base (io.dcloud.uts.component): the members the
// camera component uses. uni-app (here: whoever hosts it) runs its lifecycle: construct, NVLoad()
// for the host view, $el set, NVLoaded(), $init(); NVUnloaded() on removal. $emit hands
// (event, detail) to the instance's event handler.
package io.dcloud.uts.component

import android.content.Context
import android.view.View
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

abstract class UTSComponent<T : View>(
    val instance: UniSDKInstance?,
    val parent: AbsVContainer<*>?,
    val componentData: AbsComponentData<*>?
) {
    private val watchers = HashMap<String, MutableList<(Any?) -> Unit>>()

    val `$androidContext`: Context? get() = instance?.context

    var `$el`: T? = null

    abstract fun NVLoad(): T

    open fun NVLoaded() {}

    open fun NVUnloaded() {}

    open fun `$init`() {}

    @Suppress("UNCHECKED_CAST")
    fun <V> `$watch`(name: String, callback: (V) -> Unit) {
        watchers.getOrPut(name) { ArrayList() }.add { callback(it as V) }
    }

    /** A prop changed: its watchers run. */
    fun `$componentWatchDispatch`(name: String, value: Any?) {
        watchers[name]?.forEach { it(value) }
    }

    fun `$emit`(event: String, detail: Any?) {
        instance?.eventHandler?.invoke(event, detail)
    }
}
