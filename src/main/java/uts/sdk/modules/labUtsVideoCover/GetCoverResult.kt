package uts.sdk.modules.labUtsVideoCover

import io.dcloud.uts.UTSObject

/**
 * On success, src is the "file://" path of the cover JPEG. On failure, only error is set.
 */
open class GetCoverResult(
  var src: String? = null,
  var error: String? = null,
) : UTSObject() {
}
