// Stand-in for the uni-app runtime: a JS function handed to a plug-in. The host implements invoke.
package io.dcloud.uts

abstract class UTSCallback {
    /** Slot where a plug-in caches the Kotlin function it wraps around this callback. */
    var fnJS: Any? = null

    abstract operator fun invoke(vararg args: Any?)
}
