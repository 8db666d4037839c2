// Part of the API server's stand-in (see StubServer.kt): registration, sign-in with the device
// limit, codes sent by email or SMS (printed to the log), email verification and password reset.
package stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import stub.server.StubServer.Call
import stub.server.StubServer.Companion.error
import stub.server.StubServer.Companion.log
import stub.server.StubServer.Companion.ok
import stub.server.StubServer.Reply

fun StubServer.accountRoutes() {
    route("POST", "/user/register") { register(it) }
    route("POST", "/user/login") { signIn(it) }
    route("POST", "/code/email") { emailCode(it) }
    route("POST", "/code/sms") { call ->
        val to = call.str("area_code") + call.str("phone")
        if (!to.matches(Regex("[0-9]{6,20}"))) error(400, 1600, "Invalid phone number")
        else sendCode("sms:$to", "+" + call.str("area_code") + " " + call.str("phone"))
    }
    route("POST", "/user/email/verify") { call ->
        val account = accounts.find(call.str("email"))
        when {
            account == null -> error(404, 1602, "No account with this email")
            !accounts.useCode("email:2:" + account.email, call.str("code")) -> error(400, 1603, "Wrong or expired code")
            else -> {
                account.emailVerified = true
                ok(JsonObject().apply { addProperty("email", account.email) })
            }
        }
    }
    route("POST", "/user/password/reset") { call ->
        val area = call.str("area_code")
        val to = if (area.isEmpty()) "email:1:" + call.str("account").lowercase() else "sms:$area" + call.str("account")
        val account = if (area.isEmpty()) accounts.find(call.str("account")) else accounts.findByTel(area + call.str("account"))
        when {
            account == null -> error(404, 1602, "No such account")
            !validPassword(call.str("password")) -> error(400, 1606, "The password must have 6 to 16 characters")
            !accounts.useCode(to, call.str("code")) -> error(400, 1603, "Wrong or expired code")
            else -> {
                account.password = call.str("password")
                ok()
            }
        }
    }
    route("POST", "/user/device/unbind") { call ->
        val account = accounts.findByUid(call.str("uid"))
        if (account != null && account.devices.removeIf { it.id == call.str("device_id") }) Reply(204, "")
        else error(404, 3304, "No such device")
    }
}

private fun validPassword(password: String) = password.length in 6..16

private fun device(call: Call): Device? {
    val d = call.body.get("device")?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
    fun s(key: String) = d.get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""
    return Device(s("device_id"), s("device_name"), s("device_model"), s("platform")).takeIf { it.id.isNotEmpty() }
}

/** The account as sign-in and registration answer it, with a new session token. */
private fun StubServer.session(account: Account) = ok(JsonObject().apply {
    addProperty("uid", account.uid)
    addProperty("token", accounts.newToken(account))
    addProperty("email", account.email)
    addProperty("tel", account.tel)
})

private fun StubServer.register(call: Call): Reply {
    val email = call.str("email")
    val invite = call.str("invite_code")
    val device = device(call) ?: return error(400, 400, "No device given")
    return when {
        !email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) -> error(400, 1600, "Invalid email")
        !validPassword(call.str("password")) -> error(400, 1606, "The password must have 6 to 16 characters")
        accounts.find(email) != null -> error(409, 1601, "This email is already registered")
        invite.isNotEmpty() && accounts.findByInviteCode(invite) == null -> error(400, 1604, "Invalid invitation code")
        else -> {
            val account = accounts.create(email, call.str("password"), invite.uppercase())
            account.devices.add(device)
            log("registered ${account.email} as ${account.uid}")
            session(account)
        }
    }
}

/** A known device signs in; a new one takes a free place, or is refused with the account's devices (3303). */
private fun StubServer.signIn(call: Call): Reply {
    val account = accounts.find(call.str("email"))
    val device = device(call) ?: return error(400, 400, "No device given")
    if (account == null || account.password != call.str("password")) return error(401, 3301, "Wrong email or password")
    synchronized(account) {
        if (account.devices.none { it.id == device.id }) {
            if (account.devices.size >= Accounts.MAX_DEVICES) {
                val reply = JsonObject().apply {
                    addProperty("errCode", 3303)
                    addProperty("errMsg", "Device limit reached")
                    add("devices", JsonArray().apply {
                        account.devices.forEach { d ->
                            add(JsonObject().apply {
                                addProperty("uid", account.uid)
                                addProperty("device_id", d.id)
                                addProperty("device_name", d.name)
                                addProperty("device_model", d.model)
                                addProperty("platform", d.platform)
                            })
                        }
                    })
                }
                return Reply(403, reply.toString())
            }
            account.devices.add(device)
        }
    }
    return session(account)
}

/**
 * Purpose 0 binds an email (a free one, or the caller's own), 1 resets the password, 2 verifies the
 * account's email. The bind screen takes only 200 as sent, the verify screen only 202.
 */
private fun StubServer.emailCode(call: Call): Reply {
    val email = call.str("email").lowercase()
    val type = call.str("type")
    val account = accounts.find(email)
    return when {
        type != "0" && type != "1" && type != "2" -> error(400, 400, "Unknown code type")
        type == "0" && account != null && account !== call.account -> error(409, 1601, "This email is already registered")
        type != "0" && account == null -> error(404, 1602, "No account with this email")
        else -> sendCode("email:$type:$email", email, if (type == "2") 202 else 200)
    }
}

/** "Sends" a code by printing it to the log; [status] (202), or 1605 while the last one is under a minute old. */
private fun StubServer.sendCode(key: String, address: String, status: Int = 202): Reply {
    val code = accounts.issueCode(key) ?: return error(429, 1605, "Too many code requests, try again later")
    log("verification code for $address: $code")
    return ok(status = status)
}
