// Part of the API server's stand-in (see StubServer.kt): the accounts with their devices and
// session tokens, and the verification codes sent to addresses.
package stub.server

import java.util.UUID
import kotlin.random.Random

/** A device an account is signed in on, as the app describes itself at sign-in. */
class Device(val id: String, val name: String, val model: String, val platform: String)

class Account(val uid: String, val email: String, var password: String, var invitedBy: String) {
    /** The code others give at registration to be invited by this account. */
    val inviteCode: String = uid.toLong().toString(36).uppercase()
    /** Bound phone: area code and number in digits (e.g. "85261234567"); empty when none. */
    var tel = ""
    var emailVerified = false
    /** The app shows this account its log window; off unless a test marks it. */
    var logScene = false
    val devices = ArrayList<Device>()
}

class Accounts {
    private class Code(val value: String, val issuedAt: Long) {
        var used = false
    }

    private val byEmail = LinkedHashMap<String, Account>()
    private val tokens = HashMap<String, Account>()
    /** Keyed by where the code went: "email:<purpose>:<address>" or "sms:<area code><number>". */
    private val codes = HashMap<String, Code>()

    @Synchronized
    fun find(email: String): Account? = byEmail[email.lowercase()]

    @Synchronized
    fun findByUid(uid: String): Account? = byEmail.values.find { it.uid == uid }

    @Synchronized
    fun findByTel(tel: String): Account? = byEmail.values.find { it.tel.isNotEmpty() && it.tel == tel }

    @Synchronized
    fun findByInviteCode(code: String): Account? = byEmail.values.find { it.inviteCode.equals(code, ignoreCase = true) }

    /** The accounts registered with invitation code [code]. */
    @Synchronized
    fun invitedBy(code: String): List<Account> = byEmail.values.filter { it.invitedBy.isNotEmpty() && it.invitedBy.equals(code, ignoreCase = true) }

    @Synchronized
    fun create(email: String, password: String, invitedBy: String): Account =
        Account((100000 + byEmail.size).toString(), email.lowercase(), password, invitedBy).also { byEmail[it.email] = it }

    @Synchronized
    fun newToken(account: Account): String = UUID.randomUUID().toString().also { tokens[it] = account }

    @Synchronized
    fun byToken(token: String?): Account? = token?.let { tokens[it] }

    /** Ends session [token] of [account] (a sign-out); false when it is no token of that account. */
    @Synchronized
    fun dropToken(token: String, account: Account): Boolean = tokens[token] === account && tokens.remove(token) != null

    /** A new six-digit code for [to], or null while the last one is younger than [RESEND_MS]. */
    @Synchronized
    fun issueCode(to: String): String? {
        val now = System.currentTimeMillis()
        codes[to]?.let { if (now - it.issuedAt < RESEND_MS) return null }
        return Random.nextInt(100000, 1000000).toString().also { codes[to] = Code(it, now) }
    }

    /** True once for the code last issued to [to], while it is younger than [CODE_TTL_MS]. */
    @Synchronized
    fun useCode(to: String, value: String): Boolean {
        val code = codes[to] ?: return false
        if (code.used || code.value != value || System.currentTimeMillis() - code.issuedAt > CODE_TTL_MS) return false
        code.used = true
        return true
    }

    /** The code last issued to [to], as the server's log printed it. */
    @Synchronized
    fun lastCode(to: String): String? = codes[to]?.value

    companion object {
        /** A new device beyond this many is refused with errCode 3303. */
        const val MAX_DEVICES = 3
        /** A code may be asked again after this long (the app counts down 60 s too). */
        const val RESEND_MS = 60_000L
        const val CODE_TTL_MS = 10 * 60_000L
    }
}
