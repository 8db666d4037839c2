/*
 * Builds a tips screen whose rows depend on an integer "type" read from a bundle and shows them
 * through a DrawerMenu. Most choices are reported back to the caller as result codes set just
 * before the screen closes. onCreate inflates the layout, calls populateTips with the launching
 * intent's extras, then attaches the screen to the session manager when one exists. Each row
 * action is wrapped by finishAfter, so it runs and the screen then finishes. showMessage can later
 * replace the menu's message text.
 */
package net.s17s.s17ray.view.secondary

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.analytics.Analytics
import net.s17s.s17ray.analytics.AnalyticsEvent
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.utils.AppDialog
import net.s17s.s17ray.view.base.RKActivityBase

class RKTips : RKActivityBase() {
    /**
     * Holds the rows and the container. Each call to populateTips replaces its items and refreshes
     * it.
     */
    private val menu = DrawerMenu()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rk_tips)
        populateTips()
        with(RKApplication.sessionManager) {
            // Inside with, `this` is the session manager, which may be null, in which case attach
            // is skipped. It runs after populateTips, so the menu is already built.
            this?.attach(this@RKTips)
        }
    }

    // Runs the action, then closes the tips screen.
    private fun finishAfter(action: () -> Unit): () -> Unit = {
        action()
        finish()
    }

    /**
     * When message is null the intent extras are used, so the same method can rebuild the rows
     * from a new bundle. A missing bundle or an unmatched type adds no rows in the when block,
     * which leaves only the cancel row.
     */
    fun populateTips(message: Bundle? = null) {
        val menuList = DrawerItemList()
        val params = message ?: intent.extras
        // Branches that supply their own closing row clear this. While it stays true, a divider
        // and a cancel row are appended.
        var needClose = true
        when (params?.getInt("type", 0)) {
            //VIP过期通知
            21011 -> {
                Analytics.track(AnalyticsEvent.MODULE_VIP_ICON)
                // expireTime is treated as seconds and scaled to milliseconds.
                val expires = RKApplication.sessionManager!!.expireTime.toLong() * 1000
                val now = System.currentTimeMillis()
                val diffSec = (expires - now) / 1000
                // Integer division truncates: 36 hours left is 129600 s, which gives 1 day. An
                // expiry already passed gives zero or a negative count.
                val diffDay = (diffSec / 60 / 60 / 24).toInt()

                val expires_time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(expires))
                val expires_string = getString(R.string.tips_vip_expires)

                var days_text_id = "day"
                // Only counts above 1 pick the plural resource name, so 0 and negative counts use
                // the singular.
                if (diffDay > 1) {
                    days_text_id = "days"
                }
                var day_string = "0"
                // The resource is looked up by name at runtime. If it cannot be resolved, the
                // exception is swallowed and the text stays "0".
                try {
                    day_string = resources.getString(
                        resources.getIdentifier(
                            days_text_id,
                            "string",
                            packageName
                        )
                    )
                } catch (e: Exception) {
                }

                // Arguments follow the tips_vip_expires pattern: the formatted date, then the day
                // count, then the day word.
                val message = String.format(
                    expires_string,
                    expires_time,
                    diffDay,
                    day_string
                )
                // This title row has an empty action, so tapping it does nothing. The next row
                // closes the screen.
                menuList.addItem("", "tips_vip_expires_desc", false
                ) {}
                menuList.addItem("", message, false, finishAfter {})
                needClose = false
            }
            21013 -> {
                // The row shows the bundle's "msg" text, or an empty string when it is absent.
                val message = params?.getString("msg") ?: ""
                menuList.addItem("", message, false, finishAfter {})
                needClose = false
            }
            26001 -> {
                // Actions that open other screens go through the main activity held by the session
                // manager, because this screen finishes right after.
                menuList.addItem("", "drawer_onlineservice", false, finishAfter {
                    val activity = RKApplication.sessionManager!!.mainActivity
                    activity?.openFeedback()
                })
                menuList.addItem("", "drawer_wechat_account", false, finishAfter {
                    val builder = AppDialog.AlertDialogBuilder(
                        RKApplication.sessionManager!!.mainActivity)
                    builder.setTitle(R.string.wechat_copy_id)
                    // Confirming copies a fixed id to the clipboard and tries to launch another
                    // app by package name. An exception there shows a toast instead.
                    builder.setPositiveButton(R.string.text_sure) { _, _ ->
                        val activity = RKApplication.sessionManager!!.mainActivity
                        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("text", "example-support"))
                        try {
                            val intent = packageManager.getLaunchIntentForPackage("com.tencent.mm")
                            RKApplication.sessionManager!!.mainActivity?.startActivity(intent)
                        } catch (e:Exception) {
                            showSnackbarRes(R.string.drawer_no_wechat_app)
                        }
                    }
                    builder.create().show()
                })
                menuList.addItem("", "drawer_telegram", false, finishAfter {
                    // The caller reads this result code after finish(). The row does nothing else.
                    setResult(10007)
                })
                menuList.addItem("", "drawer_email", false, finishAfter {
                    Analytics.track(AnalyticsEvent.MODULE_FEEDBACK, "email")
                    // Copies the account id to the clipboard and confirms with a toast.
                    val clipboard = this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("text", RKApplication.sessionManager!!.accountId)
                    clipboard.setPrimaryClip(clip)
                    showSnackbarRes(R.string.feedback_hintcopy)
                })
                menuList.addItem("", "feedback", false, finishAfter {
                    Analytics.track(AnalyticsEvent.MODULE_FEEDBACK, "feedback")
                    Navigator.reportLog(this)
                })
                menuList.addItem("", "drawer_officialSite", false, finishAfter {
                    Analytics.track(AnalyticsEvent.MODEL_OFFICALSITE, "drawer_officialSite")
                    Navigator.openOfficialSite(this)
                })
            }
            26002 -> {
                menuList.addItem("", "app_proxy_select_all", false, finishAfter {
                    Analytics.track(AnalyticsEvent.MODULE_APP_CTRL,"app_proxy_select_all")
                    setResult(10010)
                })
                menuList.addItem("", "app_proxy_auto", false, finishAfter {
                    Analytics.track(AnalyticsEvent.MODULE_APP_CTRL,"app_proxy_auto")
                    setResult(10013)
                })
            }
            // Builds the same two rows and result codes as the previous type.
            26003 -> {
                menuList.addItem("", "app_proxy_select_all", false, finishAfter {
                    Analytics.track(AnalyticsEvent.MODULE_APP_CTRL,"app_proxy_select_all")
                    setResult(10010)
                })
                menuList.addItem("", "app_proxy_auto", false, finishAfter {
                    Analytics.track(AnalyticsEvent.MODULE_APP_CTRL,"app_proxy_auto")
                    setResult(10013)
                })
            }
            // The second row here reports 10012 instead of 10013.
            26004 -> {
                menuList.addItem("", "app_proxy_select_all", false, finishAfter {
                    Analytics.track(AnalyticsEvent.MODULE_APP_CTRL,"app_proxy_select_all")
                    setResult(10010)
                })
                menuList.addItem("", "app_proxy_simple_settings", false, finishAfter {
                    Analytics.track(AnalyticsEvent.MODULE_APP_CTRL, "app_proxy_simple_settings")
                    setResult(10012)
                })
            }

        }

        if(needClose){
            menuList.addDivider("", "")
            menuList.addItem("","text_cancel", false
            ) { finish() }
        }

        // Items and container must be set before attachActivity and refresh draw them.
        menu.items = menuList
        menu.container = findViewById<LinearLayout>(R.id.layout_rk_tip_bg)
        menu.attachActivity(this)
        menu.refresh()
    }

    fun showMessage(msg: Bundle?) {
        val message = msg?.getString("msg") ?: ""
        // The assignment runs later through the handler's queue rather than inside this call.
        handler.post {
            menu.message = message
        }
    }

    /**
     * Shown as a toast through the application context, so it does not depend on this screen,
     * which usually finishes right after.
     */
    override fun showSnackbar(s: String) {
        Toast.makeText(RKApplication.instance!!, s, Toast.LENGTH_SHORT)?.show()
    }

    override fun showSnackbarRes(s: Int) {
        showSnackbar(getString(s))
    }
}
