/*
 * Shows apps in one of two lists and lets the user pick a set of them, which is stored in the
 * session manager's proxyApps string along with a proxyMode of "1" or "2". onCreate holds
 * everything back until app control is on; initAfterPermission then reads keyword lines from an
 * asset, builds the title bar and loads tab "b". Each tab starts from loadAppEntries, which parses
 * the stored string into selectedApps. Tab "a" then fills appList synchronously from launcher
 * apps, and tab "b" fills otherAppList from AppUtils.loadApps on an IO thread, before an adapter
 * is attached. selectApp, deselectApp, toggleSelectAll and action-sheet results change
 * selectedApps, and saveSelection writes it back on pause, on destroy and on tab switches.
 */
package net.s17s.s17ray.view.secondary

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.google.gson.Gson
import com.aliyun.sls.android.sdk.model.Log
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.data.AppPrefs
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.utils.AppDialog
import net.s17s.s17ray.utils.AppUtils
import net.s17s.s17ray.utils.ThreadUtils
import net.s17s.s17ray.view.base.RKActivityBase
import net.s17s.s17ray.model.AppInfo
import net.s17s.s17ray.ui.adapter.AppListAdapter
import net.s17s.s17ray.ui.adapter.AppSortedAdapter
import org.json.JSONObject
import java.io.DataInputStream
import java.util.ArrayList

class RKAppListActivity : RKActivityBase() {
    private var appListView: ListView? = null
    private var listAdapter: AppListAdapter? = null
    private var sortedAdapter: AppSortedAdapter? = null
    /**
     * Flipped by each toggleSelectAll call; it starts false, so the first toggle selects every
     * listed app.
     */
    private var allSelected = false
    private var moreButton: ImageView? = null
    /**
     * Set by every select, deselect or toggle, even a refused deselect; onDestroy shows the
     * refresh hint only when it is true.
     */
    private var changed = false
    private var appList = ArrayList<AppInfo>()
    private var otherAppList = ArrayList<AppInfo>()
    /**
     * The current selection, keyed by package name. loadAppEntries swaps in a new map, and
     * rebuildSelection clears it in place.
     */
    private var selectedApps = mutableMapOf<String, AppInfo>()
    /**
     * Either "1" or "2". It picks the keyword asset in loadProxyPackages and is reloaded from the
     * session manager at the end of each loadAppEntries.
     */
    private var proxyMode = "1"
    /**
     * Either "a" or "b"; every branch on it does nothing for any other value.
     */
    private var tab = "a"
    /**
     * When true, the next list load replaces the stored selection with the keyword matches. It is
     * seeded from AppPrefs and cleared after one use.
     */
    private var needRefresh = true
    /**
     * Substrings read from an asset, one per line. rebuildSelection picks the packages that match
     * them, and saveSelection leaves those packages out of the log.
     */
    private val filterKeywords = ArrayList<String>()

    /**
     * Makes the selection exactly those apps of the current tab whose package name contains a
     * keyword; with no keywords, or an unknown tab, the selection ends up empty.
     */
    private fun rebuildSelection() {
        selectedApps.clear()
        when (tab) {
            "a" -> for (app in appList) {
                // The map was just cleared, so this isSelected test only skips a package that
                // appears twice in the list.
                if (matchesFilter(app.packageName) && !isSelected(app.packageName)) {
                    selectedApps[app.packageName] = app
                }
            }
            "b" -> for (app in otherAppList) {
                if (matchesFilter(app.packageName) && !isSelected(app.packageName)) {
                    selectedApps[app.packageName] = app
                }
            }
        }
    }

    /**
     * A case-sensitive substring test: the keyword "tube" matches "com.x.tube.app". An empty
     * keyword list matches nothing.
     */
    private fun matchesFilter(pkg: String): Boolean {
        for (kw in filterKeywords) {
            if (pkg.indexOf(kw) >= 0) return true
        }
        return false
    }

    /**
     * Order matters here. The keywords must be read before initTitleBar starts the first load,
     * which may call rebuildSelection. bindMoreClick needs the moreButton that initTitleBar looks
     * up.
     */
    private fun initAfterPermission() {
        tab = "b"
        needRefresh = AppPrefs.needsAppListRefresh
        // Chooses the asset from proxyMode as it stands now, before any loadAppEntries has
        // reloaded it.
        loadProxyPackages()
        // Cleared right after being copied, so the stored flag triggers only one rebuild.
        AppPrefs.needsAppListRefresh = false
        initTitleBar()
        bindMoreClick()
    }

    /** An app's name as the JSON string of its stored record, with '|' escaped, as '|' separates the records. */
    private fun quotedName(appName: String) = JSONObject.quote(appName).replace("|", "\\u007c")

    /**
     * Builds a selection string and loads it through loadAppEntries, so the adapters see it at
     * once. Nothing is persisted until saveSelection runs.
     */
    private fun toggleSelectAll() {
        changed = true
        allSelected = !allSelected
        var allPacks = ""
        if (allSelected) {
            if (appList.size > 0) {
                for (e in appList) {
                    AppUtils.saveAppIcon(applicationContext, e)
                    // trimIndent drops the blank first and last lines and the indentation, leaving
                    // "|{...}". The records therefore join as "|{a}|{b}", with an empty piece
                    // before the first bar that loadAppEntries skips.
                    allPacks += """
                        |{"appName":${quotedName(e.appName)},"packageName":"${e.packageName}"}
                    """.trimIndent()
                }
            }
            if (otherAppList.size > 0) {
                for (e in otherAppList) {
                    AppUtils.saveAppIcon(applicationContext, e)
                    allPacks += """
                        |{"appName":${quotedName(e.appName)},"packageName":"${e.packageName}"}
                    """.trimIndent()
                }
            }
        } else {
            // Deselecting keeps one app: the first of appList, replaced by the first of
            // otherAppList when that list has any. It is kept as a bare package name, which
            // loadAppEntries reads on its comma branch. With both lists empty, the string stays
            // empty and so does the selection.
            if (appList.size > 0) {
                AppUtils.saveAppIcon(applicationContext, appList[0])
                allPacks = appList[0].packageName
            }
            if (otherAppList.size > 0) {
                AppUtils.saveAppIcon(applicationContext, otherAppList[0])
                allPacks = otherAppList[0].packageName
            }
            showSnackbarRes(R.string.tooltip_keep_at_least_one)
        }
        when (tab) {
            "a" -> {
                // A non-null string makes loadAppEntries parse it instead of the stored proxyApps.
                loadAppEntries(allPacks)
                sortedAdapter?.notifyDataSetChanged()
            }
            "b" -> {
                loadAppEntries(allPacks)
                listAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Tab "a" reloads the stored selection and the installed apps synchronously before attaching.
     * Tab "b" relies on otherAppList having been filled by loadAppsInBackground.
     */
    private fun setupAdapter() {
        appListView = findViewById(R.id.layout_app_list_lv)
        when (tab) {
            "a" -> {
                loadAppEntries()
                loadInstalledApps()
                sortedAdapter = AppSortedAdapter(this, R.layout.app_list_item, appList)
                appListView!!.adapter = sortedAdapter
            }
            "b" -> {
                listAdapter = AppListAdapter(this, R.layout.app_list_item, otherAppList)
                appListView!!.adapter = listAdapter
            }
        }
    }

    /**
     * Replaces selectedApps with the entries parsed from packs, or from the stored proxyApps when
     * packs is null. An empty string is not null, so it yields an empty selection.
     */
    private fun loadAppEntries(packs: String? = null) {
        selectedApps = mutableMapOf()
        val selection = packs ?: RKApplication.sessionManager!!.proxyApps
        val defIcon = if (Build.VERSION.SDK_INT >= 21) getDrawable(R.mipmap.ic_launcher)
        else ResourcesCompat.getDrawable(resources, R.mipmap.ic_launcher, null)!!
        // Entries are either '|'-separated JSON objects or comma-separated package names
        if (selection.indexOf("|{") >= 0) {
            // Example: "|{A}|{B}" splits into "", "{A}" and "{B}", and the empty piece is skipped.
            // The escaping in quotedName stops a bar inside a name from cutting a record.
            val entries = selection.split("|").dropLastWhile { it.isEmpty() }
            for (e in entries) {
                if (e.isNotEmpty()) {
                    // A record for which parseJsonObject returns null is skipped.
                    ThreadUtils.parseJsonObject(e)?.let { json ->
                        val pkg = json.getString("packageName")
                        val appName = json.getString("appName")
                        val iconCache = RKApplication.sessionManager?.iconCache!!
                        // Icon lookup order: the session cache first, then the file saved in the
                        // icon directory (cached on first read), and otherwise the launcher icon.
                        val icon = if (iconCache.containsKey(pkg)) {
                            RKApplication.sessionManager?.iconCache?.get(pkg)
                        } else if (AppUtils.hasSavedIcon(applicationContext, pkg)) {
                            val dr = Drawable.createFromPath(AppUtils.getIconDir(applicationContext) + pkg)
                            RKApplication.sessionManager?.iconCache?.put(pkg, dr)
                            dr
                        } else {
                            null
                        }
                        selectedApps[pkg] = AppInfo(appName, pkg, icon ?: defIcon, false, 1)
                    }
                }
            }
        } else {
            val packageNames = selection.split(",").dropLastWhile { it.isEmpty() }
            for (e in packageNames) {
                if (e.isNotEmpty()) {
                    // The comma form carries no names, so the package name doubles as the label.
                    selectedApps[e] = AppInfo(e, e, defIcon, false, 1)
                }
            }
        }
        proxyMode = RKApplication.sessionManager!!.proxyMode
    }

    /**
     * Rebound after every tab switch, so the action sheet opens with the request code of the
     * current tab. If moreButton is still null, no listener is set.
     */
    private fun bindMoreClick() {
        moreButton?.setOnClickListener { _ -> when (tab) {
            "a" -> Navigator.openActionSheet(this@RKAppListActivity, 26002)
            "b" -> Navigator.openActionSheet(this@RKAppListActivity, 26003)
        } }
    }

    /**
     * Must run before bindMoreClick because it assigns moreButton. It ends by starting the list
     * load for the current tab.
     */
    private fun initTitleBar() {
        findViewById<TextView>(R.id.layout_app_list_all).visibility = TextView.GONE
        val titleName = findViewById<TextView>(R.id.title_name)
        titleName.text = getString(R.string.traffic_white_list)
        val closeButton = findViewById<ImageButton>(R.id.select_title)
        closeButton.setOnClickListener { _ -> finish() }
        val titleBg = findViewById<RelativeLayout>(R.id.layout_title_bg)
        titleBg.setBackgroundColor(resources.getColor(R.color.colorTitleBackground))
        titleName.setTextColor(resources.getColor(R.color.colorTitleTextColor))
        closeButton.setImageResource(R.drawable.close_window_white_icon)
        moreButton = findViewById(R.id.layout_app_list_more)
        setupListByTab()
    }

    /**
     * Lists only the installed apps that have a launcher activity, leaving out this app's own
     * package. Each entry gets order 0 and its system flag.
     */
    private fun loadInstalledApps() {
        appList.clear()
        val installedApps = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES)
        val launcherIntent = Intent(Intent.ACTION_MAIN, null)
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        val launcherPackages = ArrayList<String>()
        ThreadUtils.safeRun {
            for (e in packageManager.queryIntentActivities(launcherIntent, 0)) {
                if (e.activityInfo.packageName != this@RKAppListActivity.packageName) {
                    launcherPackages.add(e.activityInfo.packageName)
                }
            }
        }
        for (app in installedApps) {
            if (launcherPackages.contains(app.packageName)) {
                val name = applicationContext.packageManager.getApplicationLabel(app).toString()
                val pkgName = app.packageName
                val appIcon = applicationContext.packageManager.getApplicationIcon(app)
                val isSystem = (app.flags and ApplicationInfo.FLAG_SYSTEM) > 0
                appList.add(AppInfo(name, pkgName, appIcon, isSystem, 0))
            }
        }
        // An empty stored selection also triggers the keyword rebuild, not only the refresh flag.
        if (needRefresh || selectedApps.isEmpty()) {
            rebuildSelection()
            needRefresh = false
        }
        // Selected apps sort first, because false orders before true. The sort is stable, so each
        // group keeps the order PackageManager returned.
        if (appList.size > 1) {
            appList.sortWith(compareBy({ !isSelected(it.packageName) }, { !isSelected(it.packageName) }))
        }
    }

    /**
     * Mode "1" and mode "2" read different assets, and any other mode returns without reading.
     * Keywords are appended, not replaced, so a second call would add them again.
     */
    private fun loadProxyPackages() {
        val filename: String = when (proxyMode) {
            "1" -> "proxypackages"
            "2" -> "disallowPackages.txt"
            else -> return
        }
        try {
            val inputStream = resources.assets.open(filename)
            val dataIn = DataInputStream(inputStream)
            var strLine = dataIn.readLine()
            while (strLine != null) {
                filterKeywords.add(strLine)
                strLine = dataIn.readLine()
            }
            inputStream.close()
        } catch (ex: Exception) {}
    }

    /**
     * A log callback passed to sendLog. It writes the package list as a JSON array, such as
     * ["p.a","p.b"], under the key "package_ids".
     */
    private class PackageIdsLogAction(private val list: ArrayList<String>) : (Log) -> Unit {

        override fun invoke(it: Log) {
            putPackageIds(it)
        }

        private fun putPackageIds(it: Log) {
            it.PutContent("package_ids", Gson().toJson(list))
        }
    }

    private fun saveSelection(sendLog: Boolean = false) {
        val defIcon = if (Build.VERSION.SDK_INT >= 21) getDrawable(R.mipmap.ic_launcher)
        else ResourcesCompat.getDrawable(resources, R.mipmap.ic_launcher, null)!!
        // This app's own package is always added, with the launcher icon and the app_name label,
        // and it stays in selectedApps afterwards.
        selectedApps[packageName] = AppInfo(getString(R.string.app_name), packageName, defIcon, false, 1)
        var storedApps = ""
        var loggedPackages = ArrayList<String>()
        for ((_, value) in selectedApps) {
            AppUtils.saveAppIcon(applicationContext, value)
            if (!matchesFilter(value.packageName)) {
                loggedPackages.add(value.packageName)
            }
            storedApps += """
                |{"appName":${quotedName(value.appName)},"packageName":"${value.packageName}"}
            """.trimIndent()
        }
        // Logging happens only when the caller asks for it (onDestroy) and at least one package
        // outside the keywords is selected.
        if (sendLog && loggedPackages.size > 0) {
            RKApplication.instance!!.sendLog("APPCTRL", "appctrl", PackageIdsLogAction(loggedPackages))
        }
        // Tab "a" always stores mode "1", while tab "b" stores the mode the user set. An unknown
        // tab stores nothing.
        when (tab) {
            "a" -> {
                RKApplication.sessionManager!!.proxyApps = storedApps
                RKApplication.sessionManager!!.proxyMode = "1"
            }
            "b" -> {
                RKApplication.sessionManager!!.proxyApps = storedApps
                RKApplication.sessionManager!!.proxyMode = proxyMode
            }
        }
    }

    /**
     * Adds or overwrites the entry for the package and always reports success.
     */
    fun selectApp(info: AppInfo): Boolean {
        changed = true
        val pkg = info.packageName
        selectedApps[pkg] = info
        return true
    }

    fun isSelected(pkg: String): Boolean = selectedApps.containsKey(pkg)

    fun isDisallowMode(): Boolean = proxyMode == "2"

    fun setDisallowMode() { proxyMode = "2" }

    fun setProxyMode() { proxyMode = "1" }

    /**
     * Swaps in a fresh adapter over the matching apps of the current tab; empty text restores the
     * full list.
     */
    @SuppressLint("DefaultLocale")
    fun filterByText(txt: String) {
        // When isRepeatClick() reports true, the call is ignored and the list stays as it was.
        if (isRepeatClick()) {
            return
        }
        if (txt.isEmpty()) {
            when (tab) {
                "a" -> {
                    sortedAdapter = AppSortedAdapter(this, R.layout.app_list_item, appList)
                    appListView!!.adapter = sortedAdapter
                    sortedAdapter?.notifyDataSetChanged()
                    return
                }
                "b" -> {
                    listAdapter = AppListAdapter(this, R.layout.app_list_item, otherAppList)
                    appListView!!.adapter = listAdapter
                    listAdapter?.notifyDataSetChanged()
                    return
                }
            }
        }
        // Uppercasing both sides makes the match ignore case. For example, "maps" becomes "MAPS"
        // and matches the name or package "com.x.Maps".
        val upText = txt.toUpperCase()
        when (tab) {
            "a" -> {
                val matches = ArrayList<AppInfo>()
                for (e in appList) {
                    if (e.appName.toUpperCase().indexOf(upText) >= 0 || e.packageName.toUpperCase().indexOf(upText) >= 0) matches.add(e)
                }
                // The typed text is passed to the adapter with the matches, whereas empty input
                // uses the constructor without it.
                sortedAdapter = AppSortedAdapter(this, R.layout.app_list_item, matches, txt)
                appListView!!.adapter = sortedAdapter
                sortedAdapter?.notifyDataSetChanged()
            }
            "b" -> {
                val matches = ArrayList<AppInfo>()
                for (e in otherAppList) {
                    if (e.appName.toUpperCase().indexOf(upText) >= 0 || e.packageName.toUpperCase().indexOf(upText) >= 0) matches.add(e)
                }
                listAdapter = AppListAdapter(this, R.layout.app_list_item, matches, txt)
                appListView!!.adapter = listAdapter
                listAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Refuses to empty the selection: with one entry left, it shows a hint and returns false,
     * though changed is still set. Since saveSelection adds this app itself, that last entry may
     * be this app. Removing a package that is not selected still returns true.
     */
    fun deselectApp(info: AppInfo): Boolean {
        changed = true
        if (selectedApps.size == 1) {
            showSnackbarRes(R.string.tooltip_keep_at_least_one)
            return false
        }
        val pkg = info.packageName
        if (selectedApps.containsKey(pkg)) {
            selectedApps.remove(pkg)
        }
        return true
    }

    /**
     * Tab "a" loads synchronously. Tab "b" loads asynchronously and attaches its adapter only when
     * the data arrives.
     */
    fun setupListByTab() {
        when (tab) {
            "a" -> setupAdapter()
            "b" -> loadAppsInBackground()
        }
    }

    /**
     * Shows a loading overlay and reads the stored selection, then fetches the apps on the IO
     * scheduler. The result is handled on the main thread, which hides the overlay, fills
     * otherAppList and attaches the adapter.
     */
    private fun loadAppsInBackground() {
        showLoading(findViewById<RelativeLayout>(R.id.layout_app_list_bg))
        loadAppEntries()
        otherAppList.clear()
        AppUtils.loadApps(this@RKAppListActivity)
            .subscribeOn(Schedulers.io())
            .map { list ->
                for (entry in selectedApps.entries) {
                    for (e in list) {
                        if (e.packageName == entry.key) {
                            entry.value.icon = e.icon
                            break
                        }
                    }
                }
                for (e in list) {
                    // Selected apps get order 0 and the rest get 1, so the stable sort below puts
                    // the selected apps first.
                    e.order = if (!isSelected(e.packageName)) 1 else 0
                }
                list.sortedWith(compareBy({ it.order }))
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { list ->  run {
                cancelLoading(findViewById<RelativeLayout>(R.id.layout_app_list_bg))
                for (e in list) {
                    otherAppList.add(e)
                }
                // The same one-time keyword rebuild as in loadInstalledApps. The list is sorted
                // again because the order above used the old selection.
                if (needRefresh || selectedApps.isEmpty()) {
                    rebuildSelection()
                    if (otherAppList.size > 1) {
                        otherAppList.sortWith(compareBy({ !isSelected(it.packageName) }, { !isSelected(it.packageName) }))
                    }
                    needRefresh = false
                }
                setupAdapter()
            } }
    }

    /**
     * Only resultCode is examined; requestCode is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            10010 -> toggleSelectAll()
            10011 -> {
                // The tab is switched before saving, so the selection is stored under the new
                // tab's mode rule. That tab then reloads from what was stored.
                tab = "b"
                saveSelection(false)
                setupListByTab()
                bindMoreClick()
            }
            10012 -> {
                tab = "a"
                saveSelection(false)
                setupListByTab()
                bindMoreClick()
            }
            10013 -> {
                // Replaces the selection with the keyword matches, saves it and reloads the
                // current tab.
                rebuildSelection()
                saveSelection(false)
                setupListByTab()
                bindMoreClick()
            }
        }
    }

    /**
     * 创建期间时触发该函数
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RKApplication.instance!!.installedReceiver?.attach(this)
        setContentView(R.layout.app_list_layout)
        // Nothing loads until app control is on. Either it is on already, or the user accepts the
        // dialog, which sets the flag before initialising.
        if (RKApplication.sessionManager!!.isAppControlOn) {
            initAfterPermission()
        } else {
            val builder = AppDialog.AlertDialogBuilder(this)
            builder.setTitle(R.string.message_dialog_app)
            builder.setMessage(getString(R.string.tips_app_ctrl_2on))
            builder.setPositiveButton(R.string.action_settings, DialogInterface.OnClickListener { _, _ ->
                RKApplication.sessionManager!!.isAppControlOn = true
                initAfterPermission()
            })
            builder.setOnCancelListener(DialogInterface.OnCancelListener { _ -> finish() })
            // Because the dialog is not cancelable, back and outside taps do not dismiss it.
            builder.setCancelable(false)
            builder.create().show()
        }
    }

    /**
     * Saves with logging enabled. The refresh hint appears when something changed and the main
     * activity is either absent or reports a connection.
     */
    override fun onDestroy() {
        super.onDestroy()
        saveSelection(true)
        if (changed) {
            val mainActivity = RKApplication.sessionManager?.mainActivity
            if (mainActivity != null) {
                if (mainActivity.isConnected()) {
                    showToastRes(R.string.tooltip_need_refresh_main)
                }
            } else {
                showToastRes(R.string.tooltip_need_refresh_main)
            }
        }
    }

    /**
     * Saves on every pause without logging, so the stored string is updated each time the screen
     * leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        saveSelection(false)
    }
}
