/*
 * Acts as a one-argument function that the splash screen invokes with a list. The list's emptiness
 * sets the debug flag, the FAVORITE filter chooses FavoriteActivity over ConsumerMessageActivity,
 * and the chosen screen is started with isMain set before the splash activity finishes.
 */
package app.callback

import android.content.Intent
import com.dalverix.prec.ui.SplashActivity
import com.dalverix.prec.ui.activity.consumer.ConsumerMessageActivity
import com.dalverix.prec.ui.activity.consumer.FavoriteActivity
import app.config.AppConfig
import app.config.model.CommonUtil
import app.config.model.MessageCategory

class MainScreenLauncher(private val splashActivity: SplashActivity) : Function1<List<*>, Unit> {
    override fun invoke(activityList: List<*>) {
        // An empty list turns debugEnabled off, and a list with any elements, whatever they
        // contain, turns it on.
        CommonUtil.debugEnabled = activityList.isNotEmpty()
        val intent = if (AppConfig.selectedFilter == MessageCategory.FAVORITE) {
            Intent(splashActivity, FavoriteActivity::class.java)
        } else {
            Intent(splashActivity, ConsumerMessageActivity::class.java)
        }
        intent.putExtra("isMain", true)
        splashActivity.startActivityAndFinish(intent)
    }
}
