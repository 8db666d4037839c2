// Part of the API server's stand-in (see StubServer.kt): the accounts and their session tokens.
package stub.server

import java.util.UUID

class Account(val uid: String, val email: String, var password: String, val inviteCode: String) {
    val devices = ArrayList<String>()
}

class Accounts {
    private val byEmail = LinkedHashMap<String, Account>()
    private val tokens = HashMap<String, Account>()

    @Synchronized
    fun find(email: String): Account? = byEmail[email.lowercase()]

    @Synchronized
    fun create(email: String, password: String, inviteCode: String): Account =
        Account((100000 + byEmail.size).toString(), email.lowercase(), password, inviteCode).also { byEmail[it.email] = it }

    @Synchronized
    fun newToken(account: Account): String = UUID.randomUUID().toString().also { tokens[it] = account }

    @Synchronized
    fun byToken(token: String?): Account? = token?.let { tokens[it] }
}
