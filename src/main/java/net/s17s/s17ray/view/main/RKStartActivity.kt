package net.s17s.s17ray.view.main

import android.os.Bundle
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.view.base.RKActivityBase

/** Launcher: a signed-in user goes on to the main screen, anyone else to the login screen. */
class RKStartActivity : RKActivityBase() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (RKApplication.sessionManager!!.isLoggedIn) Navigator.openMain(this) else Navigator.openLogin(this)
        finish()
    }
}
