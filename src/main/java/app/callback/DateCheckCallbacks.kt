/*
 * On every activity resume, compares the device's current date, formatted yyyy-MM-dd, with
 * AppConfig.currentDate. On a mismatch it logs and asks the application to fetch the server date;
 * every other lifecycle hook does nothing.
 */
package app.callback

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.dalverix.prec.ui.BaseApplication
import app.config.AppConfig
import app.config.model.Logger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateCheckCallbacks(private val application: BaseApplication) : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        // The formatted date uses the device clock and default locale, so currentDate must be
        // stored in the same yyyy-MM-dd form for the comparison to hold.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        if (AppConfig.currentDate != today) {
            Logger.logInfo("與Server日期不同")
            // The check is repeated on each resume, so this fetch is requested again on every
            // resume until currentDate equals the formatted date.
            application.fetchServerDate()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
