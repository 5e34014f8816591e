/*
 * Shows a web page in a WebView, and intent extras decide what is loaded: a fixed default page, a
 * plain GET of the URL passed in, or a form POST that carries either two login values or two
 * account values. onCreate sets up the WebView and its client first and only then starts a load.
 * The client sends any link that does not start with "https" to an external viewer and closes this
 * screen. The back key walks the WebView history first and finishes the activity only when no
 * history is left, while the close button always finishes at once.
 */
package com.dalverix.prec.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.net.http.SslError
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import com.dalverix.prec.R
import com.dalverix.prec.ui.BaseActivity
import java.net.URLEncoder
import java.util.Locale

class ServiceTextActivity : BaseActivity() {
    /**
     * This is a getter that looks the view up on each access, so it only works after
     * setContentView has run in onCreate.
     */
    private val webView get() = findViewById<WebView>(R.id.webView)
    private val close get() = findViewById<ImageView>(R.id.close)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131427393)
        // Every setting is applied before the first loadUrl or postUrl call below, so the first
        // page already uses them; with mixed content never allowed, http resources on an https
        // page are blocked.
        webView.settings.javaScriptEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                logMessage("onReceivedSslError: ${error?.primaryError}")
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                logMessage("shouldOverrideUrlLoading: ${request.url}")
                val protocol = "https"
                when (!request.url.toString().lowercase(Locale.getDefault()).startsWith(protocol)) {
                    true -> {
                        // Non-https links are handed to an external app
                        try {
                            // If no app can handle the intent, startActivity throws and the catch
                            // below logs it, so finish is skipped and the page stays open.
                            val intent = Intent(Intent.ACTION_VIEW).also { it.data = request.url }
                            startActivity(intent)
                            finish()
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                    else -> webView.loadUrl(request.url.toString())
                }
                return false
            }
        }
        val infoUrl = intent.getStringExtra("infoUrl")
        val forgetPassword: Boolean = intent.getBooleanExtra("forgetPassword",false)
        val loginStoreBackend: Boolean = intent.getBooleanExtra("loginStoreBackend",false)
        logMessage("url: $infoUrl")
        // A null or empty URL falls back to the fixed page and ignores both flags.
        if (infoUrl.isNullOrEmpty()) {
            val server_url = "https://support.example/Webhook/login?eservice=recs"
            logMessage("開啟webView: $server_url")
            webView.loadUrl(server_url)
        } else {
            logMessage("開啟webView: $infoUrl")
            // loginStoreBackend is checked first, so it wins when forgetPassword is also true.
            if(loginStoreBackend){
                logMessage("postWebview: $infoUrl")
                val EFUN_USER = intent.getStringExtra("EFUN_USER")
                val EFUN_TOKEN = intent.getStringExtra("EFUN_TOKEN")
                // The body is form-urlencoded in UTF-8, for example a user "a b" becomes
                // "EFUN_USER=a+b"; both extras must be set, because URLEncoder.encode rejects
                // null.
                val postData = "EFUN_USER=" + URLEncoder.encode(EFUN_USER, "UTF-8") + "&EFUN_TOKEN=" + URLEncoder.encode(EFUN_TOKEN, "UTF-8")
                webView.postUrl(infoUrl, postData.toByteArray())
            } else if (!forgetPassword) {
                webView.loadUrl(infoUrl)
            } else {
                logMessage("postWebview: $infoUrl")
                val acc = intent.getStringExtra("efunAccount")
                val email = intent.getStringExtra("efunEmail")
                val postData = "efunAccount=" + URLEncoder.encode(acc, "UTF-8") + "&efunEmail=" + URLEncoder.encode(email, "UTF-8")
                webView.postUrl(infoUrl, postData.toByteArray())
            }
        }
        close.setOnClickListener { finish() }
    }

    /**
     * The back key with history goes back one page and consumes the event; with no history it
     * finishes and still passes the key to super. Other keys go straight to super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when {
            webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK -> {
                webView.goBack()
                return true
            }
            keyCode == KeyEvent.KEYCODE_BACK -> finish()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // The same animation is used for enter and exit, so the screen change shows no visible
        // movement.
        overridePendingTransition(R.anim.activity_do_not_move_animation, R.anim.activity_do_not_move_animation)
    }
}
