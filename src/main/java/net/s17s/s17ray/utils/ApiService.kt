package net.s17s.s17ray.utils

import android.app.Activity
import android.view.View

/** HTTP layer under ApiClient. */
object ApiService {

    /** Drops the loading overlay of the requests tied to the view. */
    fun cancelRequests(activity: Activity, view: View) {
        LoadingHelper.hideLoading(view)
    }
}
