/*
 * Keeps the login account field to at most 10 digits: onTextChanged strips non-digits by rewriting
 * the consumer login account field and warns, or warns when there are more than 10 digits, and
 * afterTextChanged then trims the Editable to 10.
 */
package app.account.login

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import com.dalverix.prec.R
import com.dalverix.prec.ui.activity.MainActivity

class AccountLengthWatcher(private val activity: MainActivity) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    @SuppressLint("DefaultLocale")
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s != null) {
            if (s.isNotEmpty()) {
                if (!TextUtils.isDigitsOnly(s)) {
                    // For example "12a3" becomes "123"; setText re-enters this watcher, but the
                    // new text is digits only, so only the length check runs again.
                    val message = s.replace(Regex("\\D+"), "")
                    activity.findViewById<EditText>(R.id.consumer_login_account).setText(message)
                    activity.findViewById<EditText>(R.id.consumer_login_account).setSelection(message.length)
                    activity.showMessage(activity.getString(R.string.login_account_error_tips))
                } else {
                    if (s.length > 10) {
                        activity.showMessage(activity.getString(R.string.login_account_error_tips_2, 10))
                    }
                }
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {
        if (s != null) {
            // Pasting 11 digits shows the tip, then this cuts the text to the first 10; at exactly
            // 10 the delete range is empty.
            if (s.length >= 10) {
                s.delete(10, s.length)
            }
        }
    }

}
