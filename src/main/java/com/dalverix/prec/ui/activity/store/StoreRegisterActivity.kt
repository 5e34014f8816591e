/*
 * Hosts a WebView with JavaScript enabled that loads a registration page for the store number
 * taken from the intent. When the page asks for a file, the chrome client stores the page's
 * ValueCallback. openFileChooser then opens a system picker with request code 0, and
 * onActivityResult answers the stored callback and clears it. The back key walks back through the
 * WebView history while it can. Once there is no history left, the back key and the close icon
 * both restart MainActivity in a cleared task.
 */
package com.dalverix.prec.ui.activity.store

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import com.dalverix.prec.R
import com.dalverix.prec.ui.BaseActivity
import com.dalverix.prec.ui.activity.MainActivity

class StoreRegisterActivity : BaseActivity() {
    /**
     * The page's pending upload callback, held only between opening the picker and its result;
     * null means no upload is waiting.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_register)

        val intent = this.intent
        val storeNumber = intent.getStringExtra("storeNumber")

        val url = "https://artsfunnext.moc.gov.tw/register?id=$storeNumber"
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true

        findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
                // Returning true tells the WebView the app owns this request, so the stored
                // callback must later receive a value (possibly null) for the page to proceed.
                this@StoreRegisterActivity.filePathCallback = filePathCallback
                openFileChooser()
                return true
            }
        }

        // The custom client is only installed when the SDK level is above N; on older devices the
        // WebView keeps its default client.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    findViewById<WebView>(R.id.webView).loadUrl(request.url.toString())
                    return false
                }
            }
        }

        findViewById<WebView>(R.id.webView).loadUrl(url)

        findViewById<ImageView>(R.id.close).setOnClickListener {
            val goToMain = Intent(this, MainActivity::class.java)
            // NEW_TASK with CLEAR_TASK discards every activity in the task, so MainActivity
            // becomes the only screen.
            goToMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(goToMain)
            finish()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // History is checked first, so the back key leaves the page only once the WebView has
        // nothing to go back to.
        if(findViewById<WebView>(R.id.webView).canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            findViewById<WebView>(R.id.webView).goBack()
            return true
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK) {
            val goToMain = Intent(this, MainActivity::class.java)
            goToMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(goToMain)
            finish()
        }

        return super.onKeyDown(keyCode, event)
    }

    private fun openFileChooser() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.type = "*/*"
        // Any MIME type is accepted, but only content available on the device, and only items that
        // can be opened as a stream.
        i.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        try {
            // Request code 0 is the value onActivityResult checks to recognize this picker's
            // result.
            startActivityForResult(Intent.createChooser(i, "選擇檔案"), 0)
        } catch (e: Exception) {
            logMessage("exception: ${e.message}")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A successful pick needs data, RESULT_OK and request code 0; any other result for code 0
        // is handled as a cancel below.
        if (data != null && resultCode == Activity.RESULT_OK && requestCode == 0) {
            filePathCallback?.let {
                var uris = arrayOf<Uri>()
                val dataString = data.dataString
                logMessage("data: ${data.data}")
                logMessage("dataString: $dataString")
                // Only the single data string is read; if it is empty the page receives an empty
                // array.
                if (!dataString.isNullOrEmpty()) {
                    uris = arrayOf(Uri.parse(dataString))
                }

                it.onReceiveValue(uris)
                filePathCallback = null
            }
        } else if (requestCode == 0) {
            // Answering null on cancel releases the page's pending request, so later file choosers
            // can open again.
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
        }
    }
}
