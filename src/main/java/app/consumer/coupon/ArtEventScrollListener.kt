/*
 * Loads the next page of ArtEventActivity when scrolling stops at the end of the list. onScrolled
 * records the last visible position in pendingCount, and onScrollStateChanged compares that
 * position with the adapter's item count.
 */
package app.consumer.coupon

import androidx.recyclerview.widget.RecyclerView
import com.dalverix.prec.ui.activity.consumer.ArtEventActivity

class ArtEventScrollListener(private val activity: ArtEventActivity) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        // loadingInProgress blocks a new request while one is running. It is set just before
        // reloadCurrentTab.
        if (!activity.loadingInProgress && newState == RecyclerView.SCROLL_STATE_IDLE) {
            val adapter = activity.artEventAdapter
            var footerPos: Int
            if (!adapter.footerHidden) {
                // With the footer shown, the end is reached when the last visible position plus 1
                // equals itemCount; for example, position 9 with 10 items.
                footerPos = activity.pendingCount + 1
                if (footerPos == adapter.itemCount && activity.hasMore) {
                    activity.loadingInProgress = true
                    activity.reloadCurrentTab()
                }
            }
            if (adapter.footerHidden) {
                // With the footer hidden, the offset is 2; for example, position 8 with 10 items
                // triggers the load.
                footerPos = activity.pendingCount + 2
                if (footerPos == adapter.itemCount && activity.hasMore) {
                    activity.loadingInProgress = true
                    activity.reloadCurrentTab()
                }
            }
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        activity.pendingCount = activity.layoutManager.findLastVisibleItemPosition()
    }
}
