/*
 * Drives the coupon code countdown. Each tick decrements the activity's remainingSeconds and
 * refreshes the tip text. On finish, it calls mergeCoupon and restores remainingSeconds to
 * timeoutSeconds for the next countdown.
 */
package app.consumer.coupon

import android.os.CountDownTimer
import android.widget.TextView
import com.dalverix.prec.R
import com.dalverix.prec.ui.activity.consumer.CouponCodeActivity

class CouponCodeTimer(
    private val activity: CouponCodeActivity, millisInFuture: Long, countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        activity.logMessage("Timer: $millisUntilFinished")
        // There is one decrement per tick, so remainingSeconds counts ticks rather than elapsed
        // milliseconds.
        activity.remainingSeconds--
        activity.findViewById<TextView>(R.id.qrCode_tips).text =
            activity.getString(R.string.qrCode_tips)
    }

    override fun onFinish() {
        // 計時完成後取消Timer並重設倒數秒數
        activity.timer.cancel()
        activity.findViewById<TextView>(R.id.qrCode_tips).text =
            activity.getString(R.string.qrCode_tips)
        activity.mergeCoupon()
        activity.remainingSeconds = activity.timeoutSeconds
    }

}
