/*
 * Uppercases the forgotten-password account field whenever its text starts with a letter,
 * rewriting the whole field and restoring the cursor.
 */
package app.account.login

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.dalverix.prec.R
import com.dalverix.prec.ui.activity.ForgetPasswordActivity

class AccountUppercaseWatcher(private val activity: ForgetPasswordActivity) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    @SuppressLint("DefaultLocale")
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s != null) {
            // Only the first character decides: "ab12" becomes "AB12", while "1ab" is left as
            // typed.
            if (s.isNotEmpty() && Character.isLetter(s.first())) {
                // Detach while rewriting the text so this watcher is not triggered again
                activity.findViewById<EditText>(R.id.password_forget_account).removeTextChangedListener(this)
                activity.findViewById<EditText>(R.id.password_forget_account).setText(s.toString().uppercase())
                // start + count is the end of the text just inserted, so the cursor stays where
                // the user was typing instead of jumping to the start after setText.
                activity.findViewById<EditText>(R.id.password_forget_account).setSelection(start + count)
                activity.findViewById<EditText>(R.id.password_forget_account).addTextChangedListener(this)
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {}

}
