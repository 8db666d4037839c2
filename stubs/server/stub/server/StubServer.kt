// Stand-in for the app's API server, which cannot be had here: a small in-memory HTTP server on the
// JDK's com.sun.net.httpserver. Each area of the API registers its routes from its own file
// (AccountRoutes.kt, ...). A verification code is "sent" by printing it to this server's log.
package stub.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class StubServer(port: Int = 0) {

    /** A request: its JSON body, query parameters, the account its token belongs to, and the caller's address. */
    class Call(val body: JsonObject, val query: Map<String, String>, val account: Account?, val remote: String = "") {
        fun str(key: String): String = query[key] ?: body.get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""
    }

    class Reply(val status: Int, val body: String, val type: String = "application/json; charset=utf-8")

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val routes = HashMap<String, (Call) -> Reply>()
    val accounts = Accounts()

    val port: Int get() = http.address.port

    init {
        http.createContext("/") { handle(it) }
        accountRoutes()
        infoRoutes()
        nodeRoutes()
        accountScreensRoutes()
        promoterRoutes()
        mainRoutes()
        pushRoutes()
    }

    fun route(method: String, path: String, handler: (Call) -> Reply) {
        routes["$method $path"] = handler
    }

    fun start(): StubServer {
        http.start()
        log("listening on 127.0.0.1:$port")
        return this
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val handler = routes[ex.requestMethod + " " + ex.requestURI.path]
            if (handler == null) error(404, 404, "no such API") else {
                val text = ex.requestBody.bufferedReader().readText()
                val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
                handler(Call(body, query(ex.requestURI.rawQuery), accounts.byToken(ex.requestHeaders.getFirst("Authorization")), ex.remoteAddress.address.hostAddress))
            }
        } catch (e: Exception) {
            error(500, 500, e.toString())
        }
        val bytes = reply.body.toByteArray()
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    private fun query(raw: String?): Map<String, String> = raw?.split("&")?.filter { it.contains("=") }?.associate {
        val (k, v) = it.split("=", limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    } ?: emptyMap()

    companion object {
        fun ok(json: JsonObject = JsonObject(), status: Int = 200) = Reply(status, json.toString())

        /** The app reads errCode and errMsg from every refused request. */
        fun error(status: Int, errCode: Int, errMsg: String) = Reply(status, JsonObject().apply {
            addProperty("errCode", errCode)
            addProperty("errMsg", errMsg)
        }.toString())

        /** [block]'s answer for the signed-in [account]; 401 without one. */
        fun signedIn(account: Account?, block: (Account) -> Reply): Reply = account?.let(block) ?: error(401, 401, "Sign in first")

        /** An HTML page with [title] as its heading. */
        fun page(status: Int, title: String, body: String) = Reply(status,
            "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h2>$title</h2>$body</body></html>",
            "text/html; charset=utf-8")

        fun log(message: String) = println("[stub-server] $message")

        /** Standalone start: `StubServer [port]` (the app's default domain setting is 127.0.0.1:8017). */
        @JvmStatic
        fun main(args: Array<String>) {
            StubServer(args.firstOrNull()?.toInt() ?: 8017).start()
        }
    }
}
