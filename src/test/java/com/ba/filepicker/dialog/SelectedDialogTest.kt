/*
 * Drives SelectedDialog under Robolectric. The dialog is shown with two files, and the test
 * subscribes itself to EventBus, logging each FileScanFragEvent and FileSelectChangeEvent as a
 * string. Every tap idles the main looper before the assertions check the rows, the logged events,
 * the ok count and whether the dialog is still showing.
 */
package com.ba.filepicker.dialog

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ba.filepicker.R
import com.ba.filepicker.model.EssFile
import com.ba.filepicker.model.FileScanFragEvent
import com.ba.filepicker.model.FileSelectChangeEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelectedDialogTest {
    /**
     * Ordered log of bus events, compared whole against expected lists.
     */
    private val events = mutableListOf<String>()
    private lateinit var activity: Activity
    private lateinit var dialog: SelectedDialog
    private lateinit var list: RecyclerView
    private var okCalls = 0

    @Subscribe
    fun onScan(event: FileScanFragEvent) {
        events.add("scan ${event.selectedFile.name} ${event.isAdd}")
    }

    @Subscribe
    fun onChange(event: FileSelectChangeEvent) {
        events.add("change ${event.essFile.name} ${event.essFile.isChecked}")
    }

    @Before
    fun open() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        dialog = SelectedDialog(activity)
        dialog.setTitle("Files")
        dialog.setList(listOf(EssFile("/sdcard/a.txt"), EssFile("/sdcard/b.pdf")))
        dialog.setOkListener { okCalls++ }
        // The default EventBus is process-wide, so close must unregister this object or later
        // tests' events would also land in this list.
        EventBus.getDefault().register(this)
        dialog.showAtLocation(activity.window.decorView, Gravity.BOTTOM, 0, 0)
        // Idling runs the pending layout pass, so the RecyclerView has bound view holders for
        // positions 0 and 1 before any lookup.
        shadowOf(Looper.getMainLooper()).idle()
        list = view(R.id.recyclerView)
    }

    @After
    fun close() = EventBus.getDefault().unregister(this)

    private fun <V : View> view(id: Int): V = dialog.contentView.requireViewById(id)

    /**
     * Each click is followed by idling, so work the click posts to the main looper has run before
     * the assertions.
     */
    private fun tap(id: Int) {
        view<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tapRow(position: Int) {
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun checked(position: Int) =
        list.findViewHolderForAdapterPosition(position)!!.itemView.requireViewById<CheckBox>(R.id.checkBox).isChecked

    @Test
    fun showsTitleAndOneRowPerFile() {
        assertTrue(dialog.isShowing)
        assertEquals("Files", view<TextView>(R.id.title).text.toString())
        assertEquals(2, list.childCount)
        assertEquals("b.pdf", list.getChildAt(1).requireViewById<TextView>(R.id.fileName).text.toString())
    }

    @Test
    fun tappingARowTogglesItAndPostsEvents() {
        tapRow(1)
        // A tap on row 1 posts the scan event before the change event, and isAdd and isChecked
        // both carry the row's new state.
        assertEquals(listOf("scan b.pdf true", "change b.pdf true"), events)
        assertTrue(checked(1))
        assertFalse(checked(0))
        events.clear()
        tapRow(1)
        assertEquals(listOf("scan b.pdf false", "change b.pdf false"), events)
        assertFalse(checked(1))
    }

    @Test
    fun okCallsTheListenerAndOnlyCancelOrOutsideDismisses() {
        tap(R.id.okBtn)
        assertEquals(1, okCalls)
        // The ok tap above left the dialog open, and so does a tap on dialogLayout; only
        // rootLayout and cancelBtn dismiss it.
        tap(R.id.dialogLayout)
        assertTrue(dialog.isShowing)
        tap(R.id.rootLayout)
        assertFalse(dialog.isShowing)
        dialog.showAtLocation(activity.window.decorView, Gravity.BOTTOM, 0, 0)
        tap(R.id.cancelBtn)
        assertFalse(dialog.isShowing)
    }
}
