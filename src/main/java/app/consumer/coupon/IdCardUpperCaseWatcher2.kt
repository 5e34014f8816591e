/*
 * Upper-cases the ID card field on the feedback personal-info screen once its last character is a
 * letter, using the same steps as the coupon screen's watcher.
 */
package app.consumer.coupon

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.dalverix.prec.R
import com.dalverix.prec.ui.activity.consumer.FeedBackPersonalInfoActivity
import java.util.Locale

class IdCardUpperCaseWatcher2(private val activity: FeedBackPersonalInfoActivity) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    @SuppressLint("DefaultLocale")
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        s?.let {
            if (it.length > 0) {
                if (s.last().isLetter()) {
                    // Detaching the watcher before setText stops the programmatic change from
                    // triggering this method again.
                    activity.findViewById<EditText>(R.id.idCard).removeTextChangedListener(this)
                    activity.findViewById<EditText>(R.id.idCard).setText(s.toString().uppercase(Locale.getDefault()))
                    // start + count is the index just after the edited text, so the cursor stays
                    // where the user was typing.
                    activity.findViewById<EditText>(R.id.idCard).setSelection(start + count)
                    activity.findViewById<EditText>(R.id.idCard).addTextChangedListener(this)
                }
            }
        }
    }
}
