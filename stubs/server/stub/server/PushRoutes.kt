// Part of the API server's stand-in (see StubServer.kt): the push registration ids the app uploads
// (its MiPush registration result), each with the account it was signed in to ("" when signed out).
package stub.server

import stub.server.StubServer.Companion.error
import stub.server.StubServer.Companion.log
import stub.server.StubServer.Companion.ok
import java.util.WeakHashMap

/** The push registration ids this server holds, each with the uid of its account. */
class Push {
    private val regIds = LinkedHashMap<String, String>()

    @Synchronized
    fun register(regId: String, uid: String) {
        regIds[regId] = uid
    }

    /** The ids registered, oldest first, with their account's uid. */
    @Synchronized
    fun regIds(): Map<String, String> = LinkedHashMap(regIds)
}

private val pushes = WeakHashMap<StubServer, Push>()

val StubServer.push: Push get() = synchronized(pushes) { pushes.getOrPut(this) { Push() } }

fun StubServer.pushRoutes() {
    route("POST", "/push/reg_id") { call ->
        val regId = call.str("reg_id").trim()
        if (regId.isEmpty()) return@route error(400, 400, "no reg_id")
        push.register(regId, call.account?.uid ?: "")
        log("push id $regId for '${call.account?.uid ?: ""}'")
        ok()
    }
}
