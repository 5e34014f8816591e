/*
 * Upper-cases the idCard field of ConsumerRegisterActivity as the user types. When the last
 * character is a letter, the whole text is replaced with its upper-case form. The watcher is
 * detached during the replacement and reattached afterwards.
 */
package app.consumer.coupon

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.dalverix.prec.R
import com.dalverix.prec.ui.activity.consumer.ConsumerRegisterActivity
import java.util.Locale

/**
 * 身分證自動大寫轉換監聽器
 */
class IdCardUpperCaseWatcher(private val activity: ConsumerRegisterActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    @SuppressLint("DefaultLocale")
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        s?.let { select ->
            if (select.isNotEmpty() && select.last().isLetter()) {
                // Detaching first keeps setText from firing this watcher again and looping.
                activity.findViewById<EditText>(R.id.idCard).removeTextChangedListener(this)
                activity.findViewById<EditText>(R.id.idCard).setText(select.toString().uppercase(Locale.getDefault()))
                // The cursor goes to start + count, the end of the newly typed text. Typing one
                // letter at index 3 puts it at 4.
                activity.findViewById<EditText>(R.id.idCard).setSelection(start + count)
                activity.findViewById<EditText>(R.id.idCard).addTextChangedListener(this)
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {}
}
