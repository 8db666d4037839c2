/*
 * When a permission result still shows a refusal, the user is sent to this app's system settings
 * page. It also opens the app's store page, first through the market scheme and then through the
 * store's web page if no app handles that scheme.
 */
package net.s17s.s17ray.utils

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

object PermissionHelper {

    /** The system settings page of this app, where a refused permission can be granted. */
    fun openSettings(activity: Activity) {
        // The package URI is what makes the settings page show this app and not a list of all
        // apps.
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName)))
    }

    fun onLocationPermissionResult(activity: Activity) {
        // This runs after the permission dialog, so a refused location permission always leads to
        // the settings page.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            openSettings(activity)
    }

    fun onCameraPermissionResult(activity: Activity) {
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            openSettings(activity)
    }

    /** This app's page in the app store (the market intent), or in the browser when there is no store app. */
    fun openAppStore(activity: Activity) {
        try {
            // ActivityNotFoundException is thrown when no installed app handles the market scheme,
            // and the catch then opens the web page of the same listing.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)))
        }
    }
}
