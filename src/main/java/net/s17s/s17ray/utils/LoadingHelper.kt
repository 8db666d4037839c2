package net.s17s.s17ray.utils

import android.view.View
import android.view.ViewGroup

/** Lays an RKLoadingView over a host view group; safe to call from any thread. */
object LoadingHelper {

    private val views = HashMap<View, RKLoadingView>()

    fun showLoading(view: View, text: String = "") {
        ThreadUtils.runOnMain {
            val host = view as? ViewGroup ?: return@runOnMain
            val loading = views.getOrPut(view) { RKLoadingView(view.context) }
            if (text.isNotEmpty()) loading.setText(text)
            if (loading.parent == null) {
                host.addView(loading, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }
    }

    fun hideLoading(view: View) {
        ThreadUtils.runOnMain {
            val loading = views.remove(view) ?: return@runOnMain
            (loading.parent as? ViewGroup)?.removeView(loading)
        }
    }

    fun isShowing(view: View): Boolean = views[view]?.parent != null
}
