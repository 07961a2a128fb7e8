/*
 * JSON-backed snapshot options whose output path is lateinit, so reading it before assignment
 * throws.
 */
package uts.sdk.modules.gzScreenCaptureKit

import io.dcloud.uts.UTSJSONObject

open class TakeSnapshotOptionsJSONObject : UTSJSONObject() {
  lateinit var outputPath: String
}
