/*
 * Drives the resend countdown on the SMS registration screen. Each tick lowers the activity's
 * secondsRemaining and redraws the resend label as underlined text in the disabled colour. When
 * the timer finishes, it is cancelled and resend is enabled again.
 */
package app.account.login

import android.os.CountDownTimer
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dalverix.prec.R
import com.dalverix.prec.ui.activity.RegisterSMSActivity

class ResendCountdownTimer(val activity: RegisterSMSActivity, milliseconds: Long, duration: Long): CountDownTimer(milliseconds, duration){

    override fun onFinish() {
        RegisterSMSActivity.cancelTimer(activity)
        RegisterSMSActivity.enableResend(activity)
    }

    override fun onTick(millisUntilFinished: Long) {
        // The shown time comes from secondsRemaining, not from millisUntilFinished. For example,
        // 125 after the decrement shows as 2 minutes 5 seconds.
        activity.secondsRemaining--

        val minutes = activity.secondsRemaining / 60
        val seconds = activity.secondsRemaining % 60

        // countdown text formatted with the remaining minutes and seconds
        val timerText = activity.getString(R.string.resend_countdown, minutes, seconds)
        val underlinedText = SpannableString(timerText)
        underlinedText.setSpan(UnderlineSpan(), 0, underlinedText.length, 0)

        activity.findViewById<TextView>(R.id.btn_not_receive).text = underlinedText
        activity.findViewById<TextView>(R.id.btn_not_receive).setTextColor(ContextCompat.getColor(activity.applicationContext, R.color.resend_disabled))
    }

}
