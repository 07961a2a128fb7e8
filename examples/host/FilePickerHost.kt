// The example host's file-picker part: opens SelectedDialog the way a caller does, subscribes to
// EventBus, taps what the command line says and prints what it sees.
package host

import android.app.Activity
import android.view.Gravity
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ba.filepicker.R
import com.ba.filepicker.dialog.SelectedDialog
import com.ba.filepicker.model.EssFile
import com.ba.filepicker.model.FileScanFragEvent
import com.ba.filepicker.model.FileSelectChangeEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class FilePickerHost(private val activity: Activity) {
    @Subscribe
    fun onScan(event: FileScanFragEvent) = println("event FileScanFragEvent(${event.selectedFile.absolutePath}, ${event.isAdd})")

    @Subscribe
    fun onChange(event: FileSelectChangeEvent) =
        println("event FileSelectChangeEvent(${event.essFile.absolutePath}, checked=${event.essFile.isChecked})")

    /** filepicker <title> <file>... [tap:<n> | ok | cancel | outside | panel]... */
    fun run(a: List<String>) {
        val isAction = { s: String -> s.startsWith("tap:") || s in listOf("ok", "cancel", "outside", "panel") }
        val dialog = SelectedDialog(activity)
        dialog.setTitle(a[1])
        dialog.setList(a.drop(2).filterNot(isAction).map { EssFile(it) })
        dialog.setOkListener { println("ok listener called") }
        EventBus.getDefault().register(this)
        dialog.showAtLocation(activity.window.decorView, Gravity.BOTTOM, 0, 0)
        settle()
        val view = dialog.contentView
        val list = view.requireViewById<RecyclerView>(R.id.recyclerView)
        val rows = {
            (0 until list.childCount).joinToString(", ") { i ->
                val row = list.getChildAt(i)
                row.requireViewById<TextView>(R.id.fileName).text.toString() + "=" + row.requireViewById<CheckBox>(R.id.checkBox).isChecked
            }
        }
        println("popup showing=${dialog.isShowing}, title=${view.requireViewById<TextView>(R.id.title).text}, rows: ${rows()}")
        for (action in a.drop(2).filter(isAction)) {
            when (action) {
                "ok" -> view.requireViewById<android.view.View>(R.id.okBtn).performClick()
                "cancel" -> view.requireViewById<android.view.View>(R.id.cancelBtn).performClick()
                "outside" -> view.requireViewById<android.view.View>(R.id.rootLayout).performClick()
                "panel" -> view.requireViewById<android.view.View>(R.id.dialogLayout).performClick()
                else -> list.findViewHolderForAdapterPosition(action.substring(4).toInt() - 1)!!.itemView.performClick()
            }
            settle()
            println("after $action: showing=${dialog.isShowing}, rows: ${rows()}")
        }
        EventBus.getDefault().unregister(this)
    }
}
