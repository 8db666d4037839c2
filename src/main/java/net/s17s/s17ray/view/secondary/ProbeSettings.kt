/*
 * Implements netdiag's Output, so each progress line goes to Android's info log.
 */
package net.s17s.s17ray.view.secondary

import android.util.Log
import com.qiniu.android.netdiag.Output

/** Where the line check's TCP pings write their progress: the log, tag "LineInspection". */
class ProbeSettings : Output {
    override fun write(line: String) {
        Log.i("LineInspection", line)
    }
}
