/*
 * Gives the app's screens a shared base: window styling on create, loading overlays, reused
 * snackbar and toast messages, repeat-click throttling, error text pulled from JSON responses, and
 * routing of permission and activity results. The message methods post to the handler, so
 * showErrMsg can call them from its background block. onResume records the screen in the companion
 * so other code can reach the activity now in front. onDestroy dismisses each dialog registered
 * through addDialog. mParentView is the default target for loading overlays and request
 * cancellation.
 */
package net.s17s.s17ray.view.base

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.utils.ApiService
import net.s17s.s17ray.utils.AppDialog
import net.s17s.s17ray.utils.LoadingHelper
import net.s17s.s17ray.utils.PermissionHelper
import net.s17s.s17ray.utils.RKLoadingView
import net.s17s.s17ray.utils.ThreadUtils

abstract class RKActivityBase : Activity() {

    open var mParentView: View? = null
    private var snackbar: Snackbar? = null
    private var toast: Toast? = null
    private var lastClickTime: Long = 0
    /**
     * Created with the activity on the main thread, so blocks posted here run on the UI thread
     * whichever thread posts them.
     */
    open val handler = Handler()
    private val dialogs = ArrayList<AppDialog>()

    companion object {

        // Holds the most recently resumed screen, because attach is called from onResume.
        private var instance: RKActivityBase? = null

        fun getInstance(): RKActivityBase? {
            return instance
        }

        fun attach(activity: RKActivityBase) {
            instance = activity
        }

    }

    /**
     * Picks bar styling by API level. On 19–20 the status bar is translucent. From 21 the window
     * draws its own bar backgrounds. From 23 the status bar is transparent with dark icons, and
     * from 26 the navigation bar is too.
     */
    private fun applyWindowFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                val localLayoutParams = this.window.attributes;
                localLayoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or localLayoutParams.flags;
                this.window.attributes = localLayoutParams;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.window.statusBarColor = Color.TRANSPARENT;
            this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE;// 浅灰色的状态栏主题
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.window.navigationBarColor = Color.TRANSPARENT;
                // Replaces the value set just above rather than adding to it, so the status-bar
                // and stable-layout flags must be repeated here.
                this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            }
        }
    }

    open fun showLoading(view: View? = mParentView, txt: String = "") {
        if (view == null) {
        } else {
            LoadingHelper.showLoading(view, txt)
        }
    }

    open fun cancelLoading(view: View? = mParentView) {
        if (view == null) {
        } else {
            LoadingHelper.hideLoading(view)
        }
    }

    private fun cancelCurrentLoading() {
        if (null == mParentView)
            return
        // Asks ApiService to cancel requests for this screen and its parent view.
        ApiService.cancelRequests(this, mParentView!!)
    }

    open fun showSnackbarRes(resId: Int) {
        showSnackbar(this.getString(resId))
    }

    open fun showSnackbar(message: String) {
        this.handler.post({
            // One snackbar per screen, anchored on the decor view, is reused, so a new message
            // replaces the shown text instead of stacking another bar.
            if (null == snackbar) {
                snackbar = Snackbar.make(this
                        .window
                        .decorView, message, Snackbar.LENGTH_LONG).setAction("Action", null)
            } else {
                snackbar?.setText(message)
            }
            snackbar?.show()
        });

    }

    open fun showToastRes(resId: Int) {
        showToast(this.getString(resId))
    }


    open fun showToast(message: String) {
        this.handler.post({
            // The toast is kept and only its text changes, so quick successive calls update one
            // toast instead of queueing several.
            if (null == toast)
                toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
            else
                toast!!.setText(message)
            toast?.show()
        });

    }

    /**
     * Returns true for a repeat within interval ms of the last accepted call; only accepted calls move
     * lastClickTime. With interval = 1000, calls at 0, 600 and 1200 ms return false, true, false.
     */
    open fun isRepeatClick(interval: Int = 1000): Boolean {
        if (System.currentTimeMillis() - lastClickTime < interval) {
            return true
        }
        lastClickTime = System.currentTimeMillis()
        return false
    }

    open fun showErrMsg(res: String,
                        useToast: Boolean = false) {
        // Parsing runs off the main thread, and the message methods post back to the handler.
        // Input {"errMsg":"Timeout"} shows Timeout, while text that does not parse or an object
        // without errMsg shows nothing.
        ThreadUtils.runInBackground {
            val json = ThreadUtils.parseJsonObject(res)
            if (null == json)
                return@runInBackground
            val message: String? = json.optString("errMsg", null)
            if (null == message)
                return@runInBackground
            if (useToast)
                showToast(message)
            else
                showSnackbar(message)
        }
    }

    /**
     * Every resource lookup first resets the configuration to defaults, so values such as the
     * user's font scale are replaced by defaults in this screen's resources.
     */
    override fun getResources(): Resources {
        val res = super.getResources()
        val config = Configuration()
        config.setToDefaults()
        res.updateConfiguration(config, res.displayMetrics)
        return res
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyWindowFlags()
    }

    override fun onResume() {
        super.onResume()
        attach(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission replies are routed to PermissionHelper by request code; other codes get only
        // the default handling.
        if (27001 == requestCode) {
            PermissionHelper.onLocationPermissionResult(this)
        } else if (27005 == requestCode) {
            PermissionHelper.onCameraPermissionResult(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        for (d in this.dialogs) {
            d.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int,
                                  resultCode: Int,
                                  data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Branches on the result code sent back by the finished activity, not on the request code.
        // Any child screen can therefore trigger logout, the Wx screen or cancellation of the
        // current requests.
        when (resultCode) {
            10014 -> {
                Navigator.logout(this)
            }
            10008 -> {
                Navigator.openWx(this)
            }
            10007 -> {
                cancelCurrentLoading()
            }
        }
    }

    fun addDialog(dialog: AppDialog) {
        this.dialogs.add(dialog)
    }

    /** True while a loading overlay covers a view of this screen. */
    fun isLoadingShowing(): Boolean = LoadingHelper.isShowing(this)

    /** Opens the login screen and returns true when nobody is signed in. */
    open fun checkLoginRequired(): Boolean {
        if (RKApplication.sessionManager!!.isLoggedIn) return false
        Navigator.openLogin(this)
        return true
    }
}
