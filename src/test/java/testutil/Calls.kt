package testutil

import android.os.Looper
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** A JS callback as uni-app hands it in, recording every call's arguments. */
class Calls : UTSCallback() {
    val all = java.util.Collections.synchronizedList(mutableListOf<List<Any?>>())

    override fun invoke(vararg args: Any?) {
        all.add(args.toList())
    }

    /** The first argument of each call. */
    fun firsts(): List<Any?> = all.toList().map { it[0] }
}

/** Runs the main looper until [done], failing after ten seconds. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
