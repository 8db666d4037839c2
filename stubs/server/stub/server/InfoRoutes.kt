// Part of the API server's stand-in (see StubServer.kt): the notices (placards) and their pages, the
// log store that the app's Aliyun SLS stand-in posts to (feedback, app-control logs), and the pages
// About links to (the site, the terms, the privacy policy).
package stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.WeakHashMap

/** The notices and the logs this server keeps. */
class Info {

    class Placard(val id: Int, val title: String, val summary: String, val placardAt: String)

    class StoredLog(val project: String, val topic: String, val source: String, val contents: Map<String, String>)

    private val placards = ArrayList<Placard>()
    private val logs = ArrayList<StoredLog>()

    /** Publishes a notice now; it is listed first. */
    @Synchronized
    fun addPlacard(title: String, summary: String): Placard =
        Placard(placards.size + 1, title, summary, SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())).also { placards.add(0, it) }

    @Synchronized
    fun placards(): List<Placard> = ArrayList(placards)

    @Synchronized
    fun addLog(log: StoredLog) {
        logs.add(log)
    }

    @Synchronized
    fun logs(topic: String): List<StoredLog> = logs.filter { it.topic == topic }
}

private val infos = WeakHashMap<StubServer, Info>()

val StubServer.info: Info get() = synchronized(infos) { infos.getOrPut(this) { Info() } }

fun StubServer.infoRoutes() {
    route("GET", "/placards") { _ ->
        val list = JsonArray()
        for (p in info.placards()) list.add(JsonObject().apply {
            addProperty("id", p.id)
            addProperty("title", p.title)
            addProperty("summary", p.summary)
            addProperty("placard_at", p.placardAt)
        })
        StubServer.ok(JsonObject().apply { add("placards", list) })
    }
    route("GET", "/placard") { call -> placardPage(call.str("id")) }
    route("GET", "/") { _ ->
        StubServer.page(200, "S17Ray", "<p>S17Ray encrypts your connection and sends the traffic you choose through our servers.</p>" +
                "<p><a href=\"/terms\">Terms of service</a> · <a href=\"/privacy\">Privacy policy</a></p>")
    }
    route("GET", "/terms") { _ ->
        StubServer.page(200, "Terms of service", "<p>An account is for one person. VIP time runs from its purchase or from a used time card; " +
                "a VIP node serves only while it runs. A new account has a free trial and a free data allowance.</p>")
    }
    route("GET", "/privacy") { _ ->
        StubServer.page(200, "Privacy policy", "<p>We keep your email address, the data your connections use, " +
                "the feedback you send and the apps you choose to route.</p>")
    }
    // The SLS PutLogs call: one log group of a topic and source.
    route("POST", "/logstores/app-log/shards/lb") { call ->
        val topic = call.body.get("__topic__")?.asString ?: ""
        val source = call.body.get("__source__")?.asString ?: ""
        val entries = call.body.getAsJsonArray("__logs__") ?: JsonArray()
        if (entries.size() == 0) return@route StubServer.error(400, 400, "no logs")
        for (e in entries) {
            val contents = e.asJsonObject.entrySet().associate { it.key to it.value.asString }
            info.addLog(Info.StoredLog(call.str("project"), topic, source, contents))
            StubServer.log("log $topic/$source: $contents")
        }
        StubServer.ok()
    }
}

/** The page of notice [id] (a news item is a notice too): its title and summary; 404 for an unknown id. */
fun StubServer.placardPage(id: String): StubServer.Reply = info.placards().find { it.id.toString() == id }
    ?.let { StubServer.page(200, it.title, "<p>${it.summary}</p>") } ?: StubServer.page(404, "Notice", "<p>There is no such notice.</p>")
