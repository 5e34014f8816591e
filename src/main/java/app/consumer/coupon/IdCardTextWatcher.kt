/*
 * Keeps the idCard field's text in upper case, using the default locale, whenever the text starts
 * with a letter.
 */
package app.consumer.coupon

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.dalverix.prec.R
import com.dalverix.prec.ui.activity.consumer.AccountInfoActivity
import java.util.Locale

/**
 * TextWatcher for ID card input that auto-uppercases.
 */
@SuppressLint("DefaultLocale")
class IdCardTextWatcher(private val activity: AccountInfoActivity) : TextWatcher {

    override fun afterTextChanged(editable: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    /**
     * Typing "a" (start 0, count 1) gives "A" with the cursor at 1. Text that starts with a digit
     * is left as typed.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s != null && s.isNotEmpty() && s[0].isLetter()) {
            // setText would fire this watcher again, so it is detached during the rewrite and
            // reattached afterwards.
            activity.findViewById<EditText>(R.id.idCard).removeTextChangedListener(this)
            activity.findViewById<EditText>(R.id.idCard).setText(s.toString().uppercase(Locale.getDefault()))
            activity.findViewById<EditText>(R.id.idCard).setSelection(start + count)
            activity.findViewById<EditText>(R.id.idCard).addTextChangedListener(this)
        }
    }
}
