/*
 * Robolectric tests for the information screens against a fresh stub server, with no account
 * signed in unless a test sets the session flag itself. They cover feedback with its input checks
 * and its sign-in gate, and the notices list with unread marks that outlast a new session. They
 * also cover notice and news pages fetched as their web view would fetch them, the about screen's
 * links and the background-permission guide. Helpers collect notice rows and their unread marks,
 * and open a page screen's URL over HTTP to read its status and body.
 */
package net.s17s.s17ray

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import net.s17s.s17ray.config.ApiUrls
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.data.SessionManager
import net.s17s.s17ray.view.secondary.RKAboutus
import net.s17s.s17ray.view.secondary.RKFeedbackActivity
import net.s17s.s17ray.view.secondary.RKPermissionsActivity
import net.s17s.s17ray.view.secondary.RKPlacardsListActivity
import net.s17s.s17ray.view.secondary.RKWebActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import stub.server.StubServer
import stub.server.info
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class InfoTest {

    private lateinit var server: StubServer

    @Before
    fun startServer() {
        server = startStubServer()
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun feedbackIsRefusedWhenEmptyOrShortAndSentWhenLongEnough() {
        // Setting this flag is enough for the feedback screen to send rather than ask for sign-in;
        // the next test shows the other path.
        RKApplication.sessionManager!!.isLoggedIn = true
        val screen = Robolectric.buildActivity(RKFeedbackActivity::class.java).setup().get()
        val submit = screen.findViewById<TextView>(R.id.layout_feedback_submit)
        // An empty submit shows the input prompt, and a short text then shows the too-short
        // message and leaves the screen open.
        submit.performClick()
        assertTrue(waitFor { shows(screen.window.decorView, screen.getString(R.string.feedback_nk_input)) })
        screen.findViewById<EditText>(R.id.layout_feedback_content).setText("too short")
        submit.performClick()
        assertTrue(waitFor { shows(screen.window.decorView, screen.getString(R.string.feedback_too_short)) })
        assertFalse(screen.isFinishing)

        screen.findViewById<EditText>(R.id.layout_feedback_email).setText("me@example.com")
        // Worked example: the braces and double quotes in this text reach the server as
        // parentheses and single quotes, so "{\"HK\"}" is logged as "('HK')".
        screen.findViewById<EditText>(R.id.layout_feedback_content).setText("The {\"HK\"} nodes time out")
        submit.performClick()
        // The screen finishes as soon as it sends, before the server has logged anything, so the
        // log is awaited afterwards.
        assertTrue(screen.isFinishing)
        assertTrue(waitFor { server.info.logs("FEEDBACK").isNotEmpty() })
        val log = server.info.logs("FEEDBACK").single()
        assertEquals("The ('HK') nodes time out", log.contents["content"])
        assertEquals("me@example.com", log.contents["email"])
    }

    @Test
    fun feedbackAsksForSignInFirst() {
        val screen = Robolectric.buildActivity(RKFeedbackActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.layout_feedback_content).setText("Long enough to be sent")
        screen.findViewById<TextView>(R.id.layout_feedback_submit).performClick()
        assertFalse(screen.isFinishing)
        // Without a session the screen stays open and starts another screen instead of sending.
        assertNotNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun noticesShowUnreadMarksAndReadAllSurvivesARestart() {
        server.info.addPlacard("Maintenance", "Nodes restart at 03:00")
        server.info.addPlacard("New regions", "Two regions were added")
        // The count is set by hand; a new session with a count of 0 still shows both notices as
        // read later, so the read marks are not kept in this count.
        RKApplication.sessionManager!!.placardCount = 2
        var screen = Robolectric.buildActivity(RKPlacardsListActivity::class.java).setup().get()
        assertTrue(waitFor { rows(screen).size == 2 })
        // Rows are listed newest first, so the second notice added is on top.
        assertEquals("New regions", rows(screen)[0].findViewById<TextView>(R.id.title_placard).text.toString())
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), unreadMarks(screen))

        rows(screen)[0].performClick()
        val page = shadowOf(screen).nextStartedActivity
        assertEquals("net.s17s.s17ray.view.secondary.RKWebActivity", page.component!!.className)
        // The page URL is the API base's placard path with the notice id, 2 for the top row,
        // followed by further query parameters.
        assertTrue(page.getStringExtra("url")!!.startsWith(ApiUrls.apiBase() + "/placard?id=2&"))
        // Opening a notice clears only its own unread mark.
        assertEquals(listOf(View.GONE, View.VISIBLE), unreadMarks(screen))

        screen.findViewById<TextView>(R.id.title_read_all).performClick()
        assertEquals(listOf(View.GONE, View.GONE), unreadMarks(screen))

        // a restart: a new session reads what was kept
        RKApplication.sessionManager = SessionManager(RuntimeEnvironment.getApplication())
        // A fresh SessionManager starts with a placardCount of 0.
        assertEquals(0, RKApplication.sessionManager!!.placardCount)
        screen = Robolectric.buildActivity(RKPlacardsListActivity::class.java).setup().get()
        assertTrue(waitFor { rows(screen).size == 2 })
        assertEquals(listOf(View.GONE, View.GONE), unreadMarks(screen))
    }

    @Test
    fun noticeAndNewsPagesShowTheirItemAndAnUnknownIdIsNotFound() {
        server.info.addPlacard("Maintenance", "Nodes restart at 03:00")
        val screen = Robolectric.buildActivity(RKPlacardsListActivity::class.java).setup().get()
        assertTrue(waitFor { rows(screen).size == 1 })
        rows(screen)[0].performClick()
        val notice = pageOf(shadowOf(screen).nextStartedActivity)
        assertEquals(200, notice.first)
        assertTrue(notice.second.contains("Nodes restart at 03:00"))
        Navigator.openNews(screen, 1)  // as the main screen's news line opens it
        val news = pageOf(shadowOf(screen).nextStartedActivity)
        assertEquals(200, news.first)
        assertTrue(news.second.contains("Maintenance"))
        Navigator.openNews(screen, 2)
        // No news item has id 2 on the server, so its page answers 404.
        assertEquals(404, pageOf(shadowOf(screen).nextStartedActivity).first)
    }

    @Test
    fun aboutShowsTheAppNameAndOpensItsLinks() {
        val screen = Robolectric.buildActivity(RKAboutus::class.java).setup().get()
        assertTrue(screen.findViewById<TextView>(R.id.aboutus_context).text.contains(screen.getString(R.string.app_name)))
        val site = screen.findViewById<TextView>(R.id.aboutus_offical_site)
        // The site line ends with a colon, a space and the official site URL.
        assertTrue(site.text.endsWith(": " + ApiUrls.officialSite))
        site.performClick()
        // The site opens through an intent whose data is that URL, while the terms and privacy
        // rows open the in-app web screen with a url extra.
        assertEquals(Uri.parse(ApiUrls.officialSite), shadowOf(screen).nextStartedActivity.data)
        screen.findViewById<TextView>(R.id.aboutus_terms_of_service).performClick()
        assertEquals(ApiUrls.termsOfServiceUrl, shadowOf(screen).nextStartedActivity.getStringExtra("url"))
        screen.findViewById<TextView>(R.id.aboutus_privacy_policy).performClick()
        assertEquals(ApiUrls.privacyPolicyUrl, shadowOf(screen).nextStartedActivity.getStringExtra("url"))
    }

    @Test
    fun backgroundGuideFollowsTheBrandAndOpensSettings() {
        // The guide picks its title from Build.BRAND, and this brand maps to the title checked
        // below.
        ShadowBuild.setBrand("HONOR")
        val screen = Robolectric.buildActivity(RKPermissionsActivity::class.java).setup().get()
        assertEquals("EMUI", screen.findViewById<TextView>(R.id.title_name).text.toString())
        screen.findViewById<Button>(R.id.permission_go_setting).performClick()
        // The settings button opens the system's app details page.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).nextStartedActivity.action)
    }

    /** The status and text of the page that the page screen opened by [intent] loads, fetched as its web view would. */
    private fun pageOf(intent: Intent): Pair<Int, String> {
        val web = Robolectric.buildActivity(RKWebActivity::class.java, intent).setup().get()
        val url = shadowOf(web.findViewById<WebView>(R.id.layout_new_pay_web)).lastLoadedUrl
        // The page is fetched from the URL the web view last loaded, and no redirect handling is
        // added beyond HttpURLConnection's own.
        val connection = URL(url).openConnection() as HttpURLConnection
        val status = connection.responseCode
        // For 400 and above the body is on the error stream, because getInputStream throws for
        // those statuses.
        return status to (if (status < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
    }

    private fun rows(screen: RKPlacardsListActivity): List<View> {
        val list = screen.findViewById<LinearLayout>(R.id.news_list_container)
        // Only children holding a title_placard view count as rows, which skips any other views in
        // the container.
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.title_placard) != null }
    }

    /**
     * Each row's unread-mark visibility, in list order.
     */
    private fun unreadMarks(screen: RKPlacardsListActivity) = rows(screen).map { it.findViewById<View>(R.id.title_unread).visibility }

    private fun shows(v: View, text: String): Boolean =
        (v is TextView && v.text.toString() == text) || (v is ViewGroup && (0 until v.childCount).any { shows(v.getChildAt(it), text) })
}
