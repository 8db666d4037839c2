/*
 * Hosts a WebView screen whose title bar, layout and content are all chosen by the integer "type"
 * extra of the launching intent. onCreate reads that type and an optional "html" extra, then calls
 * setupTitle to fill the url and newsId fields and configure the chrome, then calls loadByType to
 * pick a URL or markup and pass it to loadHtml. loadHtml sets up the WebView and intercepts every
 * navigation: it sends links to the system browser or other apps, or fetches them and injects the
 * result. Pages can start a WeChat payment through the QuickQWebView JavaScript bridge. Every user
 * exit goes through finishWithResult, which runs follow-up work for the type on the shared session
 * manager.
 */
package net.s17s.s17ray.view.secondary

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.analytics.Analytics
import net.s17s.s17ray.analytics.AnalyticsEvent
import net.s17s.s17ray.config.ApiUrls
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.data.AppPrefs
import net.s17s.s17ray.logging.ErrorLogger
import net.s17s.s17ray.utils.LoadingHelper
import net.s17s.s17ray.utils.ThreadUtils
import net.s17s.s17ray.view.base.RKActivityBase
import org.json.JSONObject

/**
 * setupTitle must run before loadByType, because the loaders read the url and newsId fields that
 * setupTitle fills from the extras.
 */
class RKWebActivity : RKActivityBase() {
    /**
     * Taken from the "type" extra and defaults to 0, which matches no branch, so the title stays
     * empty and nothing is loaded.
     */
    private var pageType: Int = 0
    /**
     * Set only for type 21004 from the "id" extra and placed into the news URL.
     */
    private var newsId: Int = 0
    private var url: String = ""
    /**
     * Raw "html" extra; types 21000, 21006 and 21016 load it as markup, while type 21017 loads it
     * as a URL.
     */
    private var html: String = ""
    /**
     * Holds the prefix in lowercase; startsWith and replace below match case-sensitively, so only
     * links written with the lowercase prefix are treated as system-browser links.
     */
    private val sysBrowserPrefix = "SYSTEMBROWSER://".lowercase()
    /**
     * Kept so onDestroy can cancel the timer.
     */
    private var countdown: CountDownTimer? = null

    /**
     * Shared exit path for the close controls, the back key and the end of the countdown; the side
     * effects depend on pageType.
     */
    private fun finishWithResult() {
        val result = Intent()
        when (pageType) {
            21006 -> {
                // Marking the prompt as shown before posting the work means a later close of a
                // 21006 page schedules nothing.
                if (!AppPrefs.isPromptShown()) {
                    val session = RKApplication.sessionManager!!
                    if (session.promptMode == 1) {
                        AppPrefs.markPromptShown()
                        // Runs 500 ms later, after finish() below, so the login dispatch and the
                        // confirm dialog appear on the main activity.
                        handler.postDelayed(Runnable {
                            ApiClient.dispatchLogin(this@RKWebActivity, { _, _ -> })
                            val activity = RKApplication.sessionManager?.mainActivity
                            activity?.showConfirmDialog(1, { })
                        }, 500)
                    }
                }
            }

            21014 -> {
                val session = RKApplication.sessionManager
                // Disconnects only while the session state is 1 and the current node name equals
                // the target node.
                if (session != null && session.state == 1) {
                    if (session.nodeName == session.nodeTarget) {
                        session.disconnect()
                    }
                }
            }

            21017 -> {
                val activity = RKApplication.sessionManager?.mainActivity
                Navigator.openMainTab(activity!!)
            }
        }
        // Clearing this makes a later 21014 launch that has no new URL finish at once in
        // loadByType.
        RKApplication.sessionManager?.pendingUrl = ""

        try {
            // Any exception here is swallowed so that finish() is still reached.
            setResult(10003, result)
            result.putExtra("close", "true")
        } catch (e: Exception) {
        }

        finish()
    }

    /**
     * Used by types 21005 and 21014 to run the page full screen.
     */
    private fun hideSystemUi() {
        // Hide the status and navigation bars.
        val curVersion: Int = Build.VERSION.SDK_INT
        var flags: Int = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        flags = flags or View.SYSTEM_UI_FLAG_FULLSCREEN
        flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.decorView.systemUiVisibility = flags
        // The sticky immersive flag exists only from API 19, so it is added and applied a second
        // time only there.
        if (curVersion >= 19) {
            flags = flags or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            window.decorView.systemUiVisibility = flags
        }
    }


    /**
     * Shows the title bar and hides the floating close button by default, then each type sets a
     * title or switches to the floating-close layout and reads its own extras. Types not listed,
     * including 21000 and 21017, end with an empty title.
     */
    private fun setupTitle(type: Int, bundle: Bundle) {
        val titleBg = findViewById<RelativeLayout>(R.id.layout_title_bg)
        titleBg.visibility = View.VISIBLE
        val btnClose = findViewById<Button>(R.id.layout_web_close)
        btnClose.visibility = View.GONE
        val titleView = findViewById<TextView>(R.id.title_name)
        titleView.text = ""
        val developTitle = getString(R.string.popup_dialog_develop_title)
        val connectMoreTitle = getString(R.string.navigation_connect_more)
        when (type) {
            21001 -> {
                titleView.text = developTitle
            }

            21002 -> {
                titleView.text = connectMoreTitle
            }

            21003 -> {
                titleView.text = getString(R.string.user_link_help)
            }

            21004 -> {
                titleView.text = "NEWS"
                // Bundle.getInt returns 0 when "id" is missing, so the news URL would then carry
                // id 0.
                newsId = bundle.getInt("id")
            }

            21005 -> {
                hideSystemUi()
                resetTitleBar()
            }

            21006 -> {
                titleView.text = developTitle
            }

            21007 -> {
                resetTitleBar()
                // A missing "url" extra leaves an empty string, which loadHtml then loads.
                url = bundle.getString("url") ?: ""
            }

            21009 -> {
                resetTitleBar()
                url = bundle.getString("url") ?: ""
            }

            21010 -> {
                titleView.text = developTitle
            }

            21012 -> {
                // Recorded each time the help page opens.
                Analytics.track(AnalyticsEvent.PROMOTER_HELP)
                titleView.text = "帮助"
            }

            21014 -> {
                hideSystemUi()
                resetTitleBar()
                // Only this type shows the countdown, which closes the page automatically.
                startCountdown()
            }

            21015 -> {
                url = bundle.getString("url") ?: ""
            }

            21016 -> {
                titleView.text = getText(R.string.popup_dialog_main_title)
            }

            else -> titleView.text = ""

        }
    }

    // Replaces the title bar with the floating close button and moves the loading view to the top.
    private fun resetTitleBar() {
        val titleBg = findViewById<RelativeLayout>(R.id.layout_title_bg)
        titleBg.visibility = View.GONE
        val btnClose = findViewById<Button>(R.id.layout_web_close)
        btnClose.visibility = View.VISIBLE
        val layoutSec = findViewById<TextView>(R.id.layout_web_sec)
        // Kept invisible but brought in front of the WebView so startCountdown can later show it;
        // the zero top margin fills the space the title bar used.
        layoutSec.visibility = View.INVISIBLE
        layoutSec.bringToFront()
        btnClose.bringToFront()
        val loadingView = findViewById<RelativeLayout>(R.id.layout_loading_view)
        val params = loadingView.layoutParams as RelativeLayout.LayoutParams
        params.topMargin = 0
        loadingView.layoutParams = params
    }

    /**
     * Does nothing when the session is missing or its countdownSeconds is 0.
     */
    private fun startCountdown() {
        val session = RKApplication.sessionManager
        if ((session?.countdownSeconds ?: 0) == 0) {
            return
        }
        val layoutSec = findViewById<TextView>(R.id.layout_web_sec)
        layoutSec.visibility = View.VISIBLE
        // One second is added to the configured time: countdownSeconds 5 gives secondsLeft 6 and a
        // 6000 ms timer that ticks every 500 ms.
        var secondsLeft: Long = (session?.countdownSeconds ?: 2) * 1L + 1L
        val timer = object : CountDownTimer(secondsLeft * 1000, 500L) {
            override fun onFinish() {
                secondsLeft = 0
                handler.post(Runnable {
                    val secView = findViewById<TextView>(R.id.layout_web_sec)
                    secView.visibility = View.INVISIBLE
                    // An empty label lets onKeyDown close the page with the back key again.
                    secView.text = ""
                })
            }

            override fun onTick(millisUntilFinished: Long) {
                // Integer division already rounds down, e.g. 5499 ms gives 5; the first tick shows
                // 5s.
                secondsLeft = millisUntilFinished / 1000
                val value: Double = java.lang.Math.floor(secondsLeft.toDouble())
                val seconds = value.toInt()
                handler.post(Runnable {
                    val secView = findViewById<TextView>(R.id.layout_web_sec)
                    secView.text = seconds.toString() + "s"
                    // Once less than a second remains the label reads 0s and the page closes
                    // itself, about five seconds after the start in the example above.
                    if (seconds <= 0) {
                        finishWithResult()
                    }
                })
            }
        }
        timer.start()
        countdown = timer
    }

    /**
     * Reconfigures the WebView on every call. When isHtml is true the url argument is loaded as
     * markup and not as an address.
     */
    @SuppressLint("JavascriptInterface")
    private fun loadHtml(url: String, isHtml: Boolean = false) {
        val webView = findViewById<WebView>(R.id.layout_new_pay_web)
        // Exposes this activity to page scripts as QuickQWebView, which is how WXPay gets called.
        webView.addJavascriptInterface(this, "QuickQWebView")
        val settings = webView.settings
        settings.setSupportZoom(true)
        settings.textSize = WebSettings.TextSize.NORMAL
        settings.javaScriptEnabled = true
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        // Without caching, each open fetches the page fresh.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content mode exists only from API 21.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        webView.webChromeClient = AlertChromeClient()

        var url = url
        if (pageType == 21006 || pageType == 21016) {
            // replace removes every occurrence, so for these types the prefix is also removed from
            // inside markup passed as html.
            url = url.replace(sysBrowserPrefix, "", false)
        }
        // Hidden again by onPageFinished or by the 5 s fallback below, whichever comes first.
        LoadingHelper.showLoading(findViewById(R.id.layout_loading_view))
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                LoadingHelper.hideLoading(findViewById(R.id.layout_loading_view))
            }

            // Always returns true, so the WebView never navigates by itself: each link is handed
            // off, fetched or loaded explicitly.
            override fun shouldOverrideUrlLoading(view: WebView, rawUrl: String?): Boolean {
                val safeUrl = rawUrl ?: ""
                ErrorLogger.log("loadUrl:", safeUrl)
                val extraHeaders = HashMap<String, String>()
                extraHeaders.put("Referer", webView.originalUrl)
                // Only when handed is false and quiet is false is an error shown and the starting
                // content loaded again; the app-launch branches set quiet, so their failures stay
                // silent.
                var handed = true
                var quiet = false
                if (safeUrl.startsWith(sysBrowserPrefix)) {
                    // Hand the link over to the system browser.
                    this@RKWebActivity.startSystemBrowser(safeUrl)
                    quiet = true; handed = true
                } else if (safeUrl.contains("platformapi/startApp")) {
                    quiet = true
                    handed = launchIntentUrl(rawUrl!!)
                } else if (Build.VERSION.SDK_INT > 23 && safeUrl.contains("platformapi") && safeUrl.contains("startApp")) {
                    quiet = true
                    handed = launchIntentUrl(rawUrl!!)
                } else {
                    if (safeUrl.startsWith("weixin://")) {  // WeChat payment link
                        // The screen closes only if the intent started; on failure this branch
                        // falls through to the error path.
                        handed = launchIntentUrl(rawUrl!!)
                        if (handed) {
                            closeActivity()
                        }
                    } else {
                        if (safeUrl.startsWith(ApiUrls.webPrefix())) {
                            // Links under the web prefix are rewritten to the news prefix and
                            // fetched outside the WebView.
                            val newsUrl = safeUrl.replace(
                                ApiUrls.webPrefix(),
                                ApiUrls.newsPrefix(),
                                ignoreCase = false
                            )
                            ApiClient.fetchPage(newsUrl, ApiUrls.webPrefix()) { code, html ->
                                if (code in 200..300) {
                                    handler.post(Runnable {
                                        webView.loadDataWithBaseURL(
                                            null,
                                            html,
                                            "text/html;charset=UTF-8", "UTF-8", null
                                        )
                                    })
                                }
                            }
                        } else {
                            webView.loadUrl(rawUrl, extraHeaders)
                        }
                        handed = true
                    }
                }
                if (!handed && !quiet) {
                    this@RKWebActivity.showSnackbarRes(R.string.navigation_connect_err_webview)
                    // Reloads the string this load started with, again with the Referer header.
                    webView.loadUrl(url, extraHeaders)
                }
                return true
            }
        }

        if (isHtml) {
            webView.loadDataWithBaseURL(null, url, "text/html;charset=UTF-8", "UTF-8", null)
        } else {
            webView.loadUrl(url)
        }

        // Hide the loading view after 5 s in case the page never finishes.
        Handler().postDelayed({
            // Views are touched on the main thread, whichever thread the delayed task runs on.
            ThreadUtils.runOnMain { LoadingHelper.hideLoading(findViewById(R.id.layout_loading_view)) }
        }, 5000)
    }

    /**
     * Called by page script through the bridge. It needs a JSON object holding all seven payment
     * keys; unparseable input or any missing key returns silently. The request is sent to WeChat
     * and the screen closes without waiting for a payment result.
     */
    @JavascriptInterface
    @SuppressLint("JavascriptInterface")
    fun WXPay(payInfo: String) {
        run {
            val js: JSONObject? = ThreadUtils.parseJsonObject(payInfo)
            if (js != null) {
                if (!js.has("package")) return
                if (!js.has("appid")) return
                if (!js.has("sign")) return
                if (!js.has("partnerid")) return
                if (!js.has("prepayid")) return
                if (!js.has("noncestr")) return
                if (!js.has("timestamp")) return
                val app = RKApplication.instance!!
                // The app id is kept on the application instance and read from there for the API,
                // the registration and the request.
                app.weChatAppId = js.getString("appid")
                val partnerid = js.getString("partnerid")
                val prepayid = js.getString("prepayid")
                val nonce = js.getString("noncestr")
                val timestamp = js.getString("timestamp")
                val opackage = js.getString("package")
                val chainSignature = js.getString("sign")
                val weChatIa = WXAPIFactory.createWXAPI(this, app.weChatAppId)
                // Without WeChat installed the screen closes and FailureNotifier shows an error on
                // the main activity 500 ms later.
                if (!weChatIa.isWXAppInstalled) {
                    closeActivity()
                    handler.postDelayed(FailureNotifier, 500)
                    return
                }
                weChatIa.registerApp(app.weChatAppId)
                val req = PayReq()
                req.appId = app.weChatAppId
                req.partnerId = partnerid
                req.prepayId = prepayid
                req.nonceStr = nonce
                req.timeStamp = timestamp
                req.packageValue = opackage
                req.sign = chainSignature
                weChatIa.sendReq(req)
                closeActivity()
            } else return
        }
    }

    /**
     * Keeps the default alert handling and adds no custom behavior.
     */
    private class AlertChromeClient : WebChromeClient() {
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            return super.onJsAlert(view, url, message, result)
        }
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        setContentView(R.layout.layout_activity_pay)
        // The extras are required: setupTitle gets them through !!, so a launch without extras
        // fails.
        val extra = this.intent.extras
        pageType = extra?.getInt("type") ?: 0
        html = extra?.getString("html") ?: ""

        // Initialization parameters
        setupTitle(pageType, extra!!)

        // Both the title-bar close icon and the floating close button go through finishWithResult.
        findViewById<ImageButton>(R.id.select_title).setOnClickListener { finishWithResult() }
        findViewById<Button>(R.id.layout_web_close).setOnClickListener { finishWithResult() }

        val titleBg = findViewById<RelativeLayout>(R.id.layout_title_bg)
        titleBg.setBackgroundColor(resources.getColor(R.color.v_light_blue_bg))
        val titleName = findViewById<TextView>(R.id.title_name)
        titleName.setTextColor(resources.getColor(R.color.v_white))
        val selectTitle = findViewById<ImageButton>(R.id.select_title)
        selectTitle.setImageResource(R.drawable.ic_join_close)

        // Runs after setupTitle, whose url and newsId fields it reads.
        loadByType()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further ticks from updating the label or closing the page after
        // destroy.
        countdown?.cancel()
    }

    /**
     * While the countdown label has text, the back key does nothing here; otherwise it runs
     * finishWithResult. Both paths return false without calling super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val secondsView = findViewById<TextView>(R.id.layout_web_sec)
            val text = secondsView.text

            if (text != null && text.length > 0) {
                return false
            } else {
                finishWithResult()
                return false
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun loadByType() {
        when (pageType) {
            21000 -> {
                // Types 21000, 21006 and 21016 load html as markup and load nothing when it is
                // empty.
                if (html.length > 0) loadHtml(html, true)
            }

            21001 -> {
                loadConfiguredUrl()
            }

            21002 -> {
                val format = ApiUrls.langUrlFormat()
                val country = this.resources.configuration.locale.country
                // Country CN, HK or TW gives "ch", any other gives "en"; e.g. US gives "en".
                val lang = if (country == "CN" || country == "HK" || country == "TW") "ch" else "en"
                val langUrl = String.format(format, lang)
                loadHtml(langUrl)
            }

            21003 -> {
                val session = RKApplication.sessionManager!!
                loadHtml(session.helpPageUrl)
            }

            21004 -> {
                val urlPre = ApiUrls.newsPrefix()
                val id = newsId
                val deviceId = ApiClient.deviceId
                val apkCode = ApiClient.versionCode.toInt()
                val format = ApiUrls.newsUrlFormat()
                // The product lies in [0, 100), e.g. 0.5 × 0.4 × 100 = 20.0, so the URL differs
                // each time.
                val random = Math.random() * Math.random() * 100
                val path = String.format(format, id, deviceId, apkCode, random)
                loadHtml(urlPre + path)
            }

            21005 -> {
                val format = ApiUrls.versionUrl()
                val apkCode = ApiClient.versionCode.toString()
                // Appends the version code as a query, e.g. code 57 gives "base?version=57".
                val url = String.format("%s?version=%s", format, apkCode)
                loadHtml(url)
            }

            21006 -> {
                if (html.length > 0) loadHtml(html, true)
            }

            21007 -> {
                loadHtml(url)
            }

            21009 -> {
                loadHtml(url)
            }

            21010 -> {
                loadConfiguredUrl()
            }

            21012 -> {
                loadHtml(ApiUrls.feedbackUrl())
            }

            21014 -> {
                var pendingUrl = RKApplication.sessionManager?.pendingUrl ?: ""
                // An empty pending URL finishes without loading and skips finishWithResult, so no
                // disconnect runs.
                if (pendingUrl.length == 0) {
                    finish()
                    return
                }
                loadHtml(pendingUrl)
            }

            21015 -> {
                loadHtml(url)
            }

            21016 -> {
                if (html.length > 0) loadHtml(html, true)
            }

            21017 -> {
                // Unlike the other html types, isHtml is not set here, so html is loaded as a URL.
                if (html.length > 0) loadHtml(html)
            }
        }
    }

    /**
     * Used by types 21001 and 21010. A missing session or urlType counts as type 1, and types 1 to
     * 3 require a session.
     */
    private fun loadConfiguredUrl() {
        val session = RKApplication.sessionManager
        var type: Int = (session?.urlType)?.toInt() ?: 1
        val pageUrl: String = when (type) {
            1 -> {
                val format = ApiUrls.urlFormat()
                String.format(format, session!!.accountId, session.token, ApiClient.sdkVersion, session.sessionId)
            }

            // Type 2 builds the same URL as type 1.
            2 -> {
                val format = ApiUrls.urlFormat()
                String.format(format, session!!.accountId, session.token, ApiClient.sdkVersion, session.sessionId)
            }

            3 -> {
                val format = ApiUrls.urlFormatFull()
                String.format(format, session!!.accountName, session.accountId, session.token, ApiClient.sdkVersion, session.sessionId)
            }

            4 -> {
                // Type 4 loads the html extra as markup and returns before the tracking suffix is
                // added.
                if (html.length > 0) loadHtml(html, true)
                return
            }

            else -> {
                ""
            }
        }

        // Any other type leaves pageUrl empty. With tracking on, "&e=t" is appended, e.g.
        // "page?a=1" becomes "page?a=1&e=t".
        loadHtml(if (ApiUrls.isTracking()) "$pageUrl&e=t" else pageUrl)
    }

    private fun startSystemBrowser(url: String) {
        // Removes the prefix by its length, 16 characters, so the rest is parsed as an intent URI.
        val actual = url.substring(sysBrowserPrefix.length, url.length)

        ErrorLogger.log("startSysBrowser $actual")

        val intent = Intent.parseUri(actual, Intent.URI_INTENT_SCHEME)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        // Clearing component and selector and adding BROWSABLE makes the intent resolve only by
        // its action and data.
        intent.component = null
        intent.selector = null
        startActivity(intent)

        finish()
    }

    /**
     * Returns false when parsing or starting the intent throws, and true otherwise.
     */
    private fun launchIntentUrl(rawUrl: String): Boolean {
        var handed = true
        try {
            val intent = Intent.parseUri(rawUrl, Intent.URI_INTENT_SCHEME)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            startActivity(intent);
        } catch (ex: Exception) {
            handed = false
        }
        return handed
    }

    private fun closeActivity() {
        finish()
    }

    /**
     * Posted as a delayed task after this screen closes, so the error appears on the main
     * activity, which must still have a session manager.
     */
    private object FailureNotifier : Runnable {
        override fun run() {
            val session = RKApplication.sessionManager!!
            session.mainActivity?.showSnackbarRes(R.string.navigation_connect_err_webview)
        }
    }
}
