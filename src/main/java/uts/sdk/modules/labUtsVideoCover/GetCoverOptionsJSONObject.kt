/*
 * JSON-backed form of the cover options, copied into GetCoverOptions by getCoverByJs.
 */
package uts.sdk.modules.labUtsVideoCover

import io.dcloud.uts.UTSJSONObject

open class GetCoverOptionsJSONObject : UTSJSONObject() {
  var time: Number? = null
  var quality: Number? = null
}
