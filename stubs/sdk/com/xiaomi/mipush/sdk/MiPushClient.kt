// Stand-in for the Xiaomi MiPush SDK's client MiPushClient (com.xiaomi.mipush.sdk), which cannot be
// had here.
// There is no push service: the registration id is made and kept on the device, the topics are kept
// in the SDK's preferences, and each command's result is broadcast to the app's PushMessageReceiver
// as the SDK does. Registration first asks for the runtime permissions the SDK needs (ERROR broadcast).
package com.xiaomi.mipush.sdk

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Process
import java.util.UUID

object MiPushClient {
    const val ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE"
    const val ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED"
    const val ACTION_ERROR = "com.xiaomi.mipush.ERROR"
    const val KEY_MESSAGE = "key_message"
    const val KEY_COMMAND = "key_command"
    const val KEY_PERMISSIONS = "key_permissions"
    const val COMMAND_REGISTER = "register"
    const val COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic"
    const val COMMAND_UNSUBSCRIBE_TOPIC = "unsubscibe-topic"

    private val PERMISSIONS = arrayOf(Manifest.permission.READ_PHONE_STATE)

    @JvmStatic
    fun registerPush(context: Context, appId: String, appKey: String) {
        val missing = PERMISSIONS.filter { context.checkPermission(it, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            send(context, Intent(ACTION_ERROR).putExtra(KEY_PERMISSIONS, missing.toTypedArray()))
            return
        }
        val prefs = prefs(context)
        val regId = prefs.getString("reg_id", null) ?: UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString("reg_id", regId).putString("app_id", appId).putString("app_key", appKey).apply()
        sendCommand(context, COMMAND_REGISTER, regId)
    }

    /** Ignored before a registration, as the SDK does. */
    @JvmStatic
    fun subscribe(context: Context?, topic: String, category: String?) {
        if (context != null) changeTopic(context, topic, true)
    }

    @JvmStatic
    fun unsubscribe(context: Context?, topic: String, category: String?) {
        if (context != null) changeTopic(context, topic, false)
    }

    @JvmStatic
    fun getAllTopic(context: Context): List<String> = prefs(context).getStringSet("topics", emptySet())!!.sorted()

    private fun changeTopic(context: Context, topic: String, subscribe: Boolean) {
        val prefs = prefs(context)
        if (prefs.getString("reg_id", null) == null) return
        val topics = HashSet(prefs.getStringSet("topics", emptySet())!!)
        if (subscribe) topics.add(topic) else topics.remove(topic)
        prefs.edit().putStringSet("topics", topics).apply()
        sendCommand(context, if (subscribe) COMMAND_SUBSCRIBE_TOPIC else COMMAND_UNSUBSCRIBE_TOPIC, topic)
    }

    private fun sendCommand(context: Context, command: String, argument: String) =
        send(context, Intent(ACTION_RECEIVE_MESSAGE).putExtra(KEY_COMMAND, MiPushCommandMessage(command, listOf(argument), 0)))

    private fun send(context: Context, intent: Intent) = context.sendBroadcast(intent.setPackage(context.packageName))

    private fun prefs(context: Context) = context.getSharedPreferences("mipush_extra", Context.MODE_PRIVATE)
}
