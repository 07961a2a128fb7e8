package uts.sdk.modules.vPhoneUts

import io.dcloud.uts.UTSJSONObject

/**
 * Same field as VPhoneInitOptions, as the JS object carries it.
 */
open class VPhoneInitOptionsJSONObject : UTSJSONObject() {
	
	// debug标识
	var debug: Boolean? = null;
}
