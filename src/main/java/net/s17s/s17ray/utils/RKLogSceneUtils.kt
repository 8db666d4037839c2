/*
 * Runs as a started service that owns one overlay TextView. The first start command adds the view
 * to the WindowManager. Each start command replaces its text with the cached logs, and onDestroy
 * removes the view.
 */
package net.s17s.s17ray.utils

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import net.s17s.s17ray.RKApplication

/**
 * The log scene: a small window drawn over other apps (it needs the draw-over-apps permission)
 * that shows the app's latest log entries while the service runs.
 */
class RKLogSceneUtils : Service() {

    private var window: TextView? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The overlay is added only once per service instance; later start commands only refresh
        // its text.
        if (window == null) {
            val view = TextView(this)
            view.setBackgroundColor(Color.argb(160, 0, 0, 0))
            view.setTextColor(Color.WHITE)
            view.textSize = 10f
            view.maxLines = 8
            // Windows drawn over other apps use TYPE_APPLICATION_OVERLAY from Android O on, and
            // the older TYPE_PHONE before that.
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
            // With NOT_FOCUSABLE and NOT_TOUCHABLE, keys and touches pass to the apps beneath, so
            // the overlay never blocks the screen.
            val params = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT)
            params.gravity = Gravity.BOTTOM
            (getSystemService(WINDOW_SERVICE) as WindowManager).addView(view, params)
            window = view
        }
        // Each "},{" is split onto two lines, so "{a},{b}" shows as "{a}" above "{b}"; missing
        // logs show empty text.
        window?.text = RKApplication.sessionManager?.logCache?.logs?.replace("},{", "}\n{") ?: ""
        // START_NOT_STICKY means the system does not restart the service by itself after killing
        // it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The view is removed before the service ends, so the overlay does not stay on screen
        // without its service.
        window?.let { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) }
        window = null
        super.onDestroy()
    }
}
