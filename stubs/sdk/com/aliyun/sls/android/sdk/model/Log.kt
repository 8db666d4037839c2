// Stand-in for the Aliyun Log Service (SLS) Android SDK, which cannot be had here: one log entry,
// its contents as key/value pairs stamped with the time it was made.
package com.aliyun.sls.android.sdk.model

class Log {

    private val content = LinkedHashMap<String, Any>()

    init {
        content["__time__"] = System.currentTimeMillis() / 1000
    }

    fun PutContent(key: String, value: String) {
        content[key] = value
    }

    fun GetContent(): Map<String, Any> = content
}
