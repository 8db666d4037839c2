/*
 * Has no layout: it toggles the session through RKApplication.handleSessionToggle and finishes at
 * once, and onCreate is annotated as requiring API level N.
 */
package net.s17s.s17ray.view.secondary

import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.view.base.RKActivityBase

class RKShortcutsActivity : RKActivityBase() {
    @RequiresApi(Build.VERSION_CODES.N)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RKApplication.instance!!.handleSessionToggle()
        finish()
    }
}
