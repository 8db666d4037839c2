/*
 * Sends JSON requests to the API base on a background thread and passes the status and body to a
 * callback on that thread. A request can be tied to a view. Its connection is then tracked in
 * inFlight until it ends, so cancelRequests can disconnect everything started for that view and
 * hide its overlay.
 */
package net.s17s.s17ray.utils

import android.app.Activity
import android.view.View
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.config.ApiUrls
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * HTTP layer under ApiClient: JSON requests to the API server. Callbacks get (HTTP status, or 0
 * when there was no response; body text) on a worker thread.
 */
object ApiService {

    /**
     * Worker threads and the caller of cancelRequests share this map, so every access holds its
     * lock.
     */
    private val inFlight = HashMap<View, MutableList<HttpURLConnection>>()

    fun request(method: String, path: String, body: JSONObject? = null, view: View? = null, cb: (Int, String) -> Unit) {
        ThreadUtils.runInBackground {
            var code = 0
            var text = ""
            val conn = URL(ApiUrls.apiBase() + path).openConnection() as HttpURLConnection
            if (view != null) synchronized(inFlight) { inFlight.getOrPut(view) { ArrayList() }.add(conn) }
            try {
                conn.requestMethod = method
                conn.connectTimeout = 10000
                conn.readTimeout = 15000
                conn.setRequestProperty("Content-Type", "application/json")
                // When the session has a non-empty token, it is sent unchanged as the
                // Authorization header.
                RKApplication.sessionManager?.token?.let { if (it.isNotEmpty()) conn.setRequestProperty("Authorization", it) }
                if (body != null) {
                    conn.doOutput = true
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                code = conn.responseCode
                // Statuses of 400 and up are read from the error stream; when that stream is
                // missing, the body is empty. Any exception leaves code 0 and an empty body.
                text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            } catch (e: Exception) {
                code = 0
            } finally {
                if (view != null) synchronized(inFlight) { inFlight[view]?.remove(conn) }
            }
            // The callback runs even after cancelRequests, so callers must check whether their
            // screen still wants the answer.
            cb(code, text)
        }
    }

    /** Drops the requests tied to the view and its loading overlay. */
    fun cancelRequests(activity: Activity, view: View) {
        synchronized(inFlight) { inFlight.remove(view) }?.forEach { it.disconnect() }
        LoadingHelper.hideLoading(view)
    }

    /** Hands the push registration id to the server, with the account when signed in; the answer is not used. */
    fun uploadRegId(regId: String) = request("POST", "/push/reg_id", JSONObject().put("reg_id", regId)) { code, _ ->
        if (code !in 200..300) android.util.Log.w("ApiService", "push id not uploaded: $code")
    }
}
