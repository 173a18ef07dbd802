/*
 * Shows one web page in a WebView, with a progress bar and toolbar title that follow the page. The
 * companion launch sets ChatManager's in-main-activity flag to false and starts the screen with
 * url and title extras; onBackPressed and onDestroy set it back to true. onCreate resets the
 * WebView's stored state, turns on JavaScript and DOM storage, and adds an "appInterface" bridge
 * whose "grantAuth" action fetches an auth code and loads an authorize page. The WebViewClient
 * callbacks share pageLoaded and redirected to decide when a load has really finished and the
 * progress bar can be hidden.
 */
package com.talrato.placey.ui.biz

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.talrato.app.log.Logger
import com.talrato.app.function.Consumer
import com.talrato.placey.R
import com.talrato.placey.base.AppToolbar
import com.talrato.placey.base.LayerFragmentActivity
import com.talrato.placey.model.local.AppInterface
import com.talrato.placey.service.core.ChatManager
import com.talrato.placey.widget.MaterialMenuDrawable
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.StorageClient
import com.talrato.sdk.api.AccountApi

import java.net.URISyntaxException

class InsightWebActivity : LayerFragmentActivity() {
    /**
     * Finishes directly rather than going through onBackPressed, so the ChatManager flag is
     * restored only by onDestroy on this path.
     */
    fun onHomePressed(): Boolean {
        finish()

        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Undoes the false that launch set, so ChatManager again sees the main activity as
        // current.
        ChatManager.getInstance().setInMainActivity(true)
    }

    /**
     * Set by onPageFinished when no redirect is pending, and cleared by onPageStarted and by the
     * String form of shouldOverrideUrlLoading.
     */
    private var pageLoaded = false
    /**
     * Marks that a URL override happened before the current page finished, so the next
     * onPageFinished belongs to a redirect and must not hide the progress bar.
     */
    private var redirected = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web)

        // A missing extra gives an empty title rather than null.
        val title = if (intent.hasExtra("title")) intent.getStringExtra("title") else ""
        Logger.debug(tag, "title : $title")

        // The !! throws if the base activity has no toolbar helper, while onReceivedTitle later
        // uses a null-safe call.
        getToolbarHelper()!!.also {
            it.setTitle(title)
            it.setNavigationClickListener { onBackPressed() }

            it.setNavigationIcon(MaterialMenuDrawable.IconState.ARROW)
        }
        findViewById<WebView>(R.id.webView).apply {
            // Clearing the disk cache, form data, history and remembered SSL decisions means each
            // launch starts without state left by an earlier session.
            this.clearCache(true)
            this.clearFormData()
            this.clearHistory()
            this.clearSslPreferences()

            // WebView timers are shared by every WebView in the process, so this resumes them in
            // case another screen paused them.
            resumeTimers()
        }
        findViewById<WebView>(R.id.webView).settings.apply {
            setSupportZoom(true)
            builtInZoomControls = true
            javaScriptEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            domStorageEnabled = true
            // Together with clearCache above, this makes each page come from the network rather
            // than the cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        // The bridge is reachable from scripts on whatever page is loaded, so the grantAuth
        // handler checks the page origin before acting.
        findViewById<WebView>(R.id.webView).addJavascriptInterface(
            AppInterface(this, Consumer<AppInterface.WebAction> {
                Logger.log("[InsightWebActivity] action -> ${it.action}")

                if (it.action == "grantAuth") {
                    // Both key spellings are accepted, and if several args match, the last one
                    // wins.
                    var redirectUrl = ""
                    it.args.forEach { arg ->
                        if (arg.key == "redurectUrl" || arg.key == "redirectUrl") {
                            redirectUrl = arg.value
                        }
                    }

                    // With no redirect target, no auth code is requested and the action does
                    // nothing.
                    if (redirectUrl.length > 0) {
                        AccountApi.getAuthCode().then(object : ApiCallback<String>() {
                            override fun onCompleted(result: String) {
                                // WebView methods must be called on the UI thread, so the work is
                                // posted there whichever thread delivers the result.
                                runOnUiThread {
                                    val base = if (StorageClient.getInstance(this@InsightWebActivity).isProduction()) {
                                        getString(R.string.url_ads_builder_prod)
                                    } else {
                                        getString(R.string.url_ads_builder)
                                    }

                                    // Before any page has loaded the URL is null, and the empty
                                    // string then parses to a Uri with no scheme or host.
                                    val pageUri = Uri.parse(findViewById<WebView>(R.id.webView).url ?: "")
                                    val baseUri = Uri.parse(base)
                                    if (pageUri.scheme != baseUri.scheme || pageUri.host != baseUri.host) {
                                        Logger.warn(tag, "grantAuth ignored for page host ${pageUri.host}")
                                        return@runOnUiThread
                                    }

                                    // For result abc and redirectUrl next, this gives
                                    // base/app/en/authorize/abc/next; redirectUrl is inserted
                                    // without encoding, so any slashes in it add path segments.
                                    val url = "$base/app/en/authorize/$result/$redirectUrl"

                                    // Only the base is logged, so the auth code in the full URL
                                    // stays out of the log.
                                    Logger.log("[InsightWebActivity] url -> $base")
                                    findViewById<WebView>(R.id.webView).loadUrl(url)
                                }
                            }
                        })
                    }
                }
            }),
            "appInterface"
        )
        findViewById<WebView>(R.id.webView).also { webView ->
            webView.webViewClient = object : WebViewClient() {
                // Normal load: pageLoaded becomes true and the bar is hidden. After a redirect:
                // pageLoaded stays false from onPageStarted, redirected is cleared, and the bar
                // stays visible until the next load finishes.
                override fun onPageFinished(view: WebView, url: String) {
                    Logger.debug(tag, "onPageFinished : $url")

                    if (!redirected) {
                        pageLoaded = true
                    }
                    if (!pageLoaded || redirected) {
                        redirected = false
                    } else {
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    }
                }

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    Logger.debug(tag, "onPageStarted : $url")
                    pageLoaded = false

                    // Each new load, redirects included, shows the bar again.
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                }

                // This String form loads the URL in the same view itself; a call that comes while
                // the page is still loading is treated as a redirect.
                override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                    Logger.debug(tag, "shouldOverrideUrlLoading 1 : $url")

                    if (url == null) return false

                    if (!pageLoaded) {
                        redirected = true
                    }
                    pageLoaded = false

                    view.loadUrl(url)

                    return true
                }

                // This request form does not update pageLoaded or redirected, so redirects that
                // arrive here don't change how onPageFinished treats the bar.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    Logger.debug(tag, "shouldOverrideUrlLoading 2 : $request")

                    val url = request.url?.toString()
                    if (url == null) return false

                    Logger.debug(tag, "shouldOverrideUrlLoading 2 url: ${request.url}")

                    try {
                        // Clearing component and selector and adding CATEGORY_BROWSABLE means only
                        // activities that take the implicit browsable intent can be launched. If
                        // none resolves, the intent's browser_fallback_url is loaded.
                        if (url.startsWith("intent://")) {
                            try {
                                val context = view.context
                                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)

                                if (intent != null) {
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                    intent.component = null
                                    intent.selector = null

                                    view.stopLoading()

                                    val packageManager = context.packageManager
                                    val info = packageManager.resolveActivity(
                                        intent,
                                        PackageManager.MATCH_DEFAULT_ONLY
                                    )
                                    if (info != null) {
                                        context.startActivity(intent)
                                    } else {
                                        val fallbackUrl =
                                            intent.getStringExtra("browser_fallback_url")
                                        view.loadUrl(fallbackUrl)
                                    }

                                    return true
                                }
                            } catch (e: URISyntaxException) {
                                // A malformed intent URI is logged, and navigation is cancelled by
                                // returning true.
                                Logger.error(tag, "Can't resolve intent://", e)
                                return true
                            }

                        } else if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            // Schemes other than http and https, such as mailto: or tel:, are
                            // handed to whatever app views them.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            startActivity(intent)

                            return true
                        }
                    } catch (e: Exception) {
                        // Any exception, such as no app being able to handle the scheme, is
                        // swallowed and the navigation is cancelled.
                        return true
                    }

                    // http and https links are loaded in this same WebView instead of going to an
                    // external browser.
                    view.loadUrl(url)
                    return true
                }

                override fun onReceivedError(
                    view: WebView,
                    errorCode: Int,
                    description: String,
                    failingUrl: String
                ) {
                    Logger.warn(tag, "onReceivedError { err: $errorCode, description: $description }")

                    // Only this older error callback hides the bar; the request-based one below
                    // only logs.
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
                ) {
                    Logger.warn(
                        tag,
                        "onReceivedError { request: " + request + ", error: " + error + " }"
                    )

                    super.onReceivedError(view, request, error)
                }

                override fun onReceivedHttpError(
                    view: WebView,
                    request: WebResourceRequest,
                    errorResponse: WebResourceResponse
                ) {
                    Logger.warn(
                        tag,
                        "onReceivedHttpError { request: " + request + ", error: " + errorResponse.reasonPhrase + " }"
                    )

                    super.onReceivedHttpError(view, request, errorResponse)
                }

                override fun onReceivedSslError(
                    view: WebView,
                    handler: SslErrorHandler,
                    error: SslError
                ) {
                    Logger.warn(tag, "onReceivedSslError { err: $error }")

                    // The default implementation cancels the load, so pages with certificate
                    // errors are not shown.
                    super.onReceivedSslError(view, handler, error)
                }
            }

            webView.webChromeClient = object : WebChromeClient() {
                override fun onJsAlert(
                    view: WebView,
                    url: String,
                    message: String,
                    result: JsResult
                ): Boolean {
                    Logger.warn(
                        tag,
                        "onJsAlert { url: " + url + ", message: " + message + ", result: " + result + " }"
                    )

                    // The default returns false, which lets the WebView show its own alert dialog.
                    return super.onJsAlert(view, url, message, result)
                }

                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    Logger.debug(tag, "onProgressChanged : $newProgress")

                    // newProgress runs from 0 to 100, matching the bar's default range.
                    findViewById<ProgressBar>(R.id.progressBar).progress = newProgress
                }

                override fun onReceivedTitle(view: WebView, title: String) {
                    Logger.debug(tag, "onReceivedTitle : $title")

                    // The page's own title replaces the one passed in the intent.
                    getToolbarHelper()?.setTitle(title)
                }
            }

            webView.setBackgroundColor(Color.rgb(255, 255, 255))
        }

        // With no url extra, nothing is loaded and the page stays blank.
        val rawUrl = intent.getStringExtra("url")
        rawUrl?.trim()?.let {
            // http, https 중 하나로 이동해야 하니까 디폴트는 http. or 그 자체에 protocol 이 들어 있으면 그대로..
            findViewById<WebView>(R.id.webView).loadUrl(
                if (!it.startsWith("http", true)) "http://$it" else it
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Restores the flag when the activity is destroyed, however it was closed.
        ChatManager.getInstance().setInMainActivity(true)
    }

    companion object Launcher {
        private val tag: String = InsightWebActivity::class.java.simpleName

        @JvmStatic
        @JvmOverloads
        fun launch(
            activity: Activity,
            url: String,
            title: String = "",
            requestCode: Int = 0
        ) {
            Logger.debug(
                tag,
                "launch { url: $url, title: $title, request_code: $requestCode }"
            )

            // The flag is cleared before the activity starts, so it is already false while this
            // screen is open.
            ChatManager.getInstance().setInMainActivity(false)

            val intent = Intent(activity, InsightWebActivity::class.java)
                .putExtra("url", url)
                .putExtra("title", title)
            // Started with plain startActivity, so requestCode is only logged and no result comes
            // back to the caller.
            activity.startActivity(intent)

            // Replaces the default window animation with a fade for this transition.
            activity.overridePendingTransition(
                android.R.anim.fade_in,
                android.R.anim.fade_out
            )
        }
    }
}
