/*
 * Caps a text field at 50 characters: onTextChanged shows a tip once the length passes 50, and
 * afterTextChanged cuts the Editable back to 50.
 */
package app.account.login

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import com.dalverix.prec.R
import com.dalverix.prec.ui.activity.MainActivity

class MaxLengthWatcher(private val activity: MainActivity) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    @SuppressLint("DefaultLocale")
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s != null) {
            if (s.isNotEmpty()) {
                if (s.length > 50) {
                    activity.showMessage(activity.getString(R.string.login_account_error_tips_2, 50))
                }
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {
        if (s != null) {
            // Pasting 53 characters shows the tip, then the last 3 are removed; at exactly 50 the
            // delete range is empty.
            if (s.length >= 50) {
                s.delete(50, s.length)
            }
        }
    }

}
