/*
 * Shows a single app-wide, non-cancelable message dialog kept in the companion object, and closes
 * it on request. showMessageDialog replaces any showing dialog with a new one for the given
 * context. dismissDialog closes the dialog and drops the reference, so calling it when nothing is
 * shown does nothing.
 */
package app.config.model

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.dalverix.prec.R

class MessageDialog {
    companion object {
        /**
         * Shared by all callers, so only one message dialog exists at a time.
         */
        private var loadingDialog: AlertDialog? = null;

        /**
         * 關閉Loading Dialog
         */
        fun dismissDialog() {
            if (loadingDialog != null) {
                if (loadingDialog?.isShowing as Boolean) {
                    loadingDialog?.dismiss()
                }
                loadingDialog = null
            }
        }

        /**
         * 顯示Loading Dialog
         */
        fun showMessageDialog(context: Context, message: String) {
            if (loadingDialog == null) {
                loadingDialog = AlertDialog.Builder(context, R.style.LoadingDialog)
                    .create()
            }

            if (loadingDialog?.isShowing as Boolean) {
                loadingDialog?.dismiss()
            }
            loadingDialog = AlertDialog.Builder(context, R.style.LoadingDialog)
                .create()
            val vDialog = LayoutInflater.from(context).inflate(R.layout.view_message_dialog, null)
            loadingDialog?.setView(vDialog, 0, 0, 0, 0)
            loadingDialog?.setCanceledOnTouchOutside(false);
            loadingDialog?.setCancelable(false);
            val loadingText = vDialog.findViewById(R.id.loadingText) as TextView
            loadingText.text = message
            // An empty message hides the text view, leaving only the rest of the layout visible.
            if (message.isEmpty()) {
                loadingText.visibility = View.GONE
            }
            loadingDialog?.show()
        }
    }
}
