/*
 * Lets the user choose between global and smart routing, saving the choice through AppPrefs, and
 * in smart mode lists the apps named in the session's proxyApps setting. Each onResume marks the
 * list stale and rebuilds appCache from that setting. It then replays the current mode through
 * switchToGlobal or switchToChina. switchToChina either opens the app picker or calls refreshList,
 * which builds app entries on an io thread with RxJava and installs a new RouteAdapter on the main
 * thread. The pending load is kept in loading so a newer load or onDestroy can dispose it.
 */
package net.s17s.s17ray.view.secondary

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.data.AppPrefs
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.model.AppInfo
import net.s17s.s17ray.utils.ThreadUtils
import net.s17s.s17ray.utils.AppUtils
import net.s17s.s17ray.view.base.RKActivityBase

class RKRoute3xActivity : RKActivityBase() {

    private var globalRoutingLayout: RelativeLayout? = null
    private var smartRoutingLayout: RelativeLayout? = null
    private var globalSelectIcon: ImageView? = null
    private var smartSelectIcon: ImageView? = null
    private var editButton: TextView? = null
    private var routeList: ListView? = null
    private var logoView: ImageView? = null
    private var smartRoutingBg: RelativeLayout? = null
    private var routeAdapter: RouteAdapter? = null
    /**
     * Subscription of the most recent list load; disposed when refreshList starts another load and
     * in onDestroy.
     */
    private var loading: Disposable? = null

    /**
     * Set on every onResume and cleared at the end of refreshList, so only the first refreshList
     * after a resume reloads; later calls just rebind the current appList.
     */
    private var needsRefresh: Boolean = false
    /**
     * Re-read from sessionManager after each AppPrefs write, and matched against the
     * "ROUTING_GLOBLA" literal in onResume and switchToChina.
     */
    private var currentRouting: String = RKApplication.sessionManager!!.routingMode
    /**
     * Keyed by package name; the value is a parsed AppInfo when proxyApps holds JSON records, or
     * null when it holds bare package names.
     */
    private var appCache: HashMap<String, AppInfo?> = hashMapOf()
    private var appList: ArrayList<AppInfo> = arrayListOf()
    /**
     * Captured once when the activity is constructed; onDestroy compares it with currentRouting to
     * tell whether the mode changed during this visit.
     */
    private val initialRouting: String = RKApplication.sessionManager!!.routingMode

    private fun switchToGlobal() {
        globalSelectIcon?.visibility = View.VISIBLE
        smartSelectIcon?.visibility = View.INVISIBLE
        AppPrefs.routingMode = "ROUTING_GLOBLA"
        currentRouting = RKApplication.sessionManager!!.routingMode
        logoView?.setImageResource(R.drawable.logo_global)
        routeList?.visibility = View.INVISIBLE
        smartRoutingBg?.visibility = View.INVISIBLE
    }

    private fun switchToChina() {
        // Chosen now, from global routing; a resume in smart mode (after the editor) shows the list.
        val chosen = currentRouting == "ROUTING_GLOBLA"
        globalSelectIcon?.visibility = View.INVISIBLE
        smartSelectIcon?.visibility = View.VISIBLE
        AppPrefs.routingMode = "ROUTING_CHINA"
        currentRouting = RKApplication.sessionManager!!.routingMode
        logoView?.setImageResource(R.drawable.logo_smart)
        smartRoutingBg?.visibility = View.VISIBLE
        // Example: switching from global to smart with an empty proxyApps leaves appCache empty
        // and chosen true, so the app picker opens instead of an empty list.
        if (appCache.size == 0 && chosen) {
            editButton?.performClick()
        } else {
            routeList?.visibility = View.VISIBLE
            refreshList()
        }
    }

    /**
     * Returns null when no cached value is non-null, as with a bare package-name config or an
     * empty one; refreshList then falls back to querying the installed apps.
     */
    private fun buildAppObservable(): Observable<ArrayList<AppInfo>>? {
        val appList = arrayListOf<AppInfo>()
        for ((_, info) in appCache) {
            if (info != null) {
                appList.add(info)
            }
        }
        // The list is built here on the calling thread; the observable only hands it to the
        // io-thread map in refreshList.
        return if (appList.size > 0) Observable.create(ListOnSubscribe(appList)) else null
    }

    private fun loadRouteApps() {
        appCache = hashMapOf()
        val session = RKApplication.sessionManager!!
        val routeConfig = session.proxyApps
        // Every JSON-parsed entry starts with this launcher icon; refreshList may replace it with
        // a cached or stored icon.
        val defaultIcon = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getDrawable(R.mipmap.ic_launcher)
        } else {
            ResourcesCompat.getDrawable(this.resources, R.mipmap.ic_launcher, null)!!
        }

        // Either JSON app records separated by '|' or plain package names separated by ','
        if (routeConfig.contains("|{")) {
            // dropLastWhile removes trailing empty pieces, e.g. "{a}|{b}|" gives ["{a}", "{b}"];
            // empty pieces in the middle are skipped by the check below.
            val appInfoEntries = routeConfig.split("|").dropLastWhile { it.isEmpty() }
            for (appInfoEntry in appInfoEntries) {
                if (appInfoEntry.isEmpty())
                    continue
                val record = ThreadUtils.parseJsonObject(appInfoEntry)
                // Entries that fail to parse are skipped; if a package name repeats, the later
                // record overwrites the earlier one.
                if (record != null) {
                    val packageName = record.getString("packageName")
                    val appName = record.getString("appName")
                    val appInfo = AppInfo(appName, packageName, defaultIcon, false, 1)
                    appCache[packageName] = appInfo
                }
            }
        } else {
            val apps = routeConfig.split(",").dropLastWhile { it.isEmpty() }
            for (app in apps) {
                if (app.isEmpty())
                    continue
                // Only the key matters here; refreshList uses it to filter the installed-app list.
                appCache.put(app, null)
            }
        }
    }

    private fun bindClickListeners() {
        globalRoutingLayout?.setOnClickListener { switchToGlobal() }
        globalSelectIcon?.setOnClickListener { switchToGlobal() }
        smartRoutingLayout?.setOnClickListener { switchToChina() }
        smartSelectIcon?.setOnClickListener { switchToChina() }
        // Returning from the app list triggers onResume, which reloads proxyApps and so picks up
        // any edits.
        editButton?.setOnClickListener { Navigator.openAppList(this) }
    }

    private fun bindViews() {
        globalRoutingLayout = findViewById(R.id.layout_3x_routing_globla)
        smartRoutingLayout = findViewById(R.id.layout_3x_routing_smart)
        globalSelectIcon = findViewById(R.id.layout_3x_routing_globla_select)
        smartSelectIcon = findViewById(R.id.layout_3x_routing_smart_select)
        editButton = findViewById(R.id.layout_3x_routing_edit)
        routeList = findViewById(R.id.layout_3x_routing_panel)
        logoView = findViewById(R.id.layout_3x_routing_logo)
        smartRoutingBg = findViewById(R.id.layout_3x_routing_smart_bg)
        routeList?.dividerHeight = 0
    }

    private fun refreshList() {
        if (needsRefresh) {
            // A load still running gives way to this newer one.
            loading?.dispose()
            // The matching cancelLoading runs in whichever subscribe branch completes.
            showLoading(findViewById(R.id.new_3x_route_bg))
            val savedApps = buildAppObservable()
            if (savedApps == null) {
                // Installed apps are kept only if their package is a key in appCache, so the
                // result follows the order AppUtils.loadApps returns.
                loading = AppUtils.loadApps(this)
                    .subscribeOn(Schedulers.io())
                    .map {
                        // A new list, filled off the main thread; the shown adapter keeps its own until then.
                        val appList = arrayListOf<AppInfo>()
                        for (app in it) {
                            if (appCache.containsKey(app.packageName)) {
                                appList.add(app)
                            }
                        }
                        appList
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        cancelLoading(findViewById(R.id.new_3x_route_bg))
                        appList = it
                        // A fresh adapter is built around the new list rather than updating the
                        // old one in place.
                        routeAdapter = RouteAdapter(this, R.layout.view_3x_routing_card, appList)
                        routeList?.adapter = routeAdapter
                        routeAdapter?.notifyDataSetChanged()
                    }
            } else {
                loading = savedApps.subscribeOn(Schedulers.io())
                    .map {
                        // A new list, filled off the main thread; the shown adapter keeps its own until then.
                        val appList = arrayListOf<AppInfo>()
                        for (app in it) {
                            // Icon lookup order: the session's iconCache first; otherwise, for an
                            // installed app, a file named after the package in the icon directory,
                            // which is then cached.
                            if (RKApplication.sessionManager?.iconCache!!.containsKey(app.packageName)) {
                                app.icon = RKApplication.sessionManager?.iconCache!![app.packageName]!!
                            } else {
                                if (AppUtils.isInstalled(applicationContext, app.packageName)) {
                                    val path = AppUtils.getIconDir(applicationContext)
                                    app.icon = Drawable.createFromPath(path + app.packageName)
                                    RKApplication.sessionManager?.iconCache?.put(app.packageName, app.icon)
                                }
                            }
                            // Apps that are not installed are still listed, keeping the default
                            // launcher icon.
                            appList.add(app)
                        }
                        appList
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        cancelLoading(findViewById(R.id.new_3x_route_bg))
                        appList = it
                        routeAdapter = RouteAdapter(this, R.layout.view_3x_routing_card, appList)
                        routeList?.adapter = routeAdapter
                        routeAdapter?.notifyDataSetChanged()
                    }
            }
        } else {
            // No reload is pending, so the adapter is rebuilt from the appList of the last
            // completed load.
            routeAdapter = RouteAdapter(this, R.layout.view_3x_routing_card, appList)
            routeList?.adapter = routeAdapter
            routeAdapter?.notifyDataSetChanged()
        }
        // Cleared even while an async load is still running, so further calls in this resume do
        // not start duplicate loads.
        needsRefresh = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_3x_routing)
        findViewById<TextView>(R.id.title_name).setText(R.string.layout_3x_routing_title)
        findViewById<TextView>(R.id.title_name).setTextColor(Color.WHITE)
        findViewById<ImageButton>(R.id.select_title).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.select_title).setImageResource(R.drawable.bar_back)
        bindViews()
        bindClickListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops a pending subscribe from touching views after the activity is gone.
        loading?.dispose()
        // The toast_select_after_reboot message shows when no mainActivity is registered, or when
        // it is registered with skipNodeCheck set.
        if (initialRouting != currentRouting) {
            val mainActivity = RKApplication.sessionManager?.mainActivity
            if (mainActivity == null) {
                showToastRes(R.string.toast_select_after_reboot)
            } else {
                if (mainActivity.skipNodeCheck) {
                    showToastRes(R.string.toast_select_after_reboot)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Order matters: the flag must be set and appCache reloaded before the mode is replayed,
        // because switchToChina reads both.
        needsRefresh = true
        loadRouteApps()
        when (this.currentRouting) {
            "ROUTING_GLOBLA" -> switchToGlobal()
            else -> switchToChina()
        }
    }

    /**
     * Emits the prepared list as its only item, so the chain in refreshList maps it exactly once.
     */
    private class ListOnSubscribe(private val list: ArrayList<AppInfo>) : ObservableOnSubscribe<ArrayList<AppInfo>> {
        override fun subscribe(emitter: ObservableEmitter<ArrayList<AppInfo>>) {
            emitter.onNext(list)
        }
    }

}
