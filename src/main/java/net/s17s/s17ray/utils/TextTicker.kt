/*
 * Drives one self-posting Runnable on the main Handler. start resets the index and runs it at
 * once. Each run shows the next non-null item and posts itself again after the interval, and the
 * click listener reads the item last shown.
 */
package net.s17s.s17ray.utils

import android.os.Handler
import android.os.Looper
import net.s17s.s17ray.data.NewsItem
import net.s17s.s17ray.view.component.RKVerticalScrollTextView

/**
 * Rotates the titles of [items] through the scroll text view, one every interval (in key order,
 * then from the first again); a click reports the id of the title shown.
 */
class TextTicker(private val view: RKVerticalScrollTextView, private val items: LinkedHashMap<Int, NewsItem?>) {

    private val handler = Handler(Looper.getMainLooper())
    private var interval = 3000L
    private var index = -1
    private var shown: NewsItem? = null

    private val tick = object : Runnable {
        override fun run() {
            // The first run (index -1) always shows a title; later runs stop the chain, without
            // posting again, once the view is detached.
            if (!view.isAttachedToWindow && index >= 0) return
            val list = items.values.filterNotNull()
            if (list.isNotEmpty()) {
                // The list is rebuilt each tick, so null entries are skipped and changes to items
                // show on the next tick; with 3 titles the index goes 0, 1, 2, 0.
                index = (index + 1) % list.size
                shown = list[index]
                view.setText(list[index].title)
            }
            // One title is shown once with no rotation, and an empty map shows nothing and does
            // not post again.
            if (list.size > 1) handler.postDelayed(this, interval)
        }
    }

    fun setInterval(ms: Int) {
        interval = ms.toLong()
    }

    fun setTextColor(color: Int) {
        view.textColor = color
    }

    fun setTextSize(size: Float) {
        view.textSize = size
    }

    fun start() {
        // Removing the pending tick first means that calling start twice does not run two chains
        // at once.
        handler.removeCallbacks(tick)
        index = -1
        tick.run()
    }

    fun setOnItemClickListener(listener: (newsId: Int) -> Unit) {
        view.setOnClickListener { shown?.let { listener(it.id) } }
    }
}
