/*
 * Wraps the app dialog and the settings shortcut for screens that must send the user to system
 * settings to grant a permission.
 */
package net.s17s.s17ray.utils

import android.app.Activity

/** Dialogs about a refused permission. */
class AlertDialogHelper(private val activity: Activity) {

    /** A message with two buttons: the negative one closes, the positive one opens the app's settings. */
    fun showDialog(message: Int, negative: Int, positive: Int) {
        // Only the positive button has an action. The negative button just closes the dialog, as
        // every AppDialog button does after its listener.
        AppDialog.AlertDialogBuilder(activity)
            .setMessage(message)
            .setNegativeButton(negative)
            .setPositiveButton(positive) { _, _ -> PermissionHelper.openSettings(activity) }
            .create()
            .show()
    }

    /** The app's system settings page, where it can be let run in the background. */
    fun openPermissionSettings() {
        PermissionHelper.openSettings(activity)
    }
}
