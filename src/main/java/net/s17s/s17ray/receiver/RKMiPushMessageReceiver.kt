/*
 * Receives push SDK callbacks and keeps the latest message, topic, alias, account, registration id
 * and accept-time window in this receiver's fields. Message callbacks store the content and the
 * first non-empty of topic, alias or user account. Only message arrival forwards the content to
 * the session manager. A register result uploads a non-empty id, then resets topic subscriptions
 * to a general channel plus a region channel. When the SDK asks for permissions, a permission
 * screen is opened.
 */
package net.s17s.s17ray.receiver

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.utils.ApiService
import net.s17s.s17ray.view.secondary.RKPermissionActivity

class RKMiPushMessageReceiver : PushMessageReceiver() {
    /**
     * Set only by a register command whose result code is 0; the upload step reads it.
     */
    private var mRegId: String? = null
    private var mResultCode = -1L
    private var mReason: String = ""
    private var mCommand: String = ""
    private var mMessage: String = ""
    private var mTopic: String? = null
    private var mAlias: String? = null
    private var mUserAccount: String = ""
    private var mStartTime: String? = null
    private var mEndTime: String? = null

    override fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage?) {
        // The !! throws a NullPointerException if the SDK passes no message.
        mMessage = message!!.content
        // Only one kind is stored per message: topic wins, then alias, then account. For example,
        // a message with both topic and alias updates only mTopic, and the fields not chosen keep
        // their earlier values.
        if (!TextUtils.isEmpty(message.topic)) {
            mTopic = message.topic
        } else if (!TextUtils.isEmpty(message.alias)) {
            mAlias = message.alias
        } else if (!TextUtils.isEmpty(message.userAccount)) {
            mUserAccount = message.userAccount
        }
    }

    override fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) {
        mMessage = message!!.content
        if (!TextUtils.isEmpty(message.topic)) {
            mTopic = message.topic
        } else if (!TextUtils.isEmpty(message.alias)) {
            mAlias = message.alias
        } else if (!TextUtils.isEmpty(message.userAccount)) {
            mUserAccount = message.userAccount
        }
    }

    override fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?) {
        mMessage = message!!.content
        if (!TextUtils.isEmpty(message.topic)) {
            mTopic = message.topic
        } else if (!TextUtils.isEmpty(message.alias)) {
            mAlias = message.alias
        } else if (!TextUtils.isEmpty(message.userAccount)) {
            mUserAccount = message.userAccount
        }

        // Arrival is the only callback that passes the content on, and the !! throws if the
        // session manager is not set yet.
        RKApplication.sessionManager!!.onPushMessage(mMessage)
    }

    override fun onCommandResult(context: Context?, message: MiPushCommandMessage?) {
        val command = message!!.command
        val arguments = message.commandArguments
        var cmdArg1: String? = null
        // A missing or short argument list leaves the arguments null rather than failing. For
        // example, accept-time with one argument sets mStartTime and sets mEndTime to null.
        if (arguments != null && arguments.size > 0) {
            cmdArg1 = arguments[0]
        }

        var cmdArg2: String? = null
        if (arguments != null && arguments.size > 1) {
            cmdArg2 = arguments[1]
        }

        // Each command updates its field only when resultCode is 0, so a nonzero result keeps the
        // previous value. The unset commands also store their argument, so mAlias or mTopic then
        // holds the name that was just removed.
        if ("register" == command) {
            if (message.resultCode.toInt() == 0) {
                mRegId = cmdArg1
            }
        } else if ("set-alias" == command) {
            if (message.resultCode.toInt() == 0) {
                mAlias = cmdArg1
            }
        } else if ("unset-alias" == command) {
            if (message.resultCode.toInt() == 0) {
                mAlias = cmdArg1
            }
        } else if ("subscribe-topic" == command) {
            if (message.resultCode.toInt() == 0) {
                mTopic = cmdArg1
            }
        } else if ("unsubscibe-topic" == command) {
            if (message.resultCode.toInt() == 0) {
                mTopic = cmdArg1
            }
        } else if ("accept-time" == command && message.resultCode.toInt() == 0) {
            mStartTime = cmdArg1
            mEndTime = cmdArg2
        }
    }

    override fun onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage?) {
        val command = message!!.command
        val arguments = message.commandArguments
        var cmdArg1: String? = null
        if (arguments != null && arguments.size > 0) {
            cmdArg1 = arguments[0]
        }
        if ("register" == command) {
            if (message.resultCode.toInt() == 0) {
               mRegId = cmdArg1
            }
        }

        // Upload happens only for a non-null, non-empty id.
        if(null != mRegId && "" != mRegId) {
            ApiService.uploadRegId(mRegId!!)
        }

        // Subscriptions are reset on every register result, whatever its result code: the debug
        // and beta topics are dropped and the general one is added.
        MiPushClient.unsubscribe(context, "Android-Debug", null)
        MiPushClient.unsubscribe(context, "Android-Beta", null)
        MiPushClient.subscribe(context, "Android", null)


        val region = ApiClient.currentRegion()
        if(region != "") {
            // The region is lowercased for the topic name, so region "US" subscribes to
            // "Android-us". An empty region adds no regional topic.
            MiPushClient.subscribe(context, "Android-" + region.toLowerCase(), null)
        }
    }

    override fun onRequirePermissions(
        context: Context?,
        permissions: Array<out String>?
    ) {
        // The base handler runs first. The permission screen opens only on Android 6.0 or later
        // when the app also targets that level, because runtime permissions apply only then.
        super.onRequirePermissions(context, permissions)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context!!.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M) {
                val intent = Intent()
                // Permission names travel as a string-array extra, so the activity can read them
                // back.
                intent.putExtra("permissions", permissions)
                intent.setComponent(
                    ComponentName(
                        context.packageName,
                        RKPermissionActivity::class.java.canonicalName
                    )
                )
                // A new task is required when starting from a non-activity context, and excluding
                // it from recents keeps the prompt out of the task list.
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                )
                context.startActivity(intent)
            }
        }
    }

}
