package net.s17s.s17ray.view.main

import android.animation.ValueAnimator
import android.os.Handler
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import kotlinx.android.synthetic.main.activity_main.*

import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.core.ApiClient
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.view.base.RKActivityBase
import net.s17s.s17ray.view.secondary.DrawerItemList
import net.s17s.s17ray.view.secondary.DrawerMenu

class RKMainActivity : RKActivityBase() {

    private var currentPage: Int = 0
    private var connIconBgView: ImageView? = null

    private val handler2 = Handler()

    private var onLeftDrawerReset: (() -> Unit)? = null
    private var contentLayout2: LinearLayout? = null
    private var connectedKeepAlive: ValueAnimator? = null
    private var lastActivityTime: Long = 0

    private val colorDisconnected: Int = 0

    private val backKeyCode: Int = 0
    private lateinit var activityPanel: RKActivityPanel
    private lateinit var layoutInflater: LayoutInflater

    private var currentConfig: String? = null

    private lateinit var homeContainer: RelativeLayout

    private lateinit var statusText: TextView

    private var pendingCallback: (() -> Unit)? = null

    private lateinit var accountHolder: TextView

    private lateinit var drawerItemHost: LinearLayout

    private fun setupDrawerItems() {
        val itemList = DrawerItemList()

        val sing = RKApplication.getInstance()!!

        // The switch entry is listed only while the UI flag is off.
        if (!sing.isUiFlag()) {
            itemList.addItem("icon_switch", "drawer_switch_lite", this::switchUI)
        }

        itemList.addItem("icon_desktop", "drawer_computer", this::goShareDesktopClient)
        val api = ApiClient.ActionDispatcher

        // Promoters get the promoter entry instead of the invitation-code entry, and that entry is
        // also withheld when the user type is 1.
        if (api.isPromoter()) {
            itemList.addItem("icon_agent", "drawer_promoter", this::enterPromoter)
        } else {
            val Se = RKApplication.getSessionManager()!!
            if (Se.getUserType() != 1) {
                itemList.addItem("icon_invite", "drawer_enter_invitation_code") {
                    Navigator.openInvitationCodePage(this, 29002)
                }
            }
        }
        itemList.addItem("icon_setting", "drawer_preference", this::goPreference)
        itemList.addItem("icon_backgroup", "drawer_permission_checker", this::gotoPermissionActivity)
        itemList.addItem("icon_faq", "help_feedback", this::gotoFAQActivity)
        itemList.addItemWithOption("icon_question", "drawer_bug", false, this::gotoFeedback)
        itemList.addItem("icon_about", "drawer_aboutus", this::showAboutUs)
        val Sel = RKApplication.getSessionManager()!!
        // When the user type is 1, the sign-out entry and the plain item before it are both left
        // out.
        if (Sel.getUserType() != 1) {
            itemList.addPlainItem("", "")
            itemList.addItem("icon_signout", "drawer_out", this::gotoSignOut)
        }
        // The list is built now but attached and rendered on a later pass of this handler's queue,
        // so the drawer views must still exist when it runs.
        handler2.post {
            drawerMenu.setItems(itemList)
            drawerMenu.setContainer(drawer_item_container)
            drawerMenu.attachActivity(this)
            val itemObserver = object : DrawerMenu.OnItemClickListener {
                override fun onItemClick(flag: String) {
                    // These items keep the drawer open; all others close it after a short delay
                    when (flag) {
                        "drawer_switch_lite" -> return
                        "drawer_switch_advanced" -> return
                        "drawer_bug" -> return
                        "drawer_out" -> return
                    }

                    // Closing waits 500 ms after the click instead of happening at once.
                    mainHandler.postDelayed({
                        drawerLayout?.closeDrawers()
                    }, 500)
                }

            }
            drawerMenu.setOnItemClickListener(itemObserver)
            drawerMenu.render()
        }
    }

    private fun initViews() {
        // The synthetic view properties read below resolve only after the content view is set, so
        // this call must come first.
        setContentView(R.layout.activity_main)

        layoutInflater = LayoutInflater.from(this)
        drawerItemHost = activity_drawer_parent
        homeContainer = activity_parent
        // The base class receives the home container as its parent view.
        mParentView = homeContainer
    }
}
