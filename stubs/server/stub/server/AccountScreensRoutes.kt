// Part of the API server's stand-in (see StubServer.kt): VIP time, coupons (invite rewards and
// welcome discounts), binding the account's email, the share data, WeChat Pay orders and the
// in-app web pages. An order is paid only through confirmPayment, which a test calls itself.
package stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import stub.server.StubServer.Call
import stub.server.StubServer.Companion.error
import stub.server.StubServer.Companion.log
import stub.server.StubServer.Companion.ok
import stub.server.StubServer.Companion.page
import stub.server.StubServer.Companion.signedIn
import stub.server.StubServer.Reply
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.UUID
import java.util.WeakHashMap

/** The VIP time, coupons and orders of the accounts. */
class AccountScreens {

    /** A time card ([unit] 0 hours, 1 days, 2 months; [type] 0 daily, 1 one amount) or a discount card. */
    class Coupon(val id: Long, val isTimeCard: Boolean, val unit: Int, val num: Int, val type: Int,
                 val price: Double, val packageId: Int, val createdAt: Long, var expired: Long) {
        var used = false
    }

    class Plan(val id: Int, val name: String, val months: Int, val price: Double)

    class Order(val id: String, val account: Account, val plan: Plan, val coupon: Coupon?, val amount: Double) {
        var paid = false
    }

    class Membership {
        /** End of the VIP time, epoch seconds; 0 for an account that never had any. */
        var expireAt = 0L
        val coupons = ArrayList<Coupon>()
        val rewardedInvitees = HashSet<String>()
        var welcomeGiven = false
    }

    private val members = WeakHashMap<Account, Membership>()
    private val orders = HashMap<String, Order>()
    private var nextCouponId = 1L

    @Synchronized
    fun of(account: Account): Membership = members.getOrPut(account) { Membership() }

    @Synchronized
    fun addCoupon(account: Account, timeCard: Boolean, unit: Int, num: Int, type: Int, price: Double, packageId: Int, validDays: Int): Coupon {
        val now = System.currentTimeMillis()
        return Coupon(nextCouponId++, timeCard, unit, num, type, price, packageId, now, now + validDays * DAY_MS)
            .also { of(account).coupons.add(it) }
    }

    /** Adds [num] of [unit] to the account's VIP time, from now when it had run out. */
    @Synchronized
    fun extend(account: Account, unit: Int, num: Int) {
        val m = of(account)
        val cal = Calendar.getInstance()
        cal.timeInMillis = maxOf(m.expireAt * 1000, System.currentTimeMillis())
        when (unit) {
            0 -> cal.add(Calendar.HOUR_OF_DAY, num)
            1 -> cal.add(Calendar.DAY_OF_MONTH, num)
            else -> cal.add(Calendar.MONTH, num)
        }
        m.expireAt = cal.timeInMillis / 1000
    }

    @Synchronized
    fun newOrder(account: Account, plan: Plan, coupon: Coupon?): Order {
        val amount = when {
            coupon == null -> plan.price
            coupon.type == 0 -> Math.round(plan.price * coupon.price) / 100.0
            else -> maxOf(0.0, plan.price - coupon.price)
        }
        return Order("wx" + UUID.randomUUID().toString().replace("-", ""), account, plan, coupon, amount).also { orders[it.id] = it }
    }

    @Synchronized
    fun order(id: String): Order? = orders[id]

    companion object {
        const val DAY_MS = 24 * 3600 * 1000L
        /** Invitees rewarded per day; later ones wait for the next day. */
        const val MAX_REWARDS_PER_DAY = 5
        /** The WeChat app id and merchant this server takes payments for, and the key orders are signed with. */
        const val WX_APP_ID = "wx5e17ab0c4d2f0001"
        const val WX_PARTNER_ID = "1900000109"
        const val WX_KEY = "s17stubpaykey0123456789abcdefghi"

        val plans = listOf(Plan(0, "1 month", 1, 30.0), Plan(1, "3 months", 3, 80.0), Plan(2, "6 months", 6, 150.0), Plan(3, "12 months", 12, 288.0))
    }
}

private val screens = WeakHashMap<StubServer, AccountScreens>()

val StubServer.accountScreens: AccountScreens get() = synchronized(screens) { screens.getOrPut(this) { AccountScreens() } }

/** The account fields of these screens, as user info answers carry them. */
fun StubServer.membershipInfo(account: Account, into: JsonObject = JsonObject()): JsonObject = into.apply {
    val m = accountScreens.of(account)
    addProperty("email", account.email)
    addProperty("email_state", if (account.emailVerified) 2 else 1)
    addProperty("expire_time", m.expireAt)
    addProperty("user_level", if (m.expireAt * 1000 > System.currentTimeMillis()) 1 else 0)
}

/**
 * Marks order [orderId] paid, as WeChat Pay's notice would: the plan's months are added and the
 * discount card is used. Nothing but a test calls this.
 */
fun StubServer.confirmPayment(orderId: String): Boolean {
    val order = accountScreens.order(orderId) ?: return false
    synchronized(accountScreens) {
        if (order.paid) return false
        order.paid = true
        order.coupon?.let { it.used = true; it.expired = System.currentTimeMillis() }
        accountScreens.extend(order.account, 2, order.plan.months)
    }
    creditCommission(order.account, order.amount)
    log("order $orderId paid: ${order.plan.name} for ${order.account.uid}")
    return true
}

fun StubServer.accountScreensRoutes() {
    route("POST", "/user/email/bind") { call ->
        val account = call.account ?: return@route error(401, 401, "Sign in first")
        val email = call.str("email").lowercase()
        val owner = accounts.find(email)
        when {
            owner != null && owner !== account -> error(409, 1601, "This email is already registered")
            email != account.email -> error(400, 1607, "Only the account's own email can be bound")
            !accounts.useCode("email:0:$email", call.str("code")) -> error(400, 1603, "Wrong or expired code")
            else -> {
                account.emailVerified = true
                ok(membershipInfo(account))
            }
        }
    }
    route("GET", "/coupons") { call -> signedIn(call.account) { account -> ok(couponList(account)) } }
    route("POST", "/coupons/exchange") { call -> signedIn(call.account) { account -> exchange(account, call.str("id").toLongOrNull() ?: -1) } }
    route("GET", "/share/info") { call -> signedIn(call.account) { account -> ok(shareInfo(account)) } }
    route("POST", "/pay/order") { call -> signedIn(call.account) { account -> payOrder(account, call) } }

    route("GET", "/web/purchase") { call ->
        val account = accounts.byToken(call.str("token")) ?: return@route page(401, "Purchase", "<p>Sign in again to buy a plan.</p>")
        purchasePage(account, call.str("token"), call.str("coupon").toLongOrNull(), call.str("package").toIntOrNull())
    }
    route("GET", "/web/about") { call ->
        if (call.str("lang") == "ch") page(200, "了解更多", "<p>S17Ray 为你的连接加密，并按你的选择经由我们的服务器转发。</p>")
        else page(200, "Learn more", "<p>S17Ray encrypts your connection and sends the traffic you choose through our servers.</p>")
    }
    route("GET", "/web/help") { _ ->
        page(200, "Help", "<h3>Cannot connect?</h3><p>Pick another node, or switch the protocol in the settings.</p>" +
                "<h3>VIP time</h3><p>Use a time card in Coupons, or buy a plan.</p><p><a href=\"http://127.0.0.1:$port/web/share-rules\">Invite rewards</a></p>")
    }
    route("GET", "/web/feedback") { _ ->
        page(200, "Promoter help", "<p>Share your invitation code; you earn a commission on every purchase of the users who bind it.</p>")
    }
    route("GET", "/web/version") { call ->
        page(200, "Version", "<p>You have version code ${escape(call.str("version"))}.</p>")
    }
    route("GET", "/web/share-rules") { _ ->
        page(200, "Invite rewards", "<p>Each friend who registers with your invitation code gives you a 1-day time card " +
                "(at most ${AccountScreens.MAX_REWARDS_PER_DAY} a day). Your friend gets a discount card for the first month.</p>")
    }
    route("GET", "/quickq/app/sisdk/index.html") { call ->
        page(200, "S17Ray", "<p>You were invited with code <b>${escape(call.str("vcode"))}</b>. Install S17Ray and enter it when you register.</p>")
    }
    route("GET", "/desktop") { _ ->
        page(200, "S17Ray for desktop", "<p>Sign in on Windows, macOS or Linux with the same account.</p>")
    }
}

/**
 * Grants what is due first: a 1-day card per invitee (up to the daily limit), and a welcome
 * discount card to an invited account.
 */
private fun StubServer.grantRewards(account: Account) {
    val screens = accountScreens
    synchronized(screens) {
        val m = screens.of(account)
        if (account.invitedBy.isNotEmpty() && !m.welcomeGiven) {
            m.welcomeGiven = true
            screens.addCoupon(account, false, 0, 0, 0, 80.0, 0, 7)
        }
        for (invitee in accounts.invitedBy(account.inviteCode)) {
            if (invitee.uid in m.rewardedInvitees || rewardsToday(m) >= AccountScreens.MAX_REWARDS_PER_DAY) continue
            m.rewardedInvitees.add(invitee.uid)
            screens.addCoupon(account, true, 1, 1, 1, 0.0, 0, 30)
        }
    }
}

private fun rewardsToday(m: AccountScreens.Membership): Int {
    val day = SimpleDateFormat("yyyyMMdd").format(Date())
    return m.coupons.count { it.isTimeCard && SimpleDateFormat("yyyyMMdd").format(Date(it.createdAt)) == day }
}

/** Cards and rolls; a used coupon's "expired" is when it was used, so the app lists it as used. */
private fun StubServer.couponList(account: Account): JsonObject {
    grantRewards(account)
    val cards = JsonArray()
    val rolls = JsonArray()
    val created = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    synchronized(accountScreens) {
        for (c in accountScreens.of(account).coupons) {
            val o = JsonObject()
            o.addProperty("id", c.id)
            o.addProperty("type", c.type)
            o.addProperty("expired", c.expired)
            o.addProperty("created_at", created.format(Date(c.createdAt)))
            if (c.isTimeCard) {
                o.addProperty("unit", c.unit)
                o.addProperty("num", c.num)
                cards.add(o)
            } else {
                o.addProperty("price", c.price)
                o.addProperty("package", c.packageId)
                rolls.add(o)
            }
        }
    }
    return JsonObject().apply {
        add("cards", cards)
        add("rolls", rolls)
    }
}

private fun StubServer.exchange(account: Account, id: Long): Reply {
    synchronized(accountScreens) {
        val card = accountScreens.of(account).coupons.find { it.id == id && it.isTimeCard }
            ?: return error(404, 2801, "No such time card")
        val now = System.currentTimeMillis()
        if (card.used || card.expired in 1 until now) return error(400, 2802, "This card was used or has expired")
        card.used = true
        card.expired = now
        accountScreens.extend(account, card.unit, card.num)
    }
    return ok(membershipInfo(account))
}

private fun StubServer.shareInfo(account: Account): JsonObject {
    grantRewards(account)
    val m = accountScreens.of(account)
    return JsonObject().apply {
        addProperty("code", account.inviteCode)
        add("count", JsonObject().apply {
            addProperty("signup", accounts.invitedBy(account.inviteCode).size)
            addProperty("signup_everyday", synchronized(accountScreens) { rewardsToday(m) })
            addProperty("max_everyday", AccountScreens.MAX_REWARDS_PER_DAY)
        })
        add("card", JsonObject().apply {
            addProperty("unit", 1)
            addProperty("num", 1)
            addProperty("hours", 24)
        })
        addProperty("message", "Join me on S17Ray with my invitation code ${account.inviteCode}: you get a discount, I get VIP time.")
    }
}

/** A new unpaid order for plan "plan" (with discount card "coupon"), answered as WeChat Pay's app request. */
private fun StubServer.payOrder(account: Account, call: Call): Reply {
    val plan = AccountScreens.plans.find { it.id.toString() == call.str("plan") } ?: return error(400, 2901, "No such plan")
    val coupon = call.str("coupon").toLongOrNull()?.let { id ->
        synchronized(accountScreens) { accountScreens.of(account).coupons.find { it.id == id && !it.isTimeCard } }
            ?: return error(404, 2902, "No such discount card")
    }
    if (coupon != null && (coupon.used || coupon.expired in 1 until System.currentTimeMillis() || coupon.packageId != plan.id)) {
        return error(400, 2903, "This discount card cannot be used for this plan")
    }
    val order = accountScreens.newOrder(account, plan, coupon)
    // The prepayid is this server's own order id, whereas in WeChat Pay it comes from the
    // merchant's unified-order request to WeChat, which is never made here.
    val params = sortedMapOf(
        "appid" to AccountScreens.WX_APP_ID,
        "partnerid" to AccountScreens.WX_PARTNER_ID,
        "prepayid" to order.id,
        "package" to "Sign=WXPay",
        "noncestr" to UUID.randomUUID().toString().replace("-", "").take(16),
        "timestamp" to (System.currentTimeMillis() / 1000).toString())
    val signed = params.entries.joinToString("&") { "${it.key}=${it.value}" } + "&key=" + AccountScreens.WX_KEY
    val sign = MessageDigest.getInstance("MD5").digest(signed.toByteArray()).joinToString("") { "%02X".format(it) }
    log("order ${order.id}: ${plan.name} for ${account.uid}, ${order.amount} (unpaid)")
    return ok(JsonObject().apply {
        params.forEach { (k, v) -> addProperty(k, v) }
        addProperty("sign", sign)
        addProperty("amount", order.amount)
    })
}

/** The plans (or the one the discount card is for) with their prices; "Buy" starts WeChat Pay through the app. */
private fun StubServer.purchasePage(account: Account, token: String, couponId: Long?, packageId: Int?): Reply {
    val coupon = couponId?.let { id -> synchronized(accountScreens) { accountScreens.of(account).coupons.find { it.id == id && !it.isTimeCard && !it.used } } }
    val shown = AccountScreens.plans.filter { packageId == null || it.id == packageId }
    val m = accountScreens.of(account)
    val until = if (m.expireAt * 1000 > System.currentTimeMillis()) "VIP until " + SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(m.expireAt * 1000)) else "No VIP time"
    val rows = shown.joinToString("") { plan ->
        val price = if (coupon != null && coupon.packageId == plan.id) {
            if (coupon.type == 0) Math.round(plan.price * coupon.price) / 100.0 else maxOf(0.0, plan.price - coupon.price)
        } else plan.price
        "<li>${plan.name}: ¥$price <button onclick=\"buy(${plan.id})\">Buy</button></li>"
    }
    val script = """
        function buy(plan) {
          var x = new XMLHttpRequest();
          x.open('POST', '/pay/order');
          x.setRequestHeader('Content-Type', 'application/json');
          x.setRequestHeader('Authorization', '${escape(token)}');
          x.onload = function () {
            if (x.status == 200) QuickQWebView.WXPay(x.responseText);
            else document.getElementById('err').textContent = JSON.parse(x.responseText).errMsg;
          };
          x.send(JSON.stringify({plan: plan${if (coupon != null) ", coupon: ${coupon.id}" else ""}}));
        }
    """.trimIndent()
    return page(200, "Purchase", "<p>${escape(account.email)}: $until</p><ul>$rows</ul><p id=\"err\"></p><script>$script</script>")
}

private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

