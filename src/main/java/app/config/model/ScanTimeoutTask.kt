/*
 * Timeout runnable that sets RESULT_CANCELED with a SCAN intent carrying TIMEOUT=true, then closes
 * the session. The result is set before close finishes the activity, so the caller receives it.
 */
package app.config.model

import android.app.Activity
import android.content.Intent

/** 掃描逾時：回傳取消（TIMEOUT）並關閉掃描畫面 */
class ScanTimeoutTask(private val session: ScanSession) : Runnable {
    override fun run() {
        val intent = Intent("com.google.zxing.client.android.SCAN")
        intent.putExtra("TIMEOUT", true)
        session.activity.setResult(Activity.RESULT_CANCELED, intent)
        session.close()
    }
}
