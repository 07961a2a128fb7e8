/*
 * Typed holder for the optional debug flag read by initVPhoneSDK.
 */
package uts.sdk.modules.vPhoneUts

import io.dcloud.uts.UTSObject

open class VPhoneInitOptions (
    /**
     * debug标识
     */
    open var debug: Boolean? = null
): UTSObject()
