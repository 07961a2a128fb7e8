// The example host's reporting part: the report server, events sent through MonitorService, and
// the file utilities. The app's database is kept in target/host-data between runs, as a device
// keeps it between app starts (Robolectric's app folders live for one run).
package host

import android.app.Activity
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import com.volcengine.common.SDKContext
import com.volcengine.util.FileIOUtils
import com.volcengine.vegame.common.sdkreporter.persistence.EventDatabaseHelper
import java.io.File
import org.json.JSONObject
import org.robolectric.shadows.ShadowLog
import reportserver.ReportServer

class ReportHost(private val activity: Activity) {
    /** report-server <port> */
    fun server(a: List<String>) {
        ReportServer(a[1].toInt()).start()
        Thread.sleep(Long.MAX_VALUE)
    }

    /** report <port> <event-name> <json> [count] */
    fun report(a: List<String>) {
        System.setProperty("bytedance.http.host.report.example", "ws://127.0.0.1:" + a[1])
        val db = activity.getDatabasePath("cp_cg_event_report.db")
        val kept = File("target/host-data/cp_cg_event_report.db")
        if (kept.exists()) {
            db.parentFile!!.mkdirs()
            kept.copyTo(db, true)
            println("host: the app's database from the last run is back")
        }
        // as the cloud-phone service does when it starts
        SDKContext.init(activity)
        val json = JSONObject(a[3])
        val category = json.keys().asSequence().associateWith { json.get(it) }
        val count = a.getOrElse(4) { "1" }.toInt()
        repeat(count) { SDKContext.getMonitorService().reportCategory(a[2], category) }
        val rows = {
            SQLiteDatabase.openDatabase(db.path, null, SQLiteDatabase.OPEN_READONLY).use {
                DatabaseUtils.queryNumEntries(it, EventDatabaseHelper.tableName(4))
            }
        }
        var printed = 0
        val logs = { ShadowLog.getLogsForTag("SDKReporter").map { it.msg } }
        waitUntil(40000) {
            logs().drop(printed).forEach { println("reporter: $it"); printed++ }
            logs().count { it.startsWith("queued") } >= count &&
                (rows() == 0L && logs().count { it.startsWith("acknowledged") } >= count || logs().any { it.startsWith("no connection") })
        }
        println("host: ${rows()} events left in the app's database")
        kept.parentFile!!.mkdirs()
        db.copyTo(kept, true)
    }

    /** fileio <path> <text> */
    fun fileIo(a: List<String>) {
        println("writeFileFromString: " + FileIOUtils.writeFileFromString(File(a[1]), a[2], false))
        println("readFile2String: " + FileIOUtils.readFile2String(a[1]))
        println("readFile2Bytes: " + FileIOUtils.readFile2Bytes(File(a[1]))?.size + " bytes")
    }
}
