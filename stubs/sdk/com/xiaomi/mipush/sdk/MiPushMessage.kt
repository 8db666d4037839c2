// Stand-in for the Xiaomi MiPush SDK's MiPushMessage (com.xiaomi.mipush.sdk), which cannot be had
// here: a push message as the SDK hands it to the app's PushMessageReceiver.
package com.xiaomi.mipush.sdk

import java.io.Serializable

/**
 * Carries only these fields; the SDK's message also has an id, a title, a description and extras.
 */
class MiPushMessage : Serializable {
    var content: String = ""
    var topic: String = ""
    var alias: String = ""
    var userAccount: String = ""
    /** The message was shown as a notification (a tap on it comes as a click), not passed through. */
    var isNotified: Boolean = false
}
