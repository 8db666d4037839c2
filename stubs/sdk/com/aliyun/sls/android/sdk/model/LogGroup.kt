// Stand-in for the Aliyun Log Service (SLS) Android SDK, which cannot be had here: the logs of one
// topic and source, sent together in the service's JSON form.
package com.aliyun.sls.android.sdk.model

import org.json.JSONArray
import org.json.JSONObject

class LogGroup(private val topic: String, private val source: String) {

    private val logs = ArrayList<Log>()

    fun PutLog(log: Log) {
        logs.add(log)
    }

    fun LogGroupToJsonString(): String = JSONObject()
        .put("__topic__", topic)
        .put("__source__", source)
        .put("__logs__", JSONArray(logs.map { JSONObject(it.GetContent()) }))
        .toString()
}
