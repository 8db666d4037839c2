package net.s17s.s17ray

import android.Manifest
import org.robolectric.Shadows.shadowOf

/**
 * The app as the tests run it (robolectric.properties): on a device that granted push's phone-state
 * permission, so the push registration at start asks for nothing and no permission screen starts.
 */
class PushGrantedApplication : RKApplication() {
    override fun onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        super.onCreate()
    }
}
