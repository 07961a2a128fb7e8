/*
 * Cover extraction options: frame time in seconds and JPEG quality, both optional.
 */
package uts.sdk.modules.labUtsVideoCover

import io.dcloud.uts.UTSObject

open class GetCoverOptions(
  var time: Number? = null,
  var quality: Number? = null,
) : UTSObject() {
}
