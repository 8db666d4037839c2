/*
 * Holds the account's fields as plain values that only applyResponse changes, except webToken,
 * which callers set directly. Each response is merged in rather than replacing the object. A key
 * it carries overwrites the field, and a key it lacks leaves the field as it was, so a partial
 * answer such as the session check's only touches its own figures. Every field starts empty or
 * zero until the first response.
 */
package net.s17s.s17ray.data

import net.s17s.s17ray.utils.ThreadUtils

/**
 * The signed-in user's account data as the server's user info JSON gives it, including the
 * promoter figures. Held by the session as `userInfo`; filled by `applyResponse`.
 */
class UserInfo {
    /**
     * Stays empty until a response gives a phone number; isTelBound reads it.
     */
    var tel = ""
        private set
    /** The user's own invitation code, which others bind. */
    var inviteCode = ""
        private set
    /** The code of the promoter who invited this user; empty until one is bound. */
    var bindCode = ""
        private set
    /** Commission that can still be withdrawn. */
    var balance = 0.0
        private set
    /** Commission earned in all. */
    var totalCommission = 0.0
        private set
    /** The verified account withdrawals are paid for; empty until the promoter is verified. */
    var withdrawAccount = ""
        private set
    /**
     * Each of the three Alipay fields comes from its own key, separate from withdrawAccount.
     */
    var alipayAccount = ""
        private set
    var alipayName = ""
        private set
    var alipayPhone = ""
        private set
    var subUserCount = 0
        private set
    var level = 0
        private set

    /** The account's email, and its state: 0 none, 1 given but not confirmed, 2 confirmed (bound). */
    var email = ""
        private set
    var emailState = 0
        private set
    /** When the account's VIP time ends, epoch seconds; 0 when it never had any. */
    var expireTime = 0
        private set
    /** The account's plan level; 0 for a free account. */
    var userLevel = 0
        private set

    /**
     * True for any non-empty tel, whatever its form.
     */
    val isTelBound: Boolean get() = tel.isNotEmpty()

    // ---- the main screen's figures (the session check's answer)

    /** 1 when the account checked in today. */
    var checkinStatus = 0
        private set
    /** 0 a free account, 1 one with VIP time. */
    var planType = 0
        private set
    var vipLevel = 0
        private set
    /** Bytes of data the account may still use; 0 or less when none is left. */
    var remainingFlow = 0L
        private set
    /** The server's session of the account (web pages and web tokens go with it). */
    var sessionId = ""
        private set
    /** The token the purchase pages take (ApiClient.requestWebToken). */
    var webToken = ""

    /** Takes the fields a user info response carries; fields it lacks keep their values. */
    @Synchronized
    fun applyResponse(json: String) {
        // Text that parseJsonObject cannot return as an object changes nothing. Because the method
        // is synchronized, two responses applied at once are written one after the other, not
        // interleaved.
        val o = ThreadUtils.parseJsonObject(json) ?: return
        // Each opt call falls back to the field's current value, so a missing key keeps it. For
        // example, a response holding only balance 3.5 changes balance and nothing else.
        tel = o.optString("tel", tel)
        inviteCode = o.optString("invite_code", inviteCode)
        bindCode = o.optString("bind_code", bindCode)
        balance = o.optDouble("balance", balance)
        totalCommission = o.optDouble("commission", totalCommission)
        withdrawAccount = o.optString("withdraw_account", withdrawAccount)
        alipayAccount = o.optString("alipay_account", alipayAccount)
        alipayName = o.optString("alipay_name", alipayName)
        alipayPhone = o.optString("alipay_phone", alipayPhone)
        subUserCount = o.optInt("sub_user_count", subUserCount)
        level = o.optInt("level", level)
        email = o.optString("email", email)
        emailState = o.optInt("email_state", emailState)
        expireTime = o.optInt("expire_time", expireTime)
        userLevel = o.optInt("user_level", userLevel)
        checkinStatus = o.optInt("checkin_status", checkinStatus)
        planType = o.optInt("plan_type", planType)
        vipLevel = o.optInt("vip_level", vipLevel)
        // A Long, because a byte count can pass the Int range.
        remainingFlow = o.optLong("remaining_flow", remainingFlow)
        sessionId = o.optString("session_id", sessionId)
    }
}
