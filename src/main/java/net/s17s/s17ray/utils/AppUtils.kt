/*
 * Reads the launcher apps into AppInfo rows and keeps a PNG of each app's icon in the app's files
 * folder. The app list is built only when the Observable is subscribed, on the thread or scheduler
 * that subscribes. getIconDir creates the folder on every call and gives a path ending in "/", and
 * both hasSavedIcon and saveAppIcon build an icon's file from it, so the two always agree on the
 * file name. toBitmap is used only for icons that are not already bitmaps.
 */
package net.s17s.s17ray.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import io.reactivex.Observable
import net.s17s.s17ray.model.AppInfo
import java.io.File
import java.io.FileOutputStream

/** The installed apps for the per-app proxy screens, and their icons saved as files. */
object AppUtils {

    /** The apps with a launcher entry, this app left out; the list is built when subscribed. */
    fun loadApps(activity: Activity): Observable<ArrayList<AppInfo>> = Observable.fromCallable {
        val pm = activity.packageManager
        val launcher = Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER)
        val apps = ArrayList<AppInfo>()
        // An app with several launcher activities appears several times in the query, so
        // distinct() keeps one row per package.
        for (pkg in pm.queryIntentActivities(launcher, 0).map { it.activityInfo.packageName }.distinct()) {
            if (pkg == activity.packageName) continue
            // A package removed between the query and this lookup throws NameNotFoundException and
            // is skipped, not added.
            val info = try { pm.getApplicationInfo(pkg, 0) } catch (e: PackageManager.NameNotFoundException) { continue }
            apps.add(AppInfo(pm.getApplicationLabel(info).toString(), pkg, pm.getApplicationIcon(info),
                (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0, 1))
        }
        apps
    }

    /** The folder of the saved icons, ending in "/": an icon's file is this path plus its package name. */
    fun getIconDir(context: Context): String = File(context.filesDir, "app_icons").apply { mkdirs() }.path + "/"

    fun hasSavedIcon(context: Context, pkg: String): Boolean = File(getIconDir(context) + pkg).exists()

    /** Writes the app's icon as a PNG, so the lists can show it when the app is not asked again. */
    fun saveAppIcon(context: Context, app: AppInfo) {
        val icon = app.icon ?: return
        // An existing file is never rewritten, so the first saved icon of a package stays even if
        // the app's icon changes later.
        if (hasSavedIcon(context, app.packageName)) return
        ThreadUtils.safeRun {
            // A BitmapDrawable's own bitmap is written as it is; any other drawable, such as a
            // vector or adaptive icon, is drawn into a new bitmap first.
            val bitmap = (icon as? BitmapDrawable)?.bitmap ?: toBitmap(icon)
            FileOutputStream(getIconDir(context) + app.packageName).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    fun isInstalled(context: Context, pkg: String): Boolean = try {
        context.packageManager.getApplicationInfo(pkg, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    private fun toBitmap(icon: Drawable): Bitmap {
        // intrinsicWidth and intrinsicHeight are -1 for drawables without a size, and createBitmap
        // needs at least 1, so such an icon becomes a 1x1 bitmap.
        val bitmap = Bitmap.createBitmap(icon.intrinsicWidth.coerceAtLeast(1), icon.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The bounds are set to the whole canvas so that the drawable fills the bitmap instead of
        // drawing at its old bounds.
        icon.setBounds(0, 0, canvas.width, canvas.height)
        icon.draw(canvas)
        return bitmap
    }
}
