/*
 * Keeps one loading overlay per host view in a map, and both adding and removing the overlay
 * happen on the main thread. The same file also loads flag drawables and network images on worker
 * threads, and hands the result back on the main thread.
 */
package net.s17s.s17ray.utils

import android.content.Context
import net.s17s.s17ray.RKApplication
import android.graphics.BitmapFactory
import android.graphics.Bitmap
import android.view.View
import java.net.URL
import android.view.ViewGroup

/** Lays an RKLoadingView over a host view group; safe to call from any thread. */
object LoadingHelper {

    private val views = HashMap<View, RKLoadingView>()

    fun showLoading(view: View, text: String = "") {
        ThreadUtils.runOnMain {
            val host = view as? ViewGroup ?: return@runOnMain
            // The overlay is created once per host and kept in the map until hideLoading, so
            // showing again only updates the text.
            val loading = views.getOrPut(view) { RKLoadingView(view.context) }
            // An empty text keeps the overlay's earlier text instead of clearing it.
            if (text.isNotEmpty()) loading.setText(text)
            // An overlay that is already attached is not added a second time.
            if (loading.parent == null) {
                host.addView(loading, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }
    }

    fun hideLoading(view: View) {
        ThreadUtils.runOnMain {
            // Removing the map entry means the next showLoading for this host builds a new
            // overlay.
            val loading = views.remove(view) ?: return@runOnMain
            (loading.parent as? ViewGroup)?.removeView(loading)
        }
    }

    /** True while an overlay covers a view of [context]. */
    fun isShowing(context: Context): Boolean = views.any { (view, overlay) -> view.context === context && overlay.parent != null }

    /** Takes down the overlays shown in [context]'s views; the application context takes down all. */
    fun release(context: Context) {
        ThreadUtils.runOnMain {
            val all = context === context.applicationContext
            // filter makes a new list first, and hideLoading runs at once here because this block
            // is already on the main thread; its map removals therefore do not disturb the loop.
            views.keys.filter { all || it.context === context }.forEach { hideLoading(it) }
        }
    }

    /**
     * The flag of a country (lower-case ISO code): the drawable "flag_<code>", decoded on a worker
     * thread; [onLoaded] gets it, or [onDefault] runs when there is none. Both run on the main thread.
     */
    fun loadCountryFlag(code: String, onDefault: () -> Unit = {}, onLoaded: (Bitmap) -> Unit) {
        val app = RKApplication.instance!!
        ThreadUtils.runInBackground {
            val id = app.resources.getIdentifier("flag_$code", "drawable", app.packageName)
            // getIdentifier gives 0 for a missing drawable, and decodeResource gives null for a
            // drawable it cannot decode; both lead to onDefault. Example: code "us" looks up
            // "flag_us".
            val flag = if (id == 0) null else BitmapFactory.decodeResource(app.resources, id)
            ThreadUtils.runOnMain { if (flag == null) onDefault() else onLoaded(flag) }
        }
    }

    /** The image at [url], fetched on a worker thread; [onLoaded] gets it, or [onFail] runs. Both run on the main thread. */
    fun loadImage(url: String, onFail: () -> Unit, onLoaded: (Bitmap) -> Unit) {
        ThreadUtils.runInBackground {
            val image = try {
                // A bad URL, a network error or data that BitmapFactory cannot decode all give
                // null, and then onFail runs.
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
            ThreadUtils.runOnMain { if (image == null) onFail() else onLoaded(image) }
        }
    }
}
