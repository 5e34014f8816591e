/*
 * Handles clicks on art event list items for ArtExpoActivity, and reads and changes that
 * activity's lists and views directly. An item click opens a two-button confirmation dialog.
 * Confirming asks the activity to remove the favorite, and on success drops the entry from both
 * lists and refreshes the RecyclerView. A favorite click opens ArtExpoDetailActivity, passing the
 * item's id and type and page details as extras.
 */
package app.consumer.coupon

import android.content.Intent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ArtEventAdapter4
import com.dalverix.prec.R
import com.dalverix.prec.ui.activity.consumer.ArtExpoActivity
import com.dalverix.prec.ui.activity.consumer.ArtExpoDetailActivity

class ArtExpoItemListener2(private val activity: ArtExpoActivity) : ArtEventAdapter4.OnArtEventClickListener {
    override fun onArtEventClick(i: Int, id: String) {

        val titleText = activity.getString(R.string.art_discount_delete)
        // The first lambda runs confirmDelete with the clicked position and id, and the second
        // only closes the dialog; both receive a View from the dialog.
        activity.showTwoButtonDialog(activity, R.layout.layout_dialog_store_disconnect_or_remove_favorite,
                titleText, { confirmDelete(activity, id, i, it) }, { reload(activity, it) })
    }

    override fun onArtEventFavoriteClick(id: String, type: String) {
        val intent = Intent(activity, ArtExpoDetailActivity::class.java)
        intent.putExtra("id", id)
        intent.putExtra("type", type)
        intent.putExtra("footer", 1)
        intent.putExtra("title", activity.pageTitle)
        // The detail screen is flagged as expired only when the activity's selected tab index is
        // 2.
        intent.putExtra("isExpire", activity.selectedTab == 2)
        activity.startActivityAnimated(intent)
    }

    companion object {
        private fun confirmDelete(activity: ArtExpoActivity, id: String, position: Int, view: View) {
            activity.dismissDialogHelper()
            // The reload flag is saved before the removal request is sent, so it is set even when
            // the removal later fails.
            activity.savePrefString("isReload", "Y")
            activity.removeFavorite("30", id) { isSuccess: Boolean ->
                if (isSuccess) {
                    // The entry is removed from allDiscountList first, because that lookup reads
                    // discountList[position]; after removeAt, the same index would hold the next
                    // item instead.
                    activity.allDiscountList.remove(activity.discountList[position])
                    activity.discountList.removeAt(position)
                    if (activity.findViewById<RecyclerView>(R.id.recycler_art_discount).adapter != null)
                        activity.findViewById<RecyclerView>(R.id.recycler_art_discount).adapter!!.notifyDataSetChanged()
                    // Once the last entry is gone the empty-state area is shown; nothing here
                    // hides it again.
                    if (activity.discountList.isEmpty())
                        activity.findViewById<ConstraintLayout>(R.id.art_discount_empty_area).visibility = View.VISIBLE
                }
            }
        }

        /**
         * Only closes the dialog; no data is reloaded.
         */
        private fun reload(activity: ArtExpoActivity, view: View) {
            activity.dismissDialogHelper()
        }
    }
}
