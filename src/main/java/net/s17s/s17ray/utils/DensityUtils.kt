/*
 * Turns dp into pixels and turns seconds, byte counts and money into the texts of the main screen.
 * Every span and size is clamped to 0 first, so a negative input shows as zero.
 */
package net.s17s.s17ray.utils

import android.content.Context
import android.text.format.Formatter
import net.s17s.s17ray.R
import java.util.Locale

object DensityUtils {

    /** Pixels for a size in dp on this screen, rounded. */
    fun dpToPx(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    // ---- the main screen's figures

    /** A span as "2d 3h", "3h 5m" or "5m"; below 0 counts as 0. */
    fun formatShort(seconds: Int): String {
        val s = maxOf(0, seconds)
        // Worked example: 93784 s gives d = 1, h = 7384 / 3600 = 2 and m = 184 / 60 = 3, so "1d
        // 2h"; the minutes are left out once there are days.
        val d = s / 86400
        val h = s % 86400 / 3600
        val m = s % 3600 / 60
        return when {
            d > 0 -> "${d}d ${h}h"
            h > 0 -> "${h}h ${m}m"
            else -> "${m}m"
        }
    }

    /** A span in days, hours and minutes, in words; below 0 counts as 0. */
    fun formatLong(seconds: Int, context: Context): String {
        val s = maxOf(0, seconds)
        // The string resource takes days, hours and minutes in that order, worked out the same way
        // as in formatShort.
        return context.getString(R.string.main_time_long, s / 86400, s % 86400 / 3600, s % 3600 / 60)
    }

    /** Data in bytes as the system shows file sizes ("1.00 GB"); below 0 counts as 0. */
    fun formatFlow(amount: Number, context: Context): String = Formatter.formatFileSize(context, maxOf(0L, amount.toLong()))

    /** A countdown: "HH:mm:ss", with the days before it ("1d 02:03:04") from one day on. */
    fun formatRemaining(seconds: Int): String {
        val s = maxOf(0, seconds)
        // Locale.US keeps the digits ASCII whatever the device language; 3723 s gives "01:02:03".
        val clock = String.format(Locale.US, "%02d:%02d:%02d", s % 86400 / 3600, s % 3600 / 60, s % 60)
        // 90061 s is past one day: 90061 - 86400 = 3661 gives the clock "01:01:01", so the text is
        // "1d 01:01:01".
        return if (s >= 86400) "${s / 86400}d $clock" else clock
    }

    /** A money amount: "¥ 12.30". */
    fun formatAmount(value: Number): String = String.format(Locale.US, "¥ %.2f", value.toDouble())
}
