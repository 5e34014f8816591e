/*
 * TextWatchers for the account-info form. After any edit, each one calls
 * AccountInfoActivity.updateSubmitState, so the submit button is re-evaluated on every change. The
 * four named subclasses add nothing and behave exactly like the base class.
 */
package app.consumer.coupon

import android.text.Editable
import android.text.TextWatcher
import com.dalverix.prec.ui.activity.consumer.AccountInfoActivity

/** 會員資料欄位變動時，更新送出按鈕的狀態 */
open class AccountInfoFieldWatcher(private val activity: AccountInfoActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * Runs once the change is applied, so updateSubmitState reads the field's new text.
     */
    override fun afterTextChanged(editable: Editable?) {
        activity.updateSubmitState()
    }
}

class NameWatcher(activity: AccountInfoActivity) : AccountInfoFieldWatcher(activity)

class EmailWatcher(activity: AccountInfoActivity) : AccountInfoFieldWatcher(activity)

class PasswordWatcher(activity: AccountInfoActivity) : AccountInfoFieldWatcher(activity)

class PasswordAgainWatcher(activity: AccountInfoActivity) : AccountInfoFieldWatcher(activity)
