/*
 * Shows the user's coupons, fetched from the server, as a list of inflated cards. onCreate reads
 * the launch type, sets up the title bar and calls fetchCards. The fetch stores the raw response
 * in responseJson, loadCoupons splits it into activeCoupons and expiredCoupons, and renderCoupons
 * rebuilds couponContainer from one of those lists, chosen by showUsed. Time coupons are redeemed
 * in place through ApiClient.exchange, which refetches on success, while card coupons open a
 * detail screen. Unit, roll-type and background resources are looked up by name at runtime, so
 * those string and drawable names must exist.
 */
package net.s17s.s17ray.view.secondary

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.analytics.Analytics
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.data.AppPrefs
import net.s17s.s17ray.logging.ErrorLogger
import net.s17s.s17ray.utils.ApiService
import net.s17s.s17ray.utils.EventTracker
import net.s17s.s17ray.utils.EventType
import net.s17s.s17ray.utils.LoadingHelper
import net.s17s.s17ray.utils.ThreadUtils
import net.s17s.s17ray.view.base.RKActivityBase
import org.json.JSONArray
import org.json.JSONObject

class RKCouponActivity : RKActivityBase() {

    /**
     * Launch type from the intent extra "type"; onCreate compares it with 28001 and 28002 to
     * choose the screen mode.
     */
    private var couponType: Int = 0
    private var couponContainer: LinearLayout? = null
    /**
     * When true, renderCoupons lists expiredCoupons with the "_out" backgrounds and attaches no
     * click action; only type 28002 sets it.
     */
    private var showUsed = false
    /**
     * Starts at creation time, so taps on the used-coupons link in the first second are ignored;
     * after that it holds the time of the last accepted tap for the 1000 ms debounce.
     */
    private var lastClickTime: Long = System.currentTimeMillis()

    /** 原始 API 返回的 JSON 字符串，供 loadCoupons() 解析 */
    private var responseJson = ""

    /**
     * Filled by loadCoupons from both JSON arrays: items whose expiry is zero or not yet passed go
     * here, the rest into expiredCoupons.
     */
    private val activeCoupons = ArrayList<CouponItem>()
    private val expiredCoupons = ArrayList<CouponItem>()


    /**
     * Parses responseJson into CouponItem objects, with one pass over "cards" as TIME coupons and
     * one over "rolls" as CARD coupons, comparing each expiry in milliseconds with the current
     * time. Both lists are cleared first, so repeated calls replace their contents rather than
     * append to them.
     */
    private fun loadCoupons() {
        val current = Date().time
        // If the response does not parse, this returns and both lists keep their previous
        // contents.
        val rsp: JSONObject = ThreadUtils.parseJsonObject(responseJson) ?: return
        val cards: JSONArray = rsp.getJSONArray("cards") ?: return
        val rolls: JSONArray = rsp.getJSONArray("rolls")

        activeCoupons.clear()
        expiredCoupons.clear()

        //检查时卷
        for (i in 0 until cards.length()) {
            val m: JSONObject = cards.getJSONObject(i)
            val id: Long = m.getLong("id")
            val unit: Int = m.getInt("unit")
            val type: Int = m.getInt("type")
            val expired: Long = m.getLong("expired")
            val num: Int = m.getInt("num")
            val created_at: String = m.getString("created_at")

            val item = CouponItem()
            item.createAt = created_at
            item.type = CouponType.TIME
            item.timeData.id = id
            item.timeData.unit = unit
            item.timeData.type = type
            item.timeData.expired = expired
            item.timeData.num = num
            item.expired = expired
            // Zero means no expiry, so such a coupon stays active; with current 1000, an expiry of
            // 900 goes to expiredCoupons, while 0 or 1500 stays active.
            if (expired < current && expired != 0L) {
                expiredCoupons.add(item)
            } else {
                activeCoupons.add(item)
            }
        }

        //检查卷抽
        for (i in 0 until rolls.length()) {
            val m: JSONObject = rolls.getJSONObject(i)
            val id: Long = m.getLong("id")
            val price: Double = m.getDouble("price")
            val type: Int = m.getInt("type")
            val pack: Int = m.getInt("package")
            val created_at: String = m.getString("created_at")
            val expired: Long = m.getLong("expired")

            val item = CouponItem()
            item.createAt = created_at
            item.type = CouponType.CARD
            item.cardData.id = id
            item.cardData.price = price
            item.cardData.type = type
            item.cardData.packageId = pack
            item.cardData.expired = expired
            item.expired = expired
            if (expired < current && expired != 0L) {
                expiredCoupons.add(item)
            } else {
                activeCoupons.add(item)
            }
        }

        //按 sortKey 升序排列有效的优惠券
        if (activeCoupons.size > 1) {
            activeCoupons.sortWith { t1, t2 -> compareValues(t1.sortKey(), t2.sortKey()) }
        }
    }

    /**
     * Clears couponContainer, then inflates one layout_couponview per coupon in the selected list
     * and fills it according to the coupon's type.
     */
    private fun renderCoupons() {
        val list = if (showUsed) expiredCoupons else activeCoupons
        couponContainer?.removeAllViews()

        for (coupon in list) {
            val view: View = LayoutInflater.from(this).inflate(R.layout.layout_couponview, null)
            couponContainer?.addView(view)

            val bg: ImageView = view.findViewById(R.id.conpon_time_bg)
            val title: TextView = view.findViewById(R.id.conpon_title)
            val expired: TextView = view.findViewById(R.id.conpon_expired)
            val desc: TextView = view.findViewById(R.id.conpon_desc)
            val count: TextView = view.findViewById(R.id.conpon_time_counter)
            val unit: TextView = view.findViewById(R.id.conpon_time_unit)
            val button: TextView = view.findViewById(R.id.conpon_use)

            // Each coupon gets its own copy, which the click listener below captures, so each
            // button redeems or opens its own coupon.
            var couponId: Long = -1

            when (coupon.type) {
                CouponType.TIME -> {
                    bg.setBackgroundResource(if (showUsed) R.drawable.bg_time_card_out else R.drawable.bg_time_card)
                    title.setText(R.string.coupon_ui_card)
                    count.setText(coupon.timeData.num.toString())
                    unit.setText(cardTitle(coupon.timeData.unit))
                    // The label is the coupon_ui_expired_time string followed by the formatted
                    // expiry, or by "-" when the expiry is zero.
                    expired.setText(resources.getText(resources.getIdentifier("coupon_ui_expired_time", "string", packageName)).toString() + formatTime(coupon.timeData.expired))

                    val descTemplate = resources.getText(resources.getIdentifier("coupon_ui_card_desc", "string", packageName)).toString()
                    val unitName = cardTitle(coupon.timeData.unit)
                    val typeSuffix = getString(if (coupon.timeData.type == 0) R.string.coupon_ui_expried_day else R.string.coupon_ui_expried_max)
                    // The template gets one argument built from count, unit name and suffix; type
                    // 0 picks coupon_ui_expried_day, any other type coupon_ui_expried_max.
                    desc.text = String.format(descTemplate, "${coupon.timeData.num}${unitName}${typeSuffix}")

                    couponId = coupon.timeData.id
                }

                CouponType.CARD -> {
                    // Package ids outside 0..6 fall back to 0, which keeps the drawable name
                    // inside the bg_ range built below.
                    val packIndex = coupon.cardData.packageId.let { if (it in 0..6) it else 0 }
                    val lang = ApiClient.getLanguage(this)
                    val offset = if (lang == "zh") 0 else 6
                    // For example, package 3 gives bg_3 in Chinese and bg_9 otherwise, with "_out"
                    // appended in used mode.
                    val resName = StringBuilder("bg_").append(packIndex + offset).append(if (showUsed) "_out" else "").toString()

                    bg.setBackgroundResource(resources.getIdentifier(resName, "drawable", packageName))
                    title.setText(resources.getText(resources.getIdentifier("coupon_ui_roll_${coupon.cardData.type}", "string", packageName)).toString())
                    count.setText(CouponFormatter.formatAmount(coupon.cardData))
                    expired.setText(resources.getText(resources.getIdentifier("coupon_ui_expired_time", "string", packageName)).toString() + formatTime(coupon.cardData.expired))
                    desc.setText("")

                    val packName = resources.getText(resources.getIdentifier("coupon_ui_roll_package_${coupon.cardData.type}", "string", packageName)).toString()
                    unit.setText(packName)
                    couponId = coupon.cardData.id
                }
            }

            // In used mode the button only shows the used label and gets no listener.
            if (showUsed) {
                button.setText(R.string.coupon_ui_used)
            } else {
                button.setOnClickListener { onCouponClick(couponId, coupon) }
            }
        }
    }

    /**
     * Looks up the string coupon_ui_card_<unit> by name; unit 2, for example, reads
     * coupon_ui_card_2.
     */
    private fun cardTitle(unit: Int): String {
        val resId = resources.getIdentifier("coupon_ui_card_$unit", "string", packageName)
        return resources.getText(resId).toString()
    }


    /**
     * TIME coupons are exchanged on the server while a loading overlay covers conpon_bg. CARD
     * coupons open the detail screen with the coupon id, the package id and true.
     */
    private fun onCouponClick(couponId: Long, coupon: CouponItem) {
        if (coupon.type == CouponType.TIME) {
            //兑换区
            val layout = findViewById<RelativeLayout>(R.id.conpon_bg)
            LoadingHelper.showLoading(layout)

            ApiClient.exchange(couponId) { status, res ->
                val l = findViewById<RelativeLayout>(R.id.conpon_bg)
                LoadingHelper.hideLoading(l)
                // Any status outside 200..300 is a failure. The server's errMsg is shown only when
                // errCode is positive and errMsg is non-empty; otherwise the generic
                // requestfailure text appears.
                if (status !in 200..300) {
                    val json = ThreadUtils.parseJsonObject(res)
                    val errMsg = json?.optString("errMsg") ?: ""
                    val code = json?.optInt("errCode") ?: 0
                    if (code > 0 && errMsg != "") {
                        showSnackbar(errMsg)
                    } else {
                        showSnackbarRes(R.string.requestfailure)
                    }
                } else {
                    showSnackbarRes(R.string.exchange_success)
                    // Refetching reloads and re-renders the list so it shows the coupon after the
                    // exchange; the session is then rechecked through the main activity.
                    fetchCards()
                    RKApplication.sessionManager?.mainActivity?.recheckSession()
                    // Produces a string such as uid=5,id=12,unit=1,num=3,type=0.
                    val track = "uid=${RKApplication.sessionManager?.accountId}" +
                            ",id=$couponId,unit=${coupon.timeData.unit}" +
                            ",num=${coupon.timeData.num},type=${coupon.timeData.type}"
                    Analytics.trackEvent(track)
                }
            }
        } else {
            //开卷区
            Navigator.openCouponDetail(this, couponId, coupon.cardData.packageId, true)
        }
    }

    /**
     * Formats a millisecond timestamp as yyyy-MM-dd HH:mm in the default locale. Zero or negative
     * input gives "-", and a formatting exception is logged and gives an empty string.
     */
    private fun formatTime(ts: Long): String {
        if (ts <= 0) { return "-" }
        val fmt = "yyyy-MM-dd HH:mm"
        val sdf = SimpleDateFormat(fmt, Locale.getDefault())
        var text = ""
        try {
            text = sdf.format(ts)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
        return text
    }


    /**
     * Requests the coupon list while the loading overlay is shown; only status 200 counts as
     * success here, unlike the 200..300 range the exchange callback accepts.
     */
    private fun fetchCards() {
        val layout = findViewById<RelativeLayout>(R.id.conpon_bg)
        LoadingHelper.showLoading(layout)
        ApiClient.fetchCoupons { status, res ->
            val l = findViewById<RelativeLayout>(R.id.conpon_bg)
            LoadingHelper.hideLoading(l)
            if (status == 200) {
                // The response must be stored before loadCoupons runs, because loadCoupons reads
                // only responseJson; rendering follows loading so the view matches the refreshed
                // lists.
                handler.post { responseJson = res; loadCoupons(); renderCoupons() }
            } else {
                showSnackbarRes(R.string.requestfailure)
            }
        }
    }

    /**
     * Sets up the title bar for the launch type, stores the session's user level, then starts the
     * first fetch. Without extras the activity finishes at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon)

        val extras = this.intent.extras
        if (extras == null) {
            finish()
            return
        }
        couponType = extras.getInt("type")

        val backButton = findViewById<ImageButton>(R.id.select_title)
        backButton.setOnClickListener {
            finish()
        }

        // Type 28001 shows the support title and a visible link that opens the coupon list. Type
        // 28002 switches to used mode and hides that link. Other values keep the layout defaults
        // and the active list.
        if (couponType == 28001) {
            val supportTitle = findViewById<TextView>(R.id.title_name)
            supportTitle.setText(R.string.support)
            val usedLink = findViewById<TextView>(R.id.title_expired)
            usedLink.visibility = View.VISIBLE
            findViewById<TextView>(R.id.title_expired).setOnClickListener {
                // Accepts a tap only if more than 1000 ms have passed since the last accepted one,
                // so quick repeated taps open the list once.
                if (System.currentTimeMillis() - lastClickTime > 1000) {
                    lastClickTime = System.currentTimeMillis()
                    Navigator.openCouponList(this)
                }
            }
        } else if (couponType == 28002) {
            showUsed = true
            val supportTitle = findViewById<TextView>(R.id.title_name)
            supportTitle.setText(R.string.title_used_coupon)
            val usedLink = findViewById<TextView>(R.id.title_expired)
            usedLink.visibility = View.INVISIBLE
        }

        //更新用户等级
        if ((RKApplication.sessionManager?.userLevel ?: 0) > 0) {
            AppPrefs.userLevel = RKApplication.sessionManager!!.userLevel
        }

        val supportTitle = findViewById<TextView>(R.id.title_name)
        supportTitle.setTextColor(resources.getColor(R.color.text_subtitle))
        backButton.setImageResource(R.drawable.back_4)

        // renderCoupons adds cards only once this is set.
        couponContainer = findViewById(R.id.coupon_sv)
        fetchCards()
    }


    /**
     * Sends EVENT_CARD_RP each time the activity is destroyed, in either mode.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventTracker.sendEvent(EventType.EVENT_CARD_RP)
    }
}
