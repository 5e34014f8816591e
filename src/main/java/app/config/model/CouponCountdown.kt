/*
 * Drives a CountDownHelper from a one-second Android CountDownTimer. Each tick decrements the
 * helper's remainingSeconds and passes the new value to its listener. On finish, it resets the
 * count to totalSeconds and notifies the listener.
 */
package app.config.model

import android.os.CountDownTimer
import com.dalverix.prec.ui.activity.consumer.ArtExpoDetailActivity

class CouponCountdown(private val couponTimer: CountDownHelper, millisInFuture: Long) : CountDownTimer(millisInFuture, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        Logger.logInfo("Timer: " + millisUntilFinished) // 提示剩餘時間
        // The value reported comes from this counter, not from millisUntilFinished.
        couponTimer.remainingSeconds--
        val safeCallback: CountDownHelper.Listener = couponTimer.callback

// 執行回調方法
        safeCallback.onTick(couponTimer.remainingSeconds.toLong())
    }

    override fun onFinish() {
        couponTimer.timer.cancel()
        couponTimer.remainingSeconds = couponTimer.totalSeconds
        val safeCallback: CountDownHelper.Listener = couponTimer.callback

// 執行回調方法
        safeCallback.onFinish()
    }
}
