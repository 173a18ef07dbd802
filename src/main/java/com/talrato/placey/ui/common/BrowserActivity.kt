package com.talrato.placey.ui.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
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
import android.webkit.WebView
import android.webkit.WebViewClient
import com.talrato.app.log.Logger
import com.talrato.placey.R
import com.talrato.placey.base.LayerFragmentActivity
import kotlinx.android.synthetic.main.activity_web.*

class BrowserActivity : LayerFragmentActivity() {
    // Static entry points that build the intent and choose between the in-app browser and an
    // external one.
    companion object {
        private val tag = BrowserActivity::class.java.simpleName

        /**
         * 開啟指定的網頁
         */
        @JvmStatic
        fun launch(act: Activity, url: String, title: String) {
            // Passes no request code, so the default 0 applies and the page is started without
            // waiting for a result.
            launchUrl(act, url, title)
        }

        /**
         * Only request_code 1023 uses startActivityForResult; any other value, including the
         * default 0, uses plain startActivity.
         */
        fun launchUrl(act: Activity, url: String, title: String = "", request_code: Int = 0) {
            Logger.debug(BrowserActivity.tag, "launch { url: $url, title: $title, request_code: $request_code }")
            // This is a substring test anywhere in the string, so a URL with one of these texts in
            // its path or query also opens in-app.
            if (url.contains("lorvilio.co") || url.contains("lorvilio.biz")) {
                // 開啟內附的網頁瀏覽器
                if (1023 == request_code) {
                    val intent = Intent(act, BrowserActivity::class.java)
                        .putExtra("url", url)
                        .putExtra("title", title)
                    act.startActivityForResult(intent, request_code)
                }
                else {
                    val intent = Intent(act, BrowserActivity::class.java)
                        .putExtra("url", url)
                        .putExtra("title", title)
                    act.startActivity(intent)
                }
                // The fade transition is applied after either kind of start.
                act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
            else {
                // 另外開啟網頁瀏覽器
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    // The system picks the app that handles this URI.
                    data = Uri.parse(url)
                }
                act.startActivity(intent)
                act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }

        /**
         * 開啟隱私權政策
         */
        fun launchPrivacyPolicy(act: Activity) {
            // Whether this opens in-app or externally depends on whether the resource URL matches
            // the domain test in launchUrl.
            launchUrl(act, act.getString(R.string.url_privacy_policy), act.getString(R.string.privacy_policy))
        }
    }

    // 載入期間是否發生重新導向
    private var redirected: Boolean = false
    // Set true only by onPageFinished when no redirect is pending, and reset on every page start
    // and every intercepted navigation.
    private var pageFinished: Boolean = false

    // Loading about:blank drops the current page. pauseTimers is process-wide for WebViews, which
    // is why onCreate calls resumeTimers.
    private fun clearWebView() {
        webView.loadUrl("about:blank")
        webView.removeAllViews()
        webView.pauseTimers()
    }

    // Closes the activity directly, without walking back through the WebView history.
    override fun onNavigateUp(): Boolean {
        finish()
        return true
    }

    // Steps back through the page history first. The WebView is stopped and cleared only when
    // there is no history left.
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            webView.stopLoading()
            clearWebView()
            finish()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        // With no "title" extra the toolbar starts empty until onReceivedTitle supplies the page
        // title.
        val title = if(intent.hasExtra("title")) intent.getStringExtra("title") else ""
        Logger.debug(BrowserActivity.tag, "title : $title")

        getToolbarHelper()?.apply {
            setTitle(title)
            // Routing the toolbar button through onBackPressed makes it go back through history,
            // unlike onNavigateUp.
            setNavigationClickListener(View.OnClickListener { onBackPressed() })
            resetArrow()
        }

        webView.apply {
            // Undoes a pauseTimers left over from an earlier clearWebView in this process.
            resumeTimers()
            settings.apply {
                setSupportZoom(true)
                builtInZoomControls = true
                javaScriptEnabled = true
                useWideViewPort = true
                loadWithOverviewMode = true
                domStorageEnabled = true
			}
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    Logger.debug(BrowserActivity.tag, "onPageFinished : $url")
					// Trace: page A starts, then is redirected before finishing, so
					// redirected=true. A's finish keeps pageFinished false and clears redirected,
					// and the bar stays visible. When B finishes, pageFinished becomes true and
					// the bar hides.
					if(!redirected) pageFinished = true
                    if(!pageFinished || redirected) redirected = false
                    else progressBar.visibility = View.GONE
                }

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    Logger.debug(BrowserActivity.tag, "onPageStarted : $url")
                    // Shows the bar again for every new load, including each step of a redirect.
                    pageFinished = false
                    progressBar.visibility = View.VISIBLE
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    Logger.warn(BrowserActivity.tag, "onReceivedError { request: $request, error: $error }")
                    super.onReceivedError(view, request, error)
                }

                override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                    Logger.warn(BrowserActivity.tag, "onReceivedHttpError { request: $request, error: ${errorResponse.reasonPhrase} }")
                    super.onReceivedHttpError(view, request, errorResponse)
                }

                override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                    Logger.warn(BrowserActivity.tag, "onReceivedSslError { err: $error }")
                    super.onReceivedSslError(view, handler, error)
                }

                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    Logger.debug(BrowserActivity.tag, "shouldOverrideUrlLoading : $request")
                    // With no URL the default handling applies.
                    request.url ?: return super.shouldOverrideUrlLoading(view, request)

                    val url = request.url.toString()
                    // Mail links go to a mail app and never load in the WebView; if no app handles
                    // them, only a warning is logged.
                    if (url.startsWith("mailto:")) {
                        val intent = Intent(Intent.ACTION_SENDTO, request.url)
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            Logger.warn(BrowserActivity.tag, "no activity for: $url")
                        }
                        return true
                    }

                    // Reaching this scheme ends the flow: the page is torn down and the full URL
                    // is returned to the caller as the "url" extra.
                    if (url.startsWith("oauth://lorvilio/")) {
                        webView.stopLoading()
                        clearWebView()
                        Logger.debug(BrowserActivity.tag, "finish with: $url")
                        setResult(Activity.RESULT_OK, Intent().putExtra("url", url))
                        finish()
                        return true
                    }
					// A navigation that arrives before the current page finished is treated as a
					// redirect, so that page's onPageFinished won't hide the progress bar.
					if(!pageFinished) redirected = true
                    pageFinished = false
                    view.loadUrl(url)
                    return true
                }

                // Overload for older API levels. This is the only error path that hides the
                // progress bar.
                @Deprecated("Deprecated in Java")
                override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                    Logger.warn(BrowserActivity.tag, "onReceivedError { err: $errorCode, description: $description }")
                    progressBar.visibility = View.GONE
                }

                // Older-API twin of the request-based override. Its mailto, oauth and redirect
                // handling must stay in step with that version.
                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                    Logger.debug(BrowserActivity.tag, "shouldOverrideUrlLoading : $url")
                    // Returning false lets the WebView load a null URL itself.
                    url ?: return false
                    if (url.startsWith("mailto:")) {
                        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            Logger.warn(BrowserActivity.tag, "no activity for: $url")
                        }
                        return true
                    }

                    if (url.startsWith("oauth://lorvilio/")) {
                        webView.stopLoading()
                        clearWebView()
                        Logger.debug(BrowserActivity.tag, "finish with: $url")
                        setResult(Activity.RESULT_OK, Intent().putExtra("url", url))
                        finish()
                        return true
                    }
					if(!pageFinished) redirected = true
                    pageFinished = false
                    view.loadUrl(url)
                    return true
                }
            }
            webChromeClient = object : WebChromeClient() {
                // Only logs the alert; the default handling decides what is shown.
                override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                    Logger.warn(BrowserActivity.tag, "onJsAlert { url: $url, message: $message, result: $result }")
                    return super.onJsAlert(view, url, message, result)
                }

                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    Logger.debug(BrowserActivity.tag, "onProgressChanged : $newProgress")
                    // The progress value runs from 0 to 100 and feeds the bar, which the
                    // WebViewClient shows and hides.
                    progressBar.progress = newProgress
                }

                override fun onReceivedTitle(view: WebView, title: String) {
                    Logger.debug(BrowserActivity.tag, "onReceivedTitle : $title")
                    // The page's own title replaces the title passed in the intent.
                    getToolbarHelper()?.apply { setTitle(title) }
                }
            }
            setBackgroundColor(Color.rgb(180, 180, 184))
            (intent.getStringExtra("url"))?.trim()?.let { url ->
                loadUrl(if(url.startsWith("http", true)) url else "http://${url}")
            }
        }
    }
}
