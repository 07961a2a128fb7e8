/*
 * Options object carrying a required output path, marked non-null for JSON.
 */
package uts.sdk.modules.gzScreenCaptureKit

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class TakeSnapshotOptions (
  @JsonNotNull
  var outputPath: String,
) : UTSObject() {
}
