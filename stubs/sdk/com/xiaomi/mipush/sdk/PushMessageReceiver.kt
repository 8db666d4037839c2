// Stand-in for the Xiaomi MiPush SDK's PushMessageReceiver (com.xiaomi.mipush.sdk), which cannot be
// had here. The SDK (its client MiPushClient) broadcasts to the app's receiver: RECEIVE_MESSAGE with a
// message or a command result, MESSAGE_ARRIVED with a message shown as a notification, ERROR with the
// runtime permissions it lacks; this base class hands each to the callback the SDK calls for it.
package com.xiaomi.mipush.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class PushMessageReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val message = intent?.getSerializableExtra(MiPushClient.KEY_MESSAGE) as? MiPushMessage
        val command = intent?.getSerializableExtra(MiPushClient.KEY_COMMAND) as? MiPushCommandMessage
        when (intent?.action) {
            MiPushClient.ACTION_MESSAGE_ARRIVED -> if (message != null) onNotificationMessageArrived(context, message)
            MiPushClient.ACTION_RECEIVE_MESSAGE -> {
                if (message != null) {
                    if (message.isNotified) onNotificationMessageClicked(context, message)
                    else onReceivePassThroughMessage(context, message)
                }
                if (command != null) {
                    if (command.command == MiPushClient.COMMAND_REGISTER) onReceiveRegisterResult(context, command)
                    onCommandResult(context, command)
                }
            }
            MiPushClient.ACTION_ERROR -> intent.getStringArrayExtra(MiPushClient.KEY_PERMISSIONS)?.let { onRequirePermissions(context, it) }
        }
    }

    open fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage?) {}

    open fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) {}

    open fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?) {}

    open fun onCommandResult(context: Context?, message: MiPushCommandMessage?) {}

    open fun onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage?) {}

    open fun onRequirePermissions(context: Context?, permissions: Array<out String>?) {}
}
