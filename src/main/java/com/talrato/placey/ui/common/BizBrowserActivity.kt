/*
 * Hosts a full-screen WebView for a web page, optionally opened with an account token appended to
 * its URL. Other activities call launch or launchBrowser. With a token, TokenLaunchCallback builds
 * the final URL once AccountApi answers; either way the URL travels to this activity in the "url"
 * extra. onCreate sets cookies, storage, settings and both clients, then loads that URL. A page
 * file upload goes from onShowFileChooser to openGallery, which parks the page's callback in
 * filePathCallback until onActivityResult answers it with the picked file or null.
 */
package com.talrato.placey.ui.common

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.talrato.app.log.Logger
import com.talrato.app.function.Consumer
import com.talrato.app.util.RequestCode
import com.talrato.placey.base.prefs.AppConfig
import com.talrato.placey.R
import com.talrato.placey.base.LocalBroadcast
import com.talrato.placey.base.PermissionRequest2
import com.talrato.placey.model.local.AppInterface
import com.talrato.placey.service.core.ChatManager
import com.talrato.placey.ui.gallery.NewGalleryActivity
import com.talrato.placey.ui.gallery.model.GalleryItem
import com.talrato.sdk.ApiCallback
import com.talrato.sdk.api.AccountApi

import java.io.File

import kotlinx.android.synthetic.main.activity_biz_web.*
import org.parceler.Parcels

class BizBrowserActivity : AppCompatActivity() {

    /**
     * Pending file-chooser callback from the WebView, kept between openGallery and
     * onActivityResult. It is set only after storage permission is granted, and cleared once a
     * result has been delivered to it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    companion object {

        private val TAG = BizBrowserActivity::class.java.simpleName
        /**
         * Request code that the launch paths pass to startActivityForResult when opening this
         * activity from another Activity.
         */
        @JvmField
        val requestCode = RequestCode.generate()

        /**
         * Chooses the production or non-production base URL resource from AppConfig. The result
         * both prefixes token launch URLs and serves as the URL the "embedded" cookie is set for.
         */
        private fun resolveBaseUrl(context: Context): String {
            return context.getString(
                if (AppConfig.getInstance(context).isProduction())
                    R.string.url_ads_builder_prod
                else
                    R.string.url_ads_builder
            )
        }

        /**
         * With the defaults, isRelative is passed on as the requestToken argument, and prependBase
         * is always true. So launch(a, "/x") fetches a token and opens the base URL followed by
         * "/x?token=...".
         */
        @JvmStatic
        @JvmOverloads
        fun launch(from: Activity, url: String, isRelative: Boolean = true) {
            launchBrowser(from, url, isRelative, true)
        }

        fun launchBrowser(from: Activity, url: String, requestToken: Boolean, prependBase: Boolean) {
            Logger.i(TAG, "launch: $url")

            // Marks the chat layer as outside the main activity. onBackPressed (when the WebView
            // has no history) and onDestroy set it back to true.
            ChatManager.getInstance().setInMainActivity(false)

            if (requestToken) {
                // The activity is started only inside the callback, after the token request
                // completes. Until then nothing visible happens.
                AccountApi.requestToken().then(TokenLaunchCallback(url, prependBase, from))
            } else {
                val intent = Intent(from, BizBrowserActivity::class.java).putExtra("url", url)
                from.startActivityForResult(intent, BizBrowserActivity.requestCode)
                from.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }

        /**
         * Holds the launching Activity until the token request completes, then starts the browser
         * from it.
         */
        private class TokenLaunchCallback(private val url: String, private val prependBase: Boolean, private val activity: Activity) : ApiCallback<String>() {
            override fun onCompleted(code: String) {
                // The token is joined with '&' if the URL already has a query, otherwise with '?'.
                // For example, "/ads?x=1" with code "abc" becomes "/ads?x=1&token=abc", and "/ads"
                // becomes "/ads?token=abc", each preceded by the base URL when prependBase is
                // true.
                val launchUrl = if (url.contains("?")) {
                    "${if (prependBase) resolveBaseUrl(activity) else ""}$url&token=$code"
                } else {
                    "${if (prependBase) resolveBaseUrl(activity) else ""}$url?token=$code"
                }

                val intent = Intent(activity, BizBrowserActivity::class.java).putExtra("url", launchUrl)
                activity.startActivityForResult(intent, BizBrowserActivity.requestCode)
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        Logger.e(TAG, "onSupportNavigateUp!")
        // Broadcasts a user refresh so listeners can reload after the embedded page closes.
        // onBackPressed sends the same event when it leaves.
        LocalBroadcast.send(this, Intent("ev.UserRefresh"))
        finish()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 1 is handled here; that is the code openGallery uses to start the
        // gallery picker.
        if (requestCode != 1) {
            return
        }

        if (resultCode == Activity.RESULT_OK) {
            data ?: return
            // The gallery returns its selection as a Parceler-wrapped GalleryItem under "data".
            // Its path is turned into a file Uri for the WebView.
            val galleryItem = data.getParcelableExtra<Parcelable>("data")?.let { Parcels.unwrap<GalleryItem>(it) }
            galleryItem?.let {
                val result = Uri.fromFile(File(it.path))
                filePathCallback?.onReceiveValue(arrayOf(result))
            }
        } else {
            // Any result other than OK sends null, which tells the WebView the chooser was
            // cancelled so the page can open it again.
            filePathCallback?.onReceiveValue(null)
        }

        filePathCallback = null
    }

    override fun onBackPressed() {
        Logger.e(TAG, "onBackPressed!")
        // Back first walks the WebView's own history. Only when no page is left does it broadcast
        // the refresh, close the activity and mark the chat layer as back in the main activity.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            LocalBroadcast.send(this, Intent("ev.UserRefresh"))
            super.onBackPressed()
            ChatManager.getInstance().setInMainActivity(true)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_biz_web)

        toolbar.setNavigationIcon(R.drawable.icon_general_arrow_arrow_left)
        setSupportActionBar(toolbar)

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayShowTitleEnabled(true)
        }

        with (CookieManager.getInstance()) {
            setAcceptCookie(true)
            // Sets an "embedded=true" cookie on the base URL so the server can tell the page is
            // shown inside the app. flush persists it before the first load.
            setCookie(resolveBaseUrl(this@BizBrowserActivity), "embedded=true")
            flush()
        }

        // Web storage is kept on SM-J510FN devices running Android 7.x
        val sdkInt = Build.VERSION.SDK_INT
        val model = Build.MODEL
        if (!(model == "SM-J510FN" && sdkInt in 24..25)) {
            // Clears stored web data for every origin each time the activity is created.
            WebStorage.getInstance().deleteAllData()
        }

        // Resumes WebView timers, which are shared across all WebViews in the process.
        webView.resumeTimers()
        with (webView.settings) {
            setSupportZoom(false)
            builtInZoomControls = false
            allowContentAccess = true
            allowFileAccess = true
            javaScriptEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            domStorageEnabled = true
            // LOAD_NO_CACHE makes every load come from the network instead of the HTTP cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
        }

        // Exposes AppInterface to page scripts as "appInterface". Of the actions it reports, only
        // "embeddedClose" does anything: it closes this activity. All others are just logged.
        webView.addJavascriptInterface(AppInterface(this, object: Consumer<AppInterface.WebAction> {
            override fun accept(t: AppInterface.WebAction) {
                Logger.d("webAction -> ${t.action}")
                when (t.action) {
                    "embeddedClose" -> {
                        this@BizBrowserActivity.finish()
                    }
                }
            }
        }), "appInterface")

        webView.webViewClient = object: WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                Logger.i(TAG, "onPageFinished : $url")
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                Logger.i(TAG, "onPageStarted : $url")
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                Logger.e(TAG, "onReceivedError { request: $request, error: $error }")
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                Logger.e(TAG, "onReceivedHttpError { request: $request, error: ${errorResponse.reasonPhrase} }")
                super.onReceivedHttpError(view, request, errorResponse)
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                Logger.e(TAG, "onReceivedSslError { err: $error }")
                super.onReceivedSslError(view, handler, error)
            }

            // This older overload is the one used on API levels before the request-based one. Both
            // overloads load the link in this same WebView and return true, so navigation never
            // leaves the app for an external browser.
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                Logger.i(TAG, "shouldOverrideUrlLoading : $url")
                if (url != null) {
                    view.loadUrl(url)
                }
                return true
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                Logger.e(TAG, "onReceivedError { err: $errorCode, description: $description }")
                // Only this older error overload hides the progress bar; the request-based
                // overload above only logs.
                progressBar?.visibility = View.GONE
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                Logger.i(TAG, "shouldOverrideUrlLoading : $request")
                // A request with no URL falls back to the default handling.
                if (request.url == null) {
                    return super.shouldOverrideUrlLoading(view, request)
                }
                view.loadUrl(request.url.toString())
                return true
            }
        }

        webView.webChromeClient = object: WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                Logger.i(TAG, "onConsoleMessage: ${consoleMessage?.message()}")
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                Logger.e(TAG, "onJsAlert { url: $url, message: $message, result: $result }")
                return super.onJsAlert(view, url, message, result)
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                super.onPermissionRequest(request)
                Logger.i(TAG, "onPermissionRequest: $request")
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                Logger.i(TAG, "onProgressChanged : $newProgress")
            }

            override fun onReceivedTitle(view: WebView, title: String) {
                Logger.i(TAG, "onReceivedTitle : $title")
                // The toolbar title follows the title of the page that is currently loaded.
                supportActionBar?.title = title
            }

            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
                // A chooser still pending from an earlier call is answered with null before a new
                // one starts.
                if (this@BizBrowserActivity.filePathCallback != null)
                    this@BizBrowserActivity.filePathCallback!!.onReceiveValue(null)

                // The accepted MIME types are joined into one comma-separated string, for example
                // ["image/png","image/jpeg"] becomes "image/png,image/jpeg". If the page supplies
                // no params, the gallery is not opened.
                val types = fileChooserParams?.acceptTypes?.joinToString(",")
                types?.let {
                    openGallery(it, filePathCallback)
                }
                return true
            }
        }

        webView.setBackgroundColor(Color.rgb(0xFF, 0xFF, 0xFF))

        val url = intent.getStringExtra("url")?.trim()
        url?.let {
            webView.loadUrl(if (!it.startsWith("http", true))
                "http://$it"
            else it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Restores the main-activity flag, including when the activity is closed by finish() from
        // the up button or the page's embeddedClose action.
        ChatManager.getInstance().setInMainActivity(true)
    }

    /**
     * Asks for read storage permission, then opens the gallery picker for the given MIME types.
     * Its result comes back through onActivityResult with request code 1.
     */
    fun openGallery(type: String, callback: ValueCallback<Array<Uri>>?) {
        PermissionRequest2.Builder(this).apply {
            addPermission(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.permission_storage_rationale)
            request(object : PermissionRequest2.PermissionCallback {
                override fun onResult(results: Array<PermissionRequest2.PermissionResult>, allGranted: Boolean) {
                    // results[0] is the only permission added above.
                    if (results[0].isGranted) {
                        this@BizBrowserActivity.filePathCallback = callback

                        // pick image from gallery
                        val intent = NewGalleryActivity.newIntent(this@BizBrowserActivity, type, false)
                        this@BizBrowserActivity.startActivityForResult(intent, 1)
                    } else {
                        // On denial the page's callback gets null at once, so the WebView is not
                        // left waiting for a file.
                        callback?.onReceiveValue(null)
                        this@BizBrowserActivity.filePathCallback = null
                    }
                }
            })
        }
    }
}
