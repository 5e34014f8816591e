/*
 * Upper-cases the ID card field on the coupon registration screen whenever the last character of
 * its text is a letter.
 */
package app.consumer.coupon

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.dalverix.prec.R
import com.dalverix.prec.ui.activity.consumer.Register5CouponActivity
import java.util.Locale

class CouponIdCardUpperCaseWatcher (private val activity: Register5CouponActivity) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    @SuppressLint("DefaultLocale")
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        //若輸入最後一個字元為字母，自動轉大寫
        s?.let {
            if (it.isNotEmpty()) {
                // Only the last character is checked, but the whole text is upper-cased, so
                // earlier lowercase letters are converted too.
                if (s.last().isLetter()) {
                    // setText would call onTextChanged again, so the watcher is removed first and
                    // re-added afterwards to avoid endless recursion.
                    activity.findViewById<EditText>(R.id.idCard).removeTextChangedListener(this)
                    activity.findViewById<EditText>(R.id.idCard).setText(s.toString().uppercase(Locale.getDefault()))
                    // Places the cursor after the changed text; for example, typing a letter at
                    // index 3 gives start 3 and count 1, so the cursor moves to 4.
                    activity.findViewById<EditText>(R.id.idCard).setSelection(start + count)
                    activity.findViewById<EditText>(R.id.idCard).addTextChangedListener(this)
                }
            }
        }
    }
}
