/*
 * Drives paging for the art event map list. onScrolled stores the last visible adapter position in
 * the activity's unusedCount. When scrolling stops and no refresh is running, onScrollStateChanged
 * calls loadMore if that position is the final content row, counting one extra row while the
 * adapter's footer is visible.
 */
package app.consumer.coupon

import androidx.recyclerview.widget.RecyclerView
import com.dalverix.prec.ui.activity.consumer.ArtEventMapActivity

class ArtEventMapScrollListener(private val activity: ArtEventMapActivity) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (!activity.isRefreshing) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Load the next page once the last item (or the last one before the footer) is visible
                if (!activity.eventAdapter!!.footerVisible &&
                        activity.unusedCount + 1 == activity.eventAdapter!!.itemCount) {
                    ArtEventMapActivity.loadMore(activity)
                }
                // Example: with the footer shown and 10 adapter rows, last visible position 8
                // gives 8 + 2 == 10, so a load starts.
                if (activity.eventAdapter!!.footerVisible &&
                        activity.unusedCount + 2 == activity.eventAdapter!!.itemCount) {
                    ArtEventMapActivity.loadMore(activity)
                }
            }
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Updated on every scroll step, so the idle check reads the position left by the latest
        // movement.
        activity.unusedCount = activity.layoutManager.findLastVisibleItemPosition()
    }
}
