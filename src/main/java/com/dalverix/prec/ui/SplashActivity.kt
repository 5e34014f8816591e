/*
 * Launch screen that waits one second, copies the values loaded by PreferenceReader into this
 * activity's preferences, checks the server, and then routes the user onward. checkServer saves
 * the server's Date header. On code 0000 it requests the login config, which LoginPageSelector
 * turns into a call back to routeToNextPage; otherwise it shows a maintenance web page, and a
 * network failure goes to WebConnectCallback. routeToNextPage picks MainActivity for signed-out
 * users, StoreIncomeActivity for store accounts, Register5CouponActivity when data must be
 * completed, and otherwise hands off to MainScreenLauncher. Once the maintenance page is up, every
 * resume checks the server again.
 */
package com.dalverix.prec.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.WebView
import app.config.AppConfig
import app.api.ApiRequests
import app.callback.MainScreenLauncher
import app.shared.config.model.PreferenceReader
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.NetworkResult
import com.dalverix.prec.ui.activity.MainActivity
import com.dalverix.prec.ui.activity.consumer.Register5CouponActivity
import com.dalverix.prec.ui.activity.store.StoreIncomeActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.util.Date

class SplashActivity : BaseActivity() {

    /**
     * Reads flags from preferences; a missing isStore counts as N, and a missing forceFillAllData
     * counts as not 1.
     */
    internal fun routeToNextPage() {
        if (!isLoggedIn()) {
            val intent = Intent(this, MainActivity::class.java)
            // NEW_TASK combined with CLEAR_TASK empties the back stack, so Back cannot return to
            // the splash screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        } else {
            val isStore = getPref("isStore", "N")
            if (isStore == "Y") {
                val intent = Intent(this, StoreIncomeActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivityAndFinish(intent)
            } else {
                val forceFillAllData: String = getPref("forceFillAllData", "")
                logMessage("forceFillAllData: $forceFillAllData")
                if (forceFillAllData != "1") {
                    // loggedIn becomes true only when dataComplete is exactly 1.
                    AppConfig.loggedIn = getPref("dataComplete", "") == "1"
                    requestStoreActiveEvent("1", MainScreenLauncher(this))
                } else {
                    startActivity(Intent(this, Register5CouponActivity::class.java))
                    finish()
                }
            }
        }
    }

    internal fun showMaintenancePage() {
        logMessage("顯示維護頁")
        // Called from OkHttp callbacks, which may run off the main thread, so the view work is
        // posted with runOnUiThread.
        runOnUiThread {
            // Setting this flag makes onResume run checkServer again, so returning to the app
            // retries after maintenance.
            webPageShown = true
            findViewById<WebView>(R.id.web_view).visibility = View.VISIBLE
            findViewById<WebView>(R.id.web_view).loadUrl(AppConfig.getEfunNextSiteUrl())
            findViewById<WebView>(R.id.web_view).settings.setSupportZoom(true)
            findViewById<WebView>(R.id.web_view).settings.allowContentAccess = true
        }
    }

    private var webPageShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        AppConfig.apiPath = getPref("roleUrl", "promote")

        // The values are copied before clearAppInfo and checkServer run. A value that is neither a
        // String nor a Long is skipped.
        Handler().postDelayed({
            val configs = PreferenceReader(this).load()
            configs.forEach {
                if (it.value is String) {
                    savePrefString(it.key, it.value as String)
                } else if (it.value is Long) {
                    savePrefLong(it.key, it.value as Long)
                }
            }
            clearAppInfo()
            checkServer()
        }, 1000)
    }

    override fun onResume() {
        super.onResume()
        if (webPageShown) {
            checkServer()
        }
    }

    fun checkServer() {
        ApiRequests.requestCheckServer(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                logMessage("(checkServer)fail :${e.message}")
                ApiRequests.requestWebConnect(WebConnectCallback(this@SplashActivity))
            }

            override fun onResponse(call: Call, response: Response) {
                // The Date header is stored for any HTTP status, before the success check. A
                // missing header falls back to the device time.
                saveServerDate(response.headers.getDate("Date") ?: Date())
                if (!response.isSuccessful) {
                    logMessage("(checkServer)response: ${response.body?.string()}")
                    showMaintenancePage()
                } else {
                    val data = response.body?.string()
                    logMessage("(checkServer)success response: $data")
                    // Malformed JSON becomes null and is treated like any code other than 0000,
                    // which shows the maintenance page.
                    val networkResult: NetworkResult? = try { Gson().fromJson(data, NetworkResultTypeC().type) } catch (e: JsonParseException) { null }
                    if (networkResult?.code == "0000") {
                        requestConfig(1, "OPENTIX_LOGIN", LoginPageSelector(this@SplashActivity))
                    } else {
                        showMaintenancePage()
                    }
                }
            }
        })
    }

}
