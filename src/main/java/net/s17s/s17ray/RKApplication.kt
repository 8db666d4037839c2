package net.s17s.s17ray

import android.app.Application
import net.s17s.s17ray.data.SessionManager

class RKApplication : Application() {

    companion object {
        var instance: RKApplication? = null
        var sessionManager: SessionManager? = null
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        sessionManager = SessionManager(this)
    }
}
