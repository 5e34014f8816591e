/*
 * Holds a countdown's total seconds, remaining seconds and listener, and builds the
 * CouponCountdown that updates them.
 */
package app.config.model

import android.os.CountDownTimer

class CountDownHelper(seconds: Int, callback: Listener) {
    lateinit var timer: CountDownTimer
    var totalSeconds: Int

    var remainingSeconds: Int

    lateinit var callback: Listener

    init {
        totalSeconds  = seconds
        remainingSeconds  = seconds

        try {
            // The timer runs one second less than totalSeconds. For example, 10 seconds gives 9000
            // ms.
            timer = CouponCountdown(this, ((totalSeconds - 1) * 1000).toLong())
            this.callback = callback

        } catch (e: Exception) {
            Logger.logInfo("timer錯誤: ${e.message}")
        }
    }

    interface Listener {
        fun onTick(remainingSeconds: Long)
        fun onFinish()
    }
}
