// Stand-in for the Xiaomi MiPush SDK's MiPushCommandMessage (com.xiaomi.mipush.sdk), which cannot be
// had here: the result of a command (register, subscribe-topic, ...) as the SDK hands it to the
// app's PushMessageReceiver; resultCode 0 is success, the arguments are the command's values.
package com.xiaomi.mipush.sdk

import java.io.Serializable

class MiPushCommandMessage(
    var command: String,
    var commandArguments: List<String>?,
    var resultCode: Long,
    var reason: String = ""
) : Serializable
