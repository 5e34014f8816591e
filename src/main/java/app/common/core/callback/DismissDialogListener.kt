/*
 * Click listener that closes the AlertDialog given at construction by passing it to
 * BaseActivity.dismissAlertDialog.
 */
package app.common.core.callback

import android.app.AlertDialog
import android.view.View
import com.dalverix.prec.ui.BaseActivity

/** 按下後關閉指定的對話框 */
class DismissDialogListener(private val dialog: AlertDialog?) : View.OnClickListener {
    override fun onClick(v: View?) {
        BaseActivity.dismissAlertDialog(dialog)
    }
}
