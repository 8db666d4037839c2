package net.s17s.s17ray.core

import android.app.Activity
import android.content.Intent
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.view.component.RKViewPager
import net.s17s.s17ray.view.main.RKStartActivity

/** Opens the app's screens; every member takes the calling activity first. */
object Navigator {

    private fun open(activity: Activity, screen: Class<*>) {
        activity.startActivity(Intent(activity, screen))
    }

    fun openStartPage(activity: Activity) = open(activity, RKStartActivity::class.java)

    fun openLogin(activity: Activity, requestCode: Int = 23002) = open(activity, RKViewPager::class.java)

    fun openMain(activity: Activity) = open(activity, RKViewPager::class.java)

    /** Ends the session and starts over from the start page, which then asks for a login. */
    fun logout(activity: Activity) {
        RKApplication.sessionManager!!.isLoggedIn = false
        activity.startActivity(Intent(activity, RKStartActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    fun openWx(activity: Activity) {
        activity.packageManager.getLaunchIntentForPackage("com.tencent.mm")?.let { activity.startActivity(it) }
    }
}
