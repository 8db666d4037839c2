/*
 * Onward screens are started before the guide, so the guide opens on top of them. The launcher
 * then finishes, so Back never returns to it.
 */
package net.s17s.s17ray.view.main

import android.content.Intent
import android.os.Bundle
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.data.AppPrefs
import net.s17s.s17ray.view.base.RKActivityBase
import net.s17s.s17ray.view.component.RKViewPager

/** Launcher: a signed-in user goes on to the main screen, anyone else to the login screen; the app's first start shows the guide over it. */
class RKStartActivity : RKActivityBase() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (RKApplication.sessionManager!!.isLoggedIn) Navigator.openMain(this) else Navigator.openLogin(this)
        if (AppPrefs.isGuidePending) {
            // The flag is cleared before the guide starts, so the guide appears only on the first
            // start.
            AppPrefs.isGuidePending = false
            startActivity(Intent(this, RKViewPager::class.java))
        }
        finish()
    }
}
