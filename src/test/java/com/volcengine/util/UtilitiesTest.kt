/*
 * Covers small utility and model classes under Robolectric. File reads and writes return null or
 * false instead of throwing, and permission checks follow shadow grants. The pod builders reject
 * missing required fields with exceptions whose messages name the field.
 */
package com.volcengine.util

import android.Manifest
import android.content.pm.PackageManager
import com.volcengine.androidcloud.common.model.BatchPodTarget
import com.volcengine.androidcloud.common.model.PodProxyRequest
import com.volcengine.androidcloud.common.model.SinglePodTarget
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun fileIoWritesAndReadsBackAndFailsSoftly() {
        val file = File(app.filesDir, "dir/a.txt")
        // The parent dir does not exist yet, so a true result means the write created it; the
        // accented character checks that text round-trips through bytes.
        assertTrue(FileIOUtils.writeFileFromString(file, "héllo", false))
        // true appends, so the file ends as héllo!.
        assertTrue(FileIOUtils.writeFileFromString(file, "!", true))
        assertEquals("héllo!", FileIOUtils.readFile2String(file.path))
        assertArrayEquals("héllo!".toByteArray(), FileIOUtils.readFile2Bytes(file))
        // A missing file, a blank path and an empty path all fail softly with null or false.
        assertNull(FileIOUtils.readFile2String(File(app.filesDir, "missing").path))
        assertNull(FileIOUtils.readFile2String(" "))
        assertNull(FileUtils.getFileByPath(""))
        assertFalse(FileUtils.isFileExists(File(app.filesDir, "missing").path))
        // Writing to a directory returns false rather than throwing.
        assertFalse(FileIOUtils.writeFileFromString(app.filesDir, "x", false))
    }

    @Test
    fun permissionAndApplicationAnswer() {
        assertEquals(PackageManager.PERMISSION_DENIED, PermissionUtils.checkPermission(app, Manifest.permission.CAMERA))
        // A shadow grant on the application flips the same check to granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(PackageManager.PERMISSION_GRANTED, PermissionUtils.checkPermission(app, Manifest.permission.CAMERA))
        assertSame(app, ApplicationUtils.getApplication())
    }

    @Test
    fun podModelBuildersRefuseMissingFields() {
        val single = SinglePodTarget.Builder().accountId("a").productId("p").podId("d").ak("k").sk("s").token("t").build()
        assertEquals("d", single.podId)
        assertEquals("podId is null",
            assertThrows(NullPointerException::class.java) { SinglePodTarget.Builder().accountId("a").productId("p").build() }.message)
        val batch = BatchPodTarget.Builder().accountId("a").productId("p").podList(setOf("d")).ak("k").sk("s").token("t").build()
        assertEquals(setOf("d"), batch.podList)
        // An empty batch builder fails first on accountId.
        assertEquals("accountId is null", assertThrows(NullPointerException::class.java) { BatchPodTarget.Builder().build() }.message)
        assertEquals(PodProxyRequest.STATUS_OFF, PodProxyRequest.Builder().target(batch).build().proxyStatus)
        assertThrows(NullPointerException::class.java) { PodProxyRequest.Builder().proxyStatus(PodProxyRequest.STATUS_ON).build() }
        // STATUS_ON without a target fails with NullPointerException, while an unrecognised status
        // value is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { PodProxyRequest.Builder().proxyStatus(2).build() }
    }
}
