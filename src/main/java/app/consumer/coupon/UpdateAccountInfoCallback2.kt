/*
 * Handles the result of an account-info update request. A network failure or a non-success status
 * hides the loading indicator and shows generic error text. A successful body is parsed into
 * ConsumerUpdateResult, a message is picked by language, and the code is dispatched. Code 0300
 * sends feedback with a FinishAfterDialogAction, so the screen closes once that dialog is
 * dismissed. Six other codes show the server message in a general custom dialog whose button is
 * handled in the companion object. The remaining codes log out or show a message.
 */
package app.consumer.coupon

import android.view.View
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ConsumerUpdateResult
import com.dalverix.prec.ui.activity.consumer.FeedBackPersonalInfoActivity
import app.config.model.CommonUtil
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class UpdateAccountInfoCallback2(private val activity : FeedBackPersonalInfoActivity) : Callback{

    class UpdateResultTypeToken : TypeToken<ConsumerUpdateResult>()

    /**
     * Passed to sendFeedback for code 0300; when invoked it shows finishMessage in a dialog whose
     * button dismisses the dialog and then finishes the activity.
     */
    class FinishAfterDialogAction(private val activity: FeedBackPersonalInfoActivity) : ()-> Unit{
        override fun invoke()
         = with(activity) {
            showMessageDialog(finishMessage) { dialog, _ ->
                dialog.dismiss()
                finish()
            }
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        with(activity) {
            hideLoading()
            val message = getString(R.string.network_error)
            showMessage(message)
            logMessage("(updateAccountInfo)fail :" + e.message)
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        with(activity){
            // The loading indicator is hidden before branching, so every outcome below leaves it
            // hidden.
            hideLoading()
            if (!response.isSuccessful) {
                val message = getString(R.string.response_error)
                showMessage(message)
                // Non-success bodies are only logged; the user sees the generic response_error
                // text.
                logMessage("(updateAccountInfo)response: " + response.body?.string())
            } else {
                val responseString = response.body?.string()
                logMessage("(updateAccountInfo)success response: $responseString")

                val result = Gson().fromJson<ConsumerUpdateResult>(responseString, UpdateResultTypeToken().type)

                // CN uses msg; other languages use msgEn, falling back to msg when msgEn is null
                // or empty.
                val message = if (CommonUtil.languageCode == "CN") {
                    result.msg
                } else {
                    if (result.msgEn.isNullOrEmpty()) {
                        result.msg
                    } else {
                        result.msgEn
                    }
                }

                when (result.code) {
                    "0300" -> {
                        // 送出回饋，對話框關閉後結束畫面
                        sendFeedback("Y", version, null, FinishAfterDialogAction(this))
                    }
                    "0301" ->{
                        // Codes 0301, 0303, 3007, 3011, 3012 and 3013 each show the server message
                        // in the general custom dialog, titled with the hint string, and bind
                        // their own companion handler.
                        val title = getString(R.string.hint)
                        showCustomDialogOnUi(this,R.layout.custom_dialog_general, title, message) { view ->
                            onPrimaryButtonClick(this,view)
                        }
                    }
                    "0303" ->{
                        val title = getString(R.string.hint)
                        showCustomDialogOnUi(this,R.layout.custom_dialog_general, title, message) { view ->
                            onSecondaryButtonClick(this,view)
                        }
                    }
                    "3007" -> {
                        val title = getString(R.string.hint)
                        showCustomDialogOnUi(this,R.layout.custom_dialog_general, title, message) { view ->
                           onTertiaryButtonClick(this,view)
                        }
                    }
                    "3011" -> {
                        val title = getString(R.string.hint)
                        showCustomDialogOnUi(this,R.layout.custom_dialog_general, title, message) { view ->
                            onQuaternaryButtonClick(this,view)
                        }
                    }
                    "3012" -> {
                        val title = getString(R.string.hint)
                        showCustomDialogOnUi(this,R.layout.custom_dialog_general, title, message) { view ->
                            onQuinaryButtonClick(this,view)
                        }
                    }
                    "3013" -> {
                        val title = getString(R.string.hint)
                        showCustomDialogOnUi(this,R.layout.custom_dialog_general, title, message) {view ->
                            onSenaryButtonClick(this,view)
                        }
                    }
                    "0500" -> {
                        // 0500 shows the server message directly, in the same way as the default
                        // branch.
                        showMessage(message)
                    }
                    "0004", "4004" -> {
                        // 0004 and 4004 log the user out, in the same way as the account-info
                        // callback.
                        logout(true)
                    }
                    "9999" -> {
                        message.let{
                            // 9999 ignores the server message and shows the generic response_error
                            // text.
                            showMessage(getString(R.string.response_error))
                        }
                    }
                    else -> {
                        message.let{
                            showMessage(it)
                        }
                    }
                }
            }
        }

    }

    /**
     * Button handlers for the six custom dialogs. Each one only calls dismissDialogHelper, so
     * behavior for a single code can be changed by editing just its handler.
     */
    companion object{
        fun onPrimaryButtonClick(activity: FeedBackPersonalInfoActivity,view:View){
            with(activity){
                dismissDialogHelper()
            }
        }

        fun onSecondaryButtonClick(activity: FeedBackPersonalInfoActivity,view: View){
            with(activity){
                dismissDialogHelper()
            }
        }

        fun onTertiaryButtonClick(activity: FeedBackPersonalInfoActivity,view: View){
            with(activity){
                dismissDialogHelper()
            }
        }

        fun onQuaternaryButtonClick(activity: FeedBackPersonalInfoActivity,view: View){
            with(activity){
                dismissDialogHelper()
            }
        }

        fun onQuinaryButtonClick(activity: FeedBackPersonalInfoActivity,view: View){
            with(activity){
                dismissDialogHelper()
            }
        }

        fun onSenaryButtonClick(activity: FeedBackPersonalInfoActivity,view: View){
            with(activity){
                dismissDialogHelper()
            }
        }
    }

}
