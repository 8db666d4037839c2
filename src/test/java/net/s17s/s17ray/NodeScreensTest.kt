/*
 * Drives the region, node, node list, protocol, routing, app list, line check and settings screens
 * against a stub server that is started fresh for each test, and checks what each screen leaves
 * behind. That can be the session, the preferences, the screen's result intent or the server's
 * records. Every test starts signed in: the Before method creates an account on the server and
 * puts its token in the shared session, and the After method stops the server. Each test builds
 * its activity with Robolectric, acts on views found by id, and wraps asynchronous answers in
 * waitFor inside assertTrue, so a condition that never holds fails the test. Small helpers at the
 * end search a view tree for text, click by text, read node ids out of a list and trigger a
 * pull-to-refresh.
 */
package net.s17s.s17ray

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.Looper
import android.preference.CheckBoxPreference
import android.preference.PreferenceFragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ExpandableListView
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import net.s17s.s17ray.config.ApiUrls
import net.s17s.s17ray.data.AppPrefs
import net.s17s.s17ray.data.Country
import net.s17s.s17ray.view.main.RKMainActivity
import net.s17s.s17ray.view.main.RKNodesActivity
import net.s17s.s17ray.view.secondary.RKAppListActivity
import net.s17s.s17ray.view.secondary.RKLineInspectionActivity
import net.s17s.s17ray.view.secondary.RKNodeListActivity
import net.s17s.s17ray.view.secondary.RKPreferenceActivity
import net.s17s.s17ray.view.secondary.RKProtocol3xActivity
import net.s17s.s17ray.view.secondary.RKRegionListActivity
import net.s17s.s17ray.view.secondary.RKRoute3xActivity
import net.s17s.s17ray.view.secondary.RKTagsListActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.server.StubServer
import stub.server.info
import stub.server.nodes
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NodeScreensTest {

    /**
     * Replaced in every Before method, so no accounts, nodes or reports carry over from one test
     * to the next.
     */
    private lateinit var server: StubServer
    /**
     * A getter, not a stored value, so every use reads whatever session RKApplication holds at
     * that moment; the !! throws if it holds none.
     */
    private val session get() = RKApplication.sessionManager!!

    @Before
    fun signIn() {
        server = startStubServer()
        // The third argument to create is left empty here, which is where PromoterTest passes an
        // invite code; the tests below treat this account as a free one.
        session.token = server.accounts.newToken(server.accounts.create("free@example.com", "secret1", ""))
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun tagAndRegionChosenOnTheScreensAreWhatTheMainScreenUses() {
        // setup() takes the activity through create, start and resume, so the screen is laid out
        // before the refresh is fired.
        val regions = Robolectric.buildActivity(RKRegionListActivity::class.java).setup().get()
        refresh(regions.findViewById(R.id.select_srl))
        val rows = regions.findViewById<LinearLayout>(R.id.help_container)
        // Row 0 is the best-node row, so the regions themselves start at row 1.
        assertTrue(waitFor { rows.childCount == 5 })  // best node + HK, JP, US, SG

        regions.findViewById<View>(R.id.tags_selected).performClick()
        // The tag picker is started for a result; its intent is captured so the picker can be
        // built from it and its answer handed back by hand.
        val pickerIntent = shadowOf(regions).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(RKTagsListActivity::class.java, pickerIntent.intent).setup().get()
        val vipTags = picker.findViewById<GridView>(R.id.tags_vip_list)
        assertEquals(listOf("Streaming", "Gaming"), (0 until vipTags.adapter.count).map { vipTags.adapter.getView(it, null, vipTags).let { v -> (v as TextView).text.toString() } })
        // Position 1 is the second VIP tag, "Gaming"; tapping it makes the picker set result code
        // 10015 along with its result intent.
        vipTags.performItemClick(null, 1, 1)
        assertEquals(10015, shadowOf(picker).resultCode)

        // Separately built activities do not pass results to each other, so the picker's result is
        // delivered to the region screen explicitly, with the same request intent and code.
        shadowOf(regions).receiveResult(pickerIntent.intent, 10015, shadowOf(picker).resultIntent)
        assertEquals("Gaming", regions.findViewById<TextView>(R.id.selected_tag_name).text.toString())
        // With the tag applied only two regions remain, at rows 1 and 2 after the best-node row.
        assertEquals(listOf("Japan", "United States"), (1 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() })
        // Row 2 is "United States"; its button stores the country in the session and closes the
        // screen.
        rows.getChildAt(2).findViewById<Button>(R.id.country_btn).performClick()

        assertTrue(regions.isFinishing)
        assertEquals(Country("United States", "US"), session.selectedCountry)
        // The tag is shown capitalized on screen but stored in lower case in the session.
        assertEquals("gaming", session.selectedTag!!.name)
    }

    @Test
    fun bestNodeRowClearsTheCountryAndRefreshWithServerDownShowsTheError() {
        // A country is chosen first, so the null at the end shows that the best-node row cleared
        // it.
        session.selectCountry(Country("Japan", "JP"), true)
        val regions = Robolectric.buildActivity(RKRegionListActivity::class.java).setup().get()
        // The server is stopped after setup but before the refresh, so only the refresh meets the
        // failure and shows the contact-server error.
        server.stop()
        refresh(regions.findViewById(R.id.select_srl))
        assertTrue(waitFor { shows(regions.window.decorView, regions.getString(R.string.res_err_contact_server)) })

        // Child 0 of the region rows is the best-node row.
        regions.findViewById<LinearLayout>(R.id.help_container).getChildAt(0).performClick()
        assertNull(session.selectedCountry)
    }

    @Test
    fun nodeTabsShowAllRecommendedAndVipNodesAndATapChoosesTheNode() {
        val tabs = Robolectric.buildActivity(RKNodesActivity::class.java).setup().get()
        // Looked up on every call, so each check reads whichever ListView currently has that id
        // after a tab change.
        val list = { tabs.findViewById<ListView>(R.id.node_tab_list) }
        // Waits both for the session's recommended nodes and for the first tab's list to hold 3
        // rows.
        assertTrue(waitFor { session.recommendNodes.isNotEmpty() && list()?.adapter?.count == 3 })
        assertEquals(listOf("hk1", "jp1", "sg1"), ids(list()))  // available to a free account, least load first
        // Child 0 of the tab bar shows all 5 nodes; child 2 below is the tab with index 2, which
        // lists hk2 and us1.
        tabs.findViewById<LinearLayout>(R.id.layout_nodes_title_bg).getChildAt(0).performClick()
        assertTrue(waitFor { list()?.adapter?.count == 5 })
        tabs.findViewById<LinearLayout>(R.id.layout_nodes_title_bg).getChildAt(2).performClick()
        assertTrue(waitFor { ids(list()) == listOf("hk2", "us1") })

        // Position 1 on that tab is us1; the tap stores the node id and the tab index in the
        // session and closes the screen.
        list().performItemClick(null, 1, 1)
        assertEquals("us1", session.currentNode)
        assertEquals(2, session.tabIndex)
        assertTrue(tabs.isFinishing)
    }

    @Test
    fun nodeTabsLeftBeforeTheNodesCameTakeTheirAnswerQuietly() {
        // the answers come after the screen was left, as over a slow network
        val tabs = synchronized(server.nodes) { Robolectric.buildActivity(RKNodesActivity::class.java).setup().pause().saveInstanceState(Bundle()).stop().get() }
        // Passes only if the late node answers still leave a fragment in the node container of a
        // screen that was already paused, saved and stopped.
        assertTrue(waitFor { tabs.fragmentManager.findFragmentById(R.id.layout_nodes_fragment_bg) != null })
    }

    @Test
    fun nodeListReturnsATappedNodeAndAsksFirstForAnUnavailableOne() {
        // main() registers a main screen in the session; its configJson marks hk1 as the current
        // node.
        main().configJson = JSONObject().put("id", "hk1")
        val screen = Robolectric.buildActivity(RKNodeListActivity::class.java).setup().get()
        refresh(screen.findViewById(R.id.node_list__srl))
        val groups = screen.findViewById<ExpandableListView>(R.id.node_list_expend_list)
        // Four groups of nodes; group 0 holds hk1 and hk2, so child 1 of it is hk2.
        assertTrue(waitFor { groups.expandableListAdapter?.groupCount == 4 })
        groups.expandGroup(0)
        // Groups start collapsed, so group 0 is expanded and the child's packed position is turned
        // into a flat list position before it can be clicked.
        val hk2 = groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1))
        groups.performItemClick(null, hk2, 0)  // VIP node, the account is free
        // For a free account, a tap on a VIP node does not close the screen at once: a
        // confirmation dialog comes first.
        assertFalse(screen.isFinishing)
        // Confirms by clicking the view in the latest dialog whose text equals the sure string.
        assertTrue(waitFor { clickText(ShadowDialog.getLatestDialog().window!!.decorView, screen.getString(R.string.sure)) })

        assertTrue(screen.isFinishing)
        // The chosen node comes back with result code 10001 and its id in the nodeId extra.
        assertEquals(10001, shadowOf(screen).resultCode)
        assertEquals("hk2", shadowOf(screen).resultIntent.getStringExtra("nodeId"))
    }

    @Test
    fun protocolScreenChecksTheCurrentOneAndStoresTheChoice() {
        // Protocol "g" maps to row 1, as the first check shows.
        AppPrefs.protocol = "g"
        val screen = Robolectric.buildActivity(RKProtocol3xActivity::class.java).setup().get()
        val rows = screen.findViewById<LinearLayout>(R.id.protocol_select_list)
        // A row counts as checked when its child tagged selected_icon is visible; each check below
        // expects exactly one such row.
        val checked = { (0 until 4).filter { rows.getChildAt(it).findViewWithTag<View>("selected_icon").visibility == View.VISIBLE } }
        assertEquals(listOf(1), checked())
        rows.getChildAt(3).performClick()
        assertEquals(listOf(3), checked())
        // Row 3 stores protocol "ts"; row 0 stores "f" and also sets the connect type to "b".
        assertEquals("ts", session.protocol)
        rows.getChildAt(0).performClick()
        assertEquals("f", session.protocol)
        assertEquals("b", session.connectType)
    }

    @Test
    fun routingScreenSwitchesModesAndListsTheRoutedApps() {
        val controller = Robolectric.buildActivity(RKRoute3xActivity::class.java).setup()
        val screen = controller.get()
        // The global mode's check mark is visible when the screen opens.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layout_3x_routing_globla_select).visibility)
        screen.findViewById<View>(R.id.layout_3x_routing_smart).performClick()
        // Switching to smart routing with no routed apps opens the app list editor straight away.
        assertEquals("ROUTING_CHINA", session.routingMode)
        // no routed apps yet: the editor opens
        assertEquals(RKAppListActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        controller.pause().resume()  // back from the editor with none chosen: it does not open again
        assertNull(shadowOf(screen).nextStartedActivity)

        // proxyApps holds '|'-prefixed JSON entries, each with appName and packageName; this one
        // entry gives one routed row.
        session.proxyApps = "|{\"appName\":\"Notes\",\"packageName\":\"com.example.notes\"}"
        controller.pause().resume()  // back from the editor
        val routed = screen.findViewById<ListView>(R.id.layout_3x_routing_panel)
        assertTrue(waitFor { routed.adapter?.count == 1 })
        screen.findViewById<View>(R.id.layout_3x_routing_globla).performClick()
        assertEquals("ROUTING_GLOBLA", session.routingMode)
    }

    @Test
    fun routedAppsOnScreenStayUntilTheNewListIsSwappedIn() {
        // All io work goes to a TestScheduler, so the test decides when background work runs.
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        try {
            AppPrefs.routingMode = "ROUTING_CHINA"
            session.proxyApps = "|{\"appName\":\"Notes\",\"packageName\":\"com.example.notes\"}"
            val controller = Robolectric.buildActivity(RKRoute3xActivity::class.java).setup()
            // triggerActions runs the background build, and idling the main looper then delivers
            // its result to the list.
            io.triggerActions()
            shadowOf(Looper.getMainLooper()).idle()
            val routed = controller.get().findViewById<ListView>(R.id.layout_3x_routing_panel)
            // Keeps the adapter shown now, to prove below that it is not changed in place while
            // the new list is being built.
            val shown = routed.adapter
            assertEquals(1, shown.count)
            session.proxyApps += "|{\"appName\":\"Maps\",\"packageName\":\"com.example.maps\"}"
            controller.pause().resume()  // back from the editor
            io.triggerActions()  // the new list is built in the background ...
            assertEquals(1, shown.count)  // ... while the list on screen stays as it was
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(2, routed.adapter.count)
        } finally {
            // Reset even when an assertion fails, so the io handler does not leak into later
            // tests.
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun appListStartsFromTheKeywordsKeepsOneAppAndSavesOnLeave() {
        // Two launcher apps; only the first matches a keyword, so only it starts selected.
        install("com.google.android.youtube", "YouTube")
        install("com.example.notes", "Notes")
        session.isAppControlOn = true
        val controller = Robolectric.buildActivity(RKAppListActivity::class.java).setup()
        val screen = controller.get()
        val list = screen.findViewById<ListView>(R.id.layout_app_list_lv)
        assertTrue(waitFor { list.adapter?.count == 2 })
        val row = { pkg: String -> (0 until 2).map { list.adapter.getView(it, null, list) }.first { it.findViewById<TextView>(R.id.app_package).text == pkg } }
        assertTrue(screen.isSelected("com.google.android.youtube"))  // "com.google" is a proxypackages keyword
        // Tapping the only selected app leaves it selected and shows the keep-at-least-one tooltip
        // instead.
        row("com.google.android.youtube").performClick()
        assertTrue(screen.isSelected("com.google.android.youtube"))
        assertTrue(waitFor { shows(screen.window.decorView, screen.getString(R.string.tooltip_keep_at_least_one)) })
        // Selecting the second app first is what allows the first one to be unselected.
        row("com.example.notes").performClick()
        row("com.google.android.youtube").performClick()

        // The choice is saved when the screen is left, so the activity is taken through pause,
        // stop and destroy before the session is read.
        controller.pause().stop().destroy()
        val saved = session.allowedPackages
        // The saved list ends each entry with '|' and also holds the app's own package, which was
        // not one of the two rows.
        assertEquals("com.example.notes|" + screen.packageName + "|", saved)
        assertTrue(waitFor { server.info.logs("APPCTRL").isNotEmpty() })
        // The server log carries the same packages, in the same order, as a JSON array under
        // package_ids.
        assertEquals("[\"com.example.notes\",\"" + screen.packageName + "\"]", server.info.logs("APPCTRL")[0].contents["package_ids"])
    }

    @Test
    fun aTapOnAnAppRowChangesItsCheckMarkOnScreen() {
        install("com.google.android.youtube", "YouTube")
        install("com.example.notes", "Notes")
        session.isAppControlOn = true
        val screen = Robolectric.buildActivity(RKAppListActivity::class.java).setup().get()
        val list = screen.findViewById<ListView>(R.id.layout_app_list_lv)
        // childCount rather than the adapter count, so the rows exist as laid-out views whose
        // check boxes can be read.
        assertTrue(waitFor { list.childCount == 2 })
        val checks = { (0 until 2).map { list.getChildAt(it).findViewById<CheckBox>(R.id.app_check).isChecked } }
        assertEquals(listOf(true, false), checks())  // the chosen app first
        // Clicking a laid-out row toggles the check box on that same row view.
        list.getChildAt(1).performClick()
        assertEquals(listOf(true, true), checks())
        list.getChildAt(0).performClick()
        assertEquals(listOf(false, true), checks())
    }

    @Test
    fun lineCheckRunsItsProbesAndTheServerStoresTheReport() {
        // The node's host "hk1" and domain "node.test" come back in the report as the node domain
        // "hk1-b.node.test".
        main().configJson = JSONObject().put("host", "hk1").put("domain", "node.test").put("port", 443).put("server", "127.0.0.1")
        val screen = Robolectric.buildActivity(RKLineInspectionActivity::class.java).setup().get()
        // Submitting before the check has run only shows the completion tip, so the one report
        // found below comes from the last submit.
        screen.findViewById<View>(R.id.inspection_submit).performClick()
        assertTrue(waitFor { shows(screen.window.decorView, screen.getString(R.string.rklinecheck_complete_tips)) })
        screen.findViewById<View>(R.id.inspection_btn).performClick()
        assertTrue(waitFor { screen.findViewById<TextView>(R.id.inspection_txt).text == "Completed" })
        screen.findViewById<View>(R.id.inspection_submit).performClick()
        assertTrue(waitFor { screen.isFinishing })

        // single() fails if the early submit had also sent a report.
        val report = server.nodes.reports.single().report
        assertEquals("127.0.0.1", report.getAsJsonObject("账号信息").get("ip").asString)
        assertEquals(200, report.getAsJsonObject("服务器信息").get("stateCode").asInt)
        assertEquals("hk1-b.node.test", report.getAsJsonObject("节点信息").get("nodeDomain").asString)
        assertEquals(5, report.getAsJsonArray("网络信息").size())
    }

    @Test
    fun lineCheckWithNoNodeCompletesAndItsReportHasNoNode() {
        val screen = Robolectric.buildActivity(RKLineInspectionActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.inspection_btn).performClick()
        assertTrue(waitFor { screen.findViewById<TextView>(R.id.inspection_txt).text == "Completed" })
        screen.findViewById<View>(R.id.inspection_submit).performClick()
        assertTrue(waitFor { screen.isFinishing })
        // With no configJson set, the node key is present in the report but holds JSON null.
        assertTrue(server.nodes.reports.single().report.get("节点信息").isJsonNull)
    }

    @Test
    fun settingsOpenTheirScreensFromTheMainScreen() {
        // The main screen has to exist first, because the settings start their screens through it;
        // that is why nextStartedActivity is read from main.
        val main = main()
        val screen = Robolectric.buildActivity(RKPreferenceActivity::class.java).setup().get()
        // Idling the main looper lets the preference fragment attach before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = screen.fragmentManager.findFragmentById(R.id.filter_layout) as PreferenceFragment
        assertNull(prefs.findPreference("switch_classic"))
        assertTrue(prefs.findPreference("preference_boot") is CheckBoxPreference)
        for ((key, screenClass) in listOf("preference_protocol" to RKProtocol3xActivity::class.java,
                "preference_routing" to RKRoute3xActivity::class.java, "preference_inspection" to RKLineInspectionActivity::class.java)) {
            // Calls each preference's click listener directly, passing the same preference.
            prefs.findPreference(key).onPreferenceClickListener.onPreferenceClick(prefs.findPreference(key))
            assertEquals(screenClass.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    /** The main screen as other screens reach it (constructing it registers it in the session). */
    private fun main(): RKMainActivity = Robolectric.buildActivity(RKMainActivity::class.java).get()

    /**
     * Reads the id field of each adapter item, which are JSONObjects; a list with no adapter gives
     * an empty list.
     */
    private fun ids(list: ListView): List<String> = (0 until (list.adapter?.count ?: 0)).map { (list.adapter.getItem(it) as JSONObject).getString("id") }

    /** An app with a launcher entry, as the package manager lists it. */
    private fun install(pkg: String, label: String) {
        // nonLocalizedLabel gives the app a label without a string resource.
        val app = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = app } })
    }

    /**
     * Searches depth first and clicks the first TextView whose text matches exactly; the || true
     * counts a match even when performClick returns false.
     */
    private fun clickText(v: View, text: String): Boolean =
        if (v is TextView && v.text.toString() == text) v.performClick() || true
        else v is ViewGroup && (0 until v.childCount).any { clickText(v.getChildAt(it), text) }

    /** Pulls to refresh: runs the listener the screen set on its SwipeRefreshLayout. */
    private fun refresh(layout: SwipeRefreshLayout) {
        // mListener is a private field of the support SwipeRefreshLayout, so it is read by
        // reflection; getDeclaredField throws if the field is not there.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * Needs an exact match of the whole text anywhere in the tree, unlike shows in PromoterTest,
     * which accepts a substring.
     */
    private fun shows(v: View, text: String): Boolean =
        (v is TextView && v.text.toString() == text) || (v is ViewGroup && (0 until v.childCount).any { shows(v.getChildAt(it), text) })
}
