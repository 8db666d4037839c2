/*
 * Mirrors installed apps into the "FlutterSharedPreferences" store as one JSON entry per package,
 * keyed "flutter.apps.<package>", and signals changes over MainActivity.channel. init must run
 * first because it sets the lateinit context and preferences that onInstalled and onRemoved use.
 * init rebuilds entries for packages requesting INTERNET, deletes entries for uninstalled
 * packages, then posts a reloadPreferences call. onInstalled and onRemoved each update a single
 * entry and forward the package name.
 */
package net.s17s.s17ray

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson

class InstalledApps {

    private lateinit var preferences: SharedPreferences
    private lateinit var mContext: Context
    private val keyPrefix = "flutter.apps."

    /**
     * A package that declares no permissions has a null array and counts as lacking INTERNET.
     */
    private fun getHasInternetPermission(packageInfo: PackageInfo): Boolean {
        val requestedPermissions = packageInfo.requestedPermissions
        if (requestedPermissions != null) {
            for (permission in requestedPermissions) {
                if (permission == Manifest.permission.INTERNET) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * A missing applicationInfo is treated as flags 0, so the package counts as non-system.
     */
    private fun isSystem(packageInfo: PackageInfo): Boolean {
        return (packageInfo.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM != 0;
    }

    /**
     * Passing no info removes the entry; otherwise the map is serialised with Gson and overwrites
     * any earlier value, and apply() writes asynchronously.
     */
    @SuppressLint("CommitPrefEdits")
    private fun saveAppInfo(packageName: String, info: Map<String, Any>? = null) {
        if (info == null)
        {
            preferences.edit().remove("${keyPrefix}${packageName}").apply()
        }
        else{
            preferences.edit().putString("${keyPrefix}${packageName}", Gson().toJson(info)).apply()
        }
    }

    fun init(context: Context) {
        mContext = context
        preferences = mContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

        val packageManager: PackageManager = mContext.packageManager
        // GET_PERMISSIONS is needed so requestedPermissions is filled in for the INTERNET check
        // below.
        val installedPackages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)
        val keys = ArrayList<String>()
        installedPackages.forEach { packageInfo ->
            val packageName = packageInfo.packageName
            // Every installed package name goes into keys, even one skipped for lacking INTERNET,
            // so the cleanup below removes only entries of packages that are gone.
            keys.add(packageName)
            if (getHasInternetPermission(packageInfo)) {
                val obj = HashMap<String, Any>()
                obj["app_name"] = packageInfo.applicationInfo?.loadLabel(packageManager).toString()
                obj["package_name"] = packageInfo.packageName
                obj["isSystem"] = isSystem(packageInfo)
                // The version is versionName when present, else longVersionCode on API 28 and up,
                // else the int versionCode, so its JSON type may be string or number.
                val versionName = packageInfo.versionName
                if (versionName == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        obj["version"] = packageInfo.longVersionCode
                    } else {
                        obj["version"] = packageInfo.versionCode
                    }
                } else {
                    obj["version"] = versionName
                }
                saveAppInfo(packageInfo.packageName, obj)
            }
        }

        // Drop stored entries of packages that are no longer installed
        val oldKeys = ArrayList<String>().also { it.addAll(preferences.all.keys) }
        // Keys are copied first, so removing entries inside the loop does not change the
        // collection being iterated.
        for (key in oldKeys) {
            if (key.startsWith(keyPrefix)) {
                // For key "flutter.apps.com.example", stripping the 13-character prefix leaves
                // "com.example".
                val storedPackage = key.substring(keyPrefix.length)
                if (!keys.contains(storedPackage)) {
                    saveAppInfo(storedPackage)
                }
            }
        }

        // Posting to the main looper makes the channel call run on the main thread whichever
        // thread ran init.
        Handler(Looper.getMainLooper()).post {
            MainActivity.channel.invokeMethod("reloadPreferences", "")
        }
    }


    fun onInstalled(packageName: String)
    {
        if(packageName.isEmpty())
            return

        val packageManager: PackageManager = mContext.packageManager
        val info: PackageInfo;
        try {
             // Flags 0 loads no permissions, so a newly installed package is stored whether or not
             // it requests INTERNET.
             info =packageManager.getPackageInfo(packageName, 0);
        }
        catch (ex: PackageManager.NameNotFoundException){
            // An unknown package is ignored: nothing is stored and no onInstalled call is made.
            return;
        }

        val obj = HashMap<String, Any>()
        obj["app_name"] = info.applicationInfo?.loadLabel(packageManager).toString()
        obj["package_name"] = info.packageName
        obj["isSystem"] = isSystem(info)
        val versionName = info.versionName
        if (versionName == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                obj["version"] = info.longVersionCode
            } else {
                obj["version"] = info.versionCode
            }
        } else {
            obj["version"] = versionName
        }
        saveAppInfo(info.packageName, obj)

        MainActivity.channel.invokeMethod("onInstalled", packageName)
    }

    fun onRemoved(packageName: String)
    {
        if(packageName.isEmpty())
            return
        // The channel is told before the stored entry is removed.
        MainActivity.channel.invokeMethod("onRemoved", packageName)
        saveAppInfo(packageName)
    }
}
