// Stand-in for the Aliyun Log Service (SLS) Android SDK, which cannot be had here: the client posts
// a log group to the service's PutLogs path (/logstores/<store>/shards/lb) on the endpoint it was
// made with, on a worker thread, as the SDK's asyncPostLog does.
package com.aliyun.sls.android.sdk

import com.aliyun.sls.android.sdk.request.PostLogRequest
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class LOGClient(private val endpoint: String) {

    fun asyncPostLog(request: PostLogRequest) {
        Thread {
            try {
                val url = endpoint + "/logstores/" + request.mLogStoreName + "/shards/lb?project=" + URLEncoder.encode(request.mProject, "UTF-8")
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                // No Authorization or x-log-* signature headers are sent, unlike the SDK, which
                // signs every PutLogs request with its credentials.
                conn.setRequestProperty("Content-Type", "application/json")
                conn.outputStream.use { it.write(request.mLogGroup.LogGroupToJsonString().toByteArray()) }
                if (conn.responseCode >= 300) android.util.Log.w("LOGClient", "log store answered " + conn.responseCode)
                conn.disconnect()
            } catch (e: Exception) {
                android.util.Log.w("LOGClient", "log not sent", e)
            }
        }.start()
    }
}
