/*
 * Routes the app to its screens through explicit intents, one small function per screen over the
 * calling activity. Most go through open, or through web, which builds an RKWebActivity intent
 * tagged with a page number in "type". Screens that return a result are started with
 * startActivityForResult, and the type often doubles as the request code so onActivityResult can
 * tell them apart. Many members are aliases that forward to another one. Members that read
 * RKApplication.sessionManager with !! require the application to have been created.
 */
package net.s17s.s17ray.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import net.s17s.s17ray.config.ApiUrls
import net.s17s.s17ray.view.secondary.RKPermissionsActivity
import net.s17s.s17ray.data.AppPrefs
import net.s17s.s17ray.data.Tag
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.view.main.RKStartActivity
import net.s17s.s17ray.view.main.RKLoginActivity
import net.s17s.s17ray.view.main.RKMainActivity
import net.s17s.s17ray.view.main.RKNodesActivity
import net.s17s.s17ray.view.secondary.RKAppListActivity
import net.s17s.s17ray.view.secondary.RKBindMailActivity
import net.s17s.s17ray.view.secondary.RKCouponActivity
import net.s17s.s17ray.view.secondary.RKLineInspectionActivity
import net.s17s.s17ray.view.secondary.RKNodeListActivity
import net.s17s.s17ray.view.secondary.RKPreferenceActivity
import net.s17s.s17ray.view.secondary.RKProtocol3xActivity
import net.s17s.s17ray.view.secondary.RKRegionListActivity
import net.s17s.s17ray.view.secondary.RKRoute3xActivity
import net.s17s.s17ray.view.secondary.RKShareActivity
import net.s17s.s17ray.view.secondary.RKTagsListActivity
import net.s17s.s17ray.view.secondary.RKTips
import net.s17s.s17ray.view.secondary.RKWebActivity
import net.s17s.s17ray.view.promoter.RKPromoterApplyForVerificationActivity
import net.s17s.s17ray.view.promoter.RKPromoterBindCodeActivity
import net.s17s.s17ray.view.promoter.RKPromoterCommissionsActivity
import net.s17s.s17ray.view.promoter.RKPromoterQRCodeActivity
import net.s17s.s17ray.view.promoter.RKPromoterWithdrawActivity
import net.s17s.s17ray.view.promoter.RKPromoterWithdrawCenterActivity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.widget.EditText
import android.widget.Toast
import net.s17s.s17ray.R
import net.s17s.s17ray.view.secondary.RKAboutus
import net.s17s.s17ray.view.secondary.RKShareDesktopClientActivity
import net.s17s.s17ray.view.secondary.RKPlacardsListActivity
import net.s17s.s17ray.view.secondary.RKFeedbackActivity
import net.s17s.s17ray.view.promoter.RKPromoterAccountManagementActivity
import net.s17s.s17ray.view.promoter.RKPromoterCenterActivity

/** Opens the app's screens; every member takes the calling activity first. */
object Navigator {

    /**
     * A plain explicit intent with no extras or flags, started in the caller's task.
     */
    private fun open(activity: Activity, screen: Class<*>) {
        activity.startActivity(Intent(activity, screen))
    }

    fun openStartPage(activity: Activity) = open(activity, RKStartActivity::class.java)

    /**
     * The login screen gets "type" 22001, and its result comes back under requestCode, which is
     * 23002 unless another is passed.
     */
    fun openLogin(activity: Activity, requestCode: Int = 23002) =
        activity.startActivityForResult(Intent(activity, RKLoginActivity::class.java).putExtra("type", 22001), requestCode)

    /** The main screen; "isFromStart" tells it whether the start page (not a sign-in) opened it. */
    fun openMain(activity: Activity) {
        // The flag comes from the caller's class, so a call from any screen other than
        // RKStartActivity sends false.
        activity.startActivity(Intent(activity, RKMainActivity::class.java).putExtra("isFromStart", activity is RKStartActivity))
    }

    /** Brings the open main screen back to the front (after page 21017). */
    fun openMainTab(activity: Activity) {
        // REORDER_TO_FRONT moves an existing main screen to the top instead of making another;
        // when none exists, a new one starts.
        activity.startActivity(Intent(activity, RKMainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    /** Ends the session and starts over from the start page, which then asks for a login. */
    fun logout(activity: Activity) {
        // Cleared before the restart, so the start page finds a logged-out session when it runs.
        RKApplication.sessionManager!!.isLoggedIn = false
        // NEW_TASK together with CLEAR_TASK finishes every screen in the task, so Back cannot
        // return to a signed-in screen.
        activity.startActivity(Intent(activity, RKStartActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    fun openWx(activity: Activity) {
        // Uses that package's launcher intent; when the app is not installed the lookup gives null
        // and nothing opens.
        activity.packageManager.getLaunchIntentForPackage("com.tencent.mm")?.let { activity.startActivity(it) }
    }

    /** The product's site, in the system browser. */
    fun openOfficialSite(activity: Activity) {
        // ACTION_VIEW with an http URI goes to whichever app handles web links.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ApiUrls.officialSite)))
    }

    fun openPrivacyPolicy(activity: Activity) = openWebPage(activity, ApiUrls.privacyPolicyUrl, true)

    fun openTermsOfService(activity: Activity) = openWebPage(activity, ApiUrls.termsOfServiceUrl, true)

    /**
     * A page in RKWebActivity, with its title bar (type 21015) when [flag] is set, else without
     * (21007).
     */
    fun openWebPage(activity: Activity, url: String, flag: Boolean) {
        // With flag set this is type 21015 plus the url extra; RKWebActivity picks its layout from
        // the type.
        activity.startActivity(web(activity, if (flag) 21015 else 21007).putExtra("url", url))
    }

    /** Shows the VPN's server weights ([html]) in RKWebActivity as page [type] (21000). */
    fun showServerWeights(activity: Activity, type: Int, html: String) {
        // The content goes in the "html" extra instead of a url, and the caller's type is passed
        // through unchanged.
        activity.startActivity(web(activity, type).putExtra("html", html))
    }

    /** Phone verification, which makes the user a promoter who can withdraw. */
    fun openApplyPromoter(activity: Activity) = open(activity, RKPromoterApplyForVerificationActivity::class.java)

    /** The withdraw center: commission figures and withdraw records. */
    fun openWithdraw(activity: Activity) = open(activity, RKPromoterWithdrawCenterActivity::class.java)

    /** The form that requests a withdrawal. */
    fun openWithdrawPage(activity: Activity) = open(activity, RKPromoterWithdrawActivity::class.java)

    /**
     * No extras are passed; the commissions screen loads its own data.
     */
    fun openCommissionDetail(activity: Activity) = open(activity, RKPromoterCommissionsActivity::class.java)

    /** The QR code of the user's own invitation code. */
    fun openInvite(activity: Activity) {
        // The code is read from the session when the screen opens and passed as "promoter_code"; a
        // later change to the session does not reach a screen that is already open.
        activity.startActivity(Intent(activity, RKPromoterQRCodeActivity::class.java)
            .putExtra("promoter_code", RKApplication.sessionManager!!.userInfo.inviteCode))
    }

    /** Entering an invitation code (type 29001), or showing the bound one (29002); the type is also the request code. */
    fun openInvitationCodePage(activity: Activity, type: Int) {
        // Using the type as the request code lets the caller tell whether a result came from
        // entering a code (29001) or from showing one (29002).
        activity.startActivityForResult(Intent(activity, RKPromoterBindCodeActivity::class.java).putExtra("t", type), type)
    }

    /** The share screen. */
    fun showSharePage(activity: Activity) {
        // A plain open with no extras; the share screen builds its own content.
        open(activity, RKShareActivity::class.java)
    }

    /** The coupon list: [type] 28001 the usable coupons, 28002 the used and expired ones. */
    fun openCouponList(activity: Activity, type: Int = 28002) {
        // By default this opens 28002, the used and expired list; openMyAchievement passes 28001.
        activity.startActivity(Intent(activity, RKCouponActivity::class.java).putExtra("type", type))
    }

    /** The purchase page of plan package [packageId] with discount card [couponId] applied; [flag] as in openWebPage. */
    fun openCouponDetail(activity: Activity, couponId: Long, packageId: Int, flag: Boolean) {
        // Needs a created session. The account id and token go into the URL's query, so the page
        // is tied to the signed-in account.
        val session = RKApplication.sessionManager!!
        openWebPage(activity, ApiUrls.couponUrl(couponId, packageId, session.accountId, session.token), flag)
    }

    /** What sharing has earned: the reward cards in the coupon list. */
    fun openMyAchievement(activity: Activity) = openCouponList(activity, 28001)

    /** A help page of RKWebActivity (type 21000-21017). */
    fun openHelp(activity: Activity, type: Int = 21003) {
        // No url extra: the web screen picks the page from the type, which is 21003 by default.
        activity.startActivity(web(activity, type))
    }

    // ---- nodes, regions, settings (node screens)

    /** The settings (RKPreferenceActivity). */
    fun openSettings(activity: Activity) = open(activity, RKPreferenceActivity::class.java)

    fun openProtocol(activity: Activity) = open(activity, RKProtocol3xActivity::class.java)

    fun openRouting(activity: Activity) = open(activity, RKRoute3xActivity::class.java)

    /** The line check. */
    fun openInspection(activity: Activity) = open(activity, RKLineInspectionActivity::class.java)

    /** The background-permission tips; once opened, ApiClient.isPermissionChecked holds. */
    fun openPermissionCheck(activity: Activity) {
        // The flag is written before the screen starts, so it holds even if the user leaves the
        // tips at once.
        AppPrefs.putBoolean("permission_checked", true)
        open(activity, RKPermissionsActivity::class.java)
    }

    /** An action sheet of RKTips by its "type" (26001-26004), for a result: the caller acts on the result code of the chosen row. */
    fun openActionSheet(activity: Activity, type: Int) = activity.startActivityForResult(Intent(activity, RKTips::class.java).putExtra("type", type), type)

    /** The per-app proxy list (RKAppListActivity). */
    fun openAppList(activity: Activity) = open(activity, RKAppListActivity::class.java)

    /** The node groups; the chosen node comes back as result 10001 with "nodeId". */
    fun openNodeList(activity: Activity, requestCode: Int = 26001) =
        activity.startActivityForResult(Intent(activity, RKNodeListActivity::class.java), requestCode)

    /** The All / Recommend / VIP node tabs (RKNodesActivity). */
    fun openNodeTabs(activity: Activity) = open(activity, RKNodesActivity::class.java)

    /**
     * A plain open; unlike the node list, the chosen region does not come back as an activity
     * result.
     */
    fun openRegionSelect(activity: Activity) = open(activity, RKRegionListActivity::class.java)

    /** The tag picker with [selected] marked; the choice comes back as result 10015 with "selectedTag". */
    fun openTagPicker(activity: Activity, selected: Tag?) =
        activity.startActivityForResult(Intent(activity, RKTagsListActivity::class.java).putExtra("selectedTag", selected?.toString() ?: ""), 10015)

    // ---- main screen (RKMainActivity, its drawer and panel)

    private fun web(activity: Activity, type: Int): Intent = Intent(activity, RKWebActivity::class.java).putExtra("type", type)

    /** The start page in a new task, as after a fresh launch. */
    fun relaunch(activity: Activity) {
        // The same new-task restart as logout, but isLoggedIn is left unchanged.
        activity.startActivity(Intent(activity, RKStartActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    /**
     * A plain open of the about-us screen with no extras.
     */
    fun openAbout(activity: Activity) = open(activity, RKAboutus::class.java)

    /**
     * Goes through openHelp's default, so this is help page 21003.
     */
    fun openFaq(activity: Activity) = openHelp(activity)

    /** News item [newsId] (RKWebActivity 21004). */
    fun openNews(activity: Activity, newsId: Int) = activity.startActivity(web(activity, 21004).putExtra("id", newsId))

    /** The version page, where the update is (21005). */
    fun openUpdate(activity: Activity) = activity.startActivity(web(activity, 21005))

    /** Web page [type] for a result; [type] is the request code too. */
    fun startForResult(activity: Activity, type: Int) = activity.startActivityForResult(web(activity, type), type)

    /** The purchase page with the plans (21001). */
    fun openPlans(activity: Activity) = activity.startActivity(web(activity, 21001))

    /**
     * Both purchase entries, web and native, lead to the same plans page, 21001.
     */
    fun openWebPurchase(activity: Activity) = openPlans(activity)

    fun openNativePurchase(activity: Activity) = openPlans(activity)

    /** The account's purchase page for renewing (21010). */
    fun openRenew(activity: Activity) = activity.startActivity(web(activity, 21010))

    /**
     * Goes to the same page as openRenew, type 21010.
     */
    fun openAccountPage(activity: Activity) = openRenew(activity)

    /** What a notice's "More" explains: the help page. */
    fun showDetails(activity: Activity) = openHelp(activity)

    /** The account's data (RKPromoterAccountManagementActivity). */
    fun openUserCenter(activity: Activity) = open(activity, RKPromoterAccountManagementActivity::class.java)

    /**
     * Opens the promoter center with no extras; the session is not read here.
     */
    fun openPromoterCenter(activity: Activity) = open(activity, RKPromoterCenterActivity::class.java)

    /** The invite page in place of the share page: the user's invitation QR code. */
    fun openAltSharePage(activity: Activity) = openInvite(activity)

    /**
     * Plain opens like this one take nothing from the session when they start.
     */
    fun openBindMail(activity: Activity) = open(activity, RKBindMailActivity::class.java)

    fun openDesktop(activity: Activity) = open(activity, RKShareDesktopClientActivity::class.java)

    /**
     * The notice list; a single notice's page is built from ApiUrls.placardUrl.
     */
    fun openPlacards(activity: Activity) = open(activity, RKPlacardsListActivity::class.java)

    /** The feedback form, where a connection problem is reported. */
    fun reportLog(activity: Activity) = open(activity, RKFeedbackActivity::class.java)

    /** The support options sheet (RKTips 26001). */
    fun openCustomerService(activity: Activity) = activity.startActivity(Intent(activity, RKTips::class.java).putExtra("type", 26001))

    /** The background-permission tips. */
    fun requestPermission(activity: Activity) = openPermissionCheck(activity)

    /** The check-in page of the account (it checks in on the first visit of a day). */
    fun showCheckInPage(activity: Activity) =
        openWebPage(activity, ApiUrls.apiBase() + "/web/checkin?token=" + RKApplication.sessionManager!!.token, true)

    /**
     * This and showOpenAppPage both open the check-in page, whose query carries the session token,
     * so both need sessionManager set.
     */
    fun showCheckedInPage(activity: Activity) = showCheckInPage(activity)

    fun showOpenAppPage(activity: Activity) = showCheckInPage(activity)

    /** A QR code scanner app (the ZXing scan intent); a toast when none is installed. */
    fun openScanner(activity: Activity) {
        // Goes to any app that handles the ZXing SCAN action. The call uses startActivity, not
        // startActivityForResult, so the scanned value does not come back here.
        try {
            activity.startActivity(Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_MODE", "QR_CODE_MODE"))
        } catch (e: ActivityNotFoundException) {
            // Shown only when no installed app answers the scan action.
            Toast.makeText(activity, R.string.main_no_scanner, Toast.LENGTH_SHORT).show()
        }
    }

    /** Asks for the API server's domain (host:port) and keeps it (ApiUrls.setDomain). */
    fun openDomainSetting(activity: Activity) {
        // The field is prefilled with the current domain, the default included, so pressing OK
        // without changes stores that value as the setting.
        val input = EditText(activity)
        input.setText(ApiUrls.getDomain())
        AlertDialog.Builder(activity)
            .setTitle(R.string.domain_setting)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val domain = input.text.toString().trim()
                // Surrounding spaces are trimmed, and an empty entry is ignored so the old domain
                // stays.
                if (domain.isNotEmpty()) ApiUrls.setDomain(domain)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
