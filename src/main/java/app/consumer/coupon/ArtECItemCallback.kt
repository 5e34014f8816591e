/*
 * Handles taps on ArtECActivity's discount list. Tapping a row asks for confirmation in a
 * two-button dialog; on confirm, the favorite is removed on the server and then from the
 * activity's lists. The favorite tap opens the detail screen instead. The delete path relies on
 * position still indexing discountList when the server reply arrives, because it removes by that
 * index.
 */
package app.consumer.coupon

import android.content.Intent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ArtEventAdapter4
import com.dalverix.prec.R
import com.dalverix.prec.ui.activity.consumer.ArtECActivity
import com.dalverix.prec.ui.activity.consumer.ArtExpoDetailActivity

class ArtECItemCallback(private val activity: ArtECActivity) : ArtEventAdapter4.OnArtEventClickListener {
    override fun onArtEventClick(position: Int, id: String) {
        val message = activity.getString(R.string.art_discount_delete)
        val dialogResId = 2131427478
        // The confirm lambda captures the tapped row's id and position. Both buttons dismiss the
        // dialog before doing anything else.
        activity.showTwoButtonDialog(
            activity, dialogResId, message, { v -> deleteDiscount(activity, id, position, v) }
        ) { v -> cancelDelete(activity, v) }
    }

    override fun onArtEventFavoriteClick(id: String, type: String) {
        val intent = Intent(activity, ArtExpoDetailActivity::class.java)
        intent.putExtra("id", id)
        intent.putExtra("type", type)
        intent.putExtra("footer", 1)
        activity.startActivityAnimated(intent)
    }

    fun deleteDiscount(activity: ArtECActivity, id: String, position: Int, v: View?) {
        activity.dismissDialogHelper()
        // The reload flag is written before the removal request, so it is set even when the
        // request fails.
        activity.savePrefString("isReload", "Y")
        activity.removeFavorite("30", id) { succeed ->
            if (succeed) {
                // 同步移除 allDiscounts 中的項目
                if (activity.eventType == "30") {
                    // This lookup must run before removeAt below, because afterwards position
                    // would point at the next item. The item is also dropped from allDiscounts
                    // only when eventType is "30".
                    activity.allDiscounts.remove(activity.discountList[position])
                }

                // 更新目前顯示的列表並刷新 adapter
                val list = activity.discountList
                list.removeAt(position)
                // The adapter is fetched from the view and told the whole data set changed, so
                // every row rebinds.
                activity.findViewById<RecyclerView>(R.id.recycler_art_discount).adapter?.notifyDataSetChanged()

                // When the last item is deleted, the empty-state area is shown. Nothing here hides
                // it again.
                if (activity.discountList.isEmpty()) {
                    activity.findViewById<ConstraintLayout>(R.id.art_discount_empty_area).visibility =
                        ConstraintLayout.VISIBLE
                }
            }
        }
    }

    fun cancelDelete(activity: ArtECActivity, v: View?) {
        activity.dismissDialogHelper()
    }
}
