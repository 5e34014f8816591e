/*
 * Implements (List<ArtEventFavoriteListData>) -> Unit, so it fits FavoriteActivitiesCallback's
 * callback parameter. It changes views, so it must run on the UI thread.
 */
package app.consumer.coupon

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.adapter.ArtEventFavoriteListData
import com.dalverix.prec.R
import com.dalverix.prec.ui.activity.consumer.ArtFavoriteActivity

/**
 * Appends the loaded favorite items to ArtFavoriteActivity's list and
 * shows the empty area when the list stays empty.
 */
class FavoriteListUpdater(private val activity: ArtFavoriteActivity) : (List<ArtEventFavoriteListData>) -> Unit {

    override fun invoke(items: List<ArtEventFavoriteListData>) {
        // Items are appended and the list is never cleared, so the activity's list grows with each
        // call.
        for (datum in items) {
            activity.favoriteList.add(datum)
        }
        // Visibility depends on the whole list, so an empty batch added to earlier items still
        // hides the empty area.
        if (activity.favoriteList.isEmpty()) {
            activity.findViewById<ConstraintLayout>(R.id.art_favorite_empty_area).visibility =
                View.VISIBLE
        } else {
            activity.findViewById<ConstraintLayout>(R.id.art_favorite_empty_area).visibility =
                View.GONE
            activity.setupFavoriteList()
        }
    }
}
