/*
 * Handles the follow-up connectivity request made after checkServer fails. A failure hides the
 * loading indicator and shows a network-error dialog whose button dismisses it and finishes the
 * splash screen. Any response, whatever its status, hides loading and shows the maintenance page.
 */
package com.dalverix.prec.ui

import com.afollestad.materialdialogs.MaterialDialog
import com.dalverix.prec.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class WebConnectCallback(
    private val activity: SplashActivity
): Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.logMessage("(checkWebConnect)fail :${e.message}")
        activity.hideLoading()
        activity.showMessageDialog(
            activity.getString(R.string.network_error),
            MaterialDialog.SingleButtonCallback { _, _ ->
                activity.dismissDialogHelper()
                activity.finish()
            }
        )
    }

    override fun onResponse(call: Call, response: Response) {
        activity.logMessage("(checkWebConnect)response: ${response.body?.string()}")
        activity.hideLoading()
        activity.showMaintenancePage()
    }
}
