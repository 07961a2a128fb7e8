/*
 * Result of clearing the cover cache: file count, bytes freed, or an error message.
 */
package uts.sdk.modules.labUtsVideoCover

import io.dcloud.uts.UTSObject

open class ClearCacheResult(
  var count: Number? = null,
  var freedBytes: Number? = null,
  var error: String? = null,
) : UTSObject() {
}
