// Part of the API server's stand-in (see StubServer.kt): the account's user info and the promoter
// (referral) area: binding another account's invitation code, verifying the phone with an SMS code,
// the users who bound the account's code, commissions, and withdraw requests with their records.
// A commission is credited only through creditCommission, which a payment (or a test) calls.
package stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import stub.server.StubServer.Call
import stub.server.StubServer.Companion.error
import stub.server.StubServer.Companion.log
import stub.server.StubServer.Companion.ok
import stub.server.StubServer.Companion.signedIn
import stub.server.StubServer.Reply
import java.text.SimpleDateFormat
import java.util.Date
import java.util.WeakHashMap

/** The promoter figures of the accounts. */
class Promoters {

    class Commission(val from: Account, val amount: Double, val createdAt: Long)

    class Withdraw(val amount: Double, val alipayAccount: String, val alipayName: String, val alipayPhone: String, val createdAt: Long)

    class Promoter {
        /** The area code of the verified phone (Account.tel holds area code and number). */
        var areaCode = ""
        var alipayAccount = ""
        var alipayName = ""
        var alipayPhone = ""
        val commissions = ArrayList<Commission>()
        val withdraws = ArrayList<Withdraw>()

        val totalCommission: Double get() = commissions.sumOf { it.amount }

        /** Commission not yet asked for. */
        val balance: Double get() = totalCommission - withdraws.sumOf { it.amount }
    }

    private val promoters = WeakHashMap<Account, Promoter>()

    @Synchronized
    fun of(account: Account): Promoter = promoters.getOrPut(account) { Promoter() }

    companion object {
        /** The promoter's share of what an invited user pays. */
        const val COMMISSION_RATE = 0.3
        /** One level per this many invited users, from level 1. */
        const val USERS_PER_LEVEL = 10
    }
}

private val promoterStates = WeakHashMap<StubServer, Promoters>()

val StubServer.promoters: Promoters get() = synchronized(promoterStates) { promoterStates.getOrPut(this) { Promoters() } }

/**
 * Credits the inviter of [payer] (if any) with its share of [paid]; a payment that is confirmed
 * calls this. Returns the amount credited, 0 when the payer was invited by nobody.
 */
fun StubServer.creditCommission(payer: Account, paid: Double): Double {
    val inviter = payer.invitedBy.takeIf { it.isNotEmpty() }?.let { accounts.findByInviteCode(it) } ?: return 0.0
    val amount = Math.round(paid * Promoters.COMMISSION_RATE * 100) / 100.0
    synchronized(promoters) { promoters.of(inviter).commissions.add(Promoters.Commission(payer, amount, System.currentTimeMillis())) }
    log("commission $amount for ${inviter.uid} from ${payer.uid}")
    return amount
}

fun StubServer.promoterRoutes() {
    route("GET", "/user/info") { call -> signedIn(call.account) { ok(userInfo(it)) } }
    route("POST", "/promoter/bind") { call -> signedIn(call.account) { bindCode(it, call.str("code")) } }
    route("POST", "/promoter/tel") { call -> signedIn(call.account) { bindTel(it, call) } }
    route("GET", "/promoter/promoters") { call ->
        signedIn(call.account ?: accounts.byToken(call.str("token"))) { account ->
            val invited = accounts.invitedBy(account.inviteCode)
            page(call, invited, "promoters") { JsonObject().apply {
                addProperty("email", it.email)
                addProperty("email_status", if (it.emailVerified) 1 else 0)
            } }
        }
    }
    route("GET", "/promoter/commissions") { call ->
        signedIn(call.account) { account ->
            val list = synchronized(promoters) { promoters.of(account).commissions.reversed() }
            page(call, list, "commissions") { JsonObject().apply {
                addProperty("email", it.from.email)
                addProperty("amount", it.amount)
                addProperty("created_at", date(it.createdAt))
            } }
        }
    }
    route("GET", "/promoter/withdraws") { call ->
        signedIn(call.account) { account ->
            if (call.str("uid") != account.uid) return@signedIn error(403, 2201, "These records belong to another account")
            val list = synchronized(promoters) { promoters.of(account).withdraws.reversed() }
            page(call, list, "withdraws") { withdrawJson(it) }
        }
    }
    route("POST", "/promoter/withdraw") { call -> signedIn(call.account) { withdraw(it, call) } }
}

private fun date(ms: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(ms))

/** Items offset..offset+limit of [items] under [key], with the total as "count". */
private fun <T> page(call: Call, items: List<T>, key: String, json: (T) -> JsonObject): Reply {
    val offset = call.str("offset").toIntOrNull() ?: return error(400, 400, "Bad offset")
    val limit = call.str("limit").toIntOrNull() ?: return error(400, 400, "Bad limit")
    if (offset < 0 || limit < 1) return error(400, 400, "Bad offset or limit")
    val array = JsonArray()
    items.drop(offset).take(limit).forEach { array.add(json(it)) }
    return ok(JsonObject().apply {
        addProperty("count", items.size)
        add(key, array)
    })
}

/** The account as the app's UserInfo reads it, with the fields of the account screens. */
private fun StubServer.userInfo(account: Account): JsonObject {
    val p = promoters.of(account)
    val json = JsonObject()
    synchronized(promoters) {
        json.addProperty("uid", account.uid)
        json.addProperty("tel", if (p.areaCode.isEmpty()) account.tel else "+" + p.areaCode + " " + account.tel.removePrefix(p.areaCode))
        // The app compares a typed code, lower-cased, with its own code.
        json.addProperty("invite_code", account.inviteCode.lowercase())
        json.addProperty("bind_code", account.invitedBy.lowercase())
        json.addProperty("balance", p.balance)
        json.addProperty("commission", p.totalCommission)
        json.addProperty("withdraw_account", account.tel)
        json.addProperty("alipay_account", p.alipayAccount)
        json.addProperty("alipay_name", p.alipayName)
        json.addProperty("alipay_phone", p.alipayPhone)
        val invited = accounts.invitedBy(account.inviteCode).size
        json.addProperty("sub_user_count", invited)
        json.addProperty("level", 1 + invited / Promoters.USERS_PER_LEVEL)
    }
    return membershipInfo(account, json)
}

/** Another account's code, once; the account's own code and unknown codes are refused. */
private fun StubServer.bindCode(account: Account, code: String): Reply {
    val inviter = accounts.findByInviteCode(code.trim())
    return when {
        inviter == null -> error(404, 2101, "No account has this invitation code")
        inviter === account -> error(400, 2102, "You cannot bind your own invitation code")
        account.invitedBy.isNotEmpty() -> error(409, 2103, "An invitation code is already bound")
        else -> {
            account.invitedBy = inviter.inviteCode
            log("${account.uid} bound the code of ${inviter.uid}")
            ok(userInfo(account))
        }
    }
}

/** Verifies the phone with the SMS code /code/sms printed for it; the account may then withdraw. */
private fun StubServer.bindTel(account: Account, call: Call): Reply {
    val area = call.str("area_code")
    val tel = area + call.str("phone")
    val owner = accounts.findByTel(tel)
    return when {
        account.tel.isNotEmpty() -> error(409, 2104, "The phone is already verified")
        owner != null && owner !== account -> error(409, 2105, "This phone belongs to another account")
        !accounts.useCode("sms:$tel", call.str("code")) -> error(400, 1603, "Wrong or expired code")
        else -> {
            synchronized(promoters) { promoters.of(account).areaCode = area }
            account.tel = tel
            ok(userInfo(account))
        }
    }
}

private fun withdrawJson(w: Promoters.Withdraw) = JsonObject().apply {
    addProperty("amount", w.amount)
    addProperty("alipay_account", w.alipayAccount)
    // 0: waiting to be paid; this stand-in pays nothing out.
    addProperty("status", 0)
    addProperty("created_at", date(w.createdAt))
}

/** A request for part of the balance, by a verified promoter, to a complete Alipay account. */
private fun StubServer.withdraw(account: Account, call: Call): Reply {
    val amount = call.str("amount").toDoubleOrNull()
    val alipay = listOf(call.str("alipay_account"), call.str("alipay_name"), call.str("alipay_phone"))
    val p = promoters.of(account)
    synchronized(promoters) {
        return when {
            account.tel.isEmpty() -> error(403, 2202, "Verify your phone before withdrawing")
            amount == null || amount.isNaN() || amount <= 0 -> error(400, 2203, "Invalid amount")
            alipay.any { it.isBlank() } -> error(400, 2204, "Fill in the Alipay account, name and phone")
            amount > p.balance + 1e-9 -> error(400, 2205, "The amount is more than the balance")
            else -> {
                val w = Promoters.Withdraw(amount, alipay[0], alipay[1], alipay[2], System.currentTimeMillis())
                p.withdraws.add(w)
                p.alipayAccount = alipay[0]
                p.alipayName = alipay[1]
                p.alipayPhone = alipay[2]
                log("withdraw $amount requested by ${account.uid} to ${alipay[0]}")
                ok(withdrawJson(w))
            }
        }
    }
}
