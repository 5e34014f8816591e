/*
 * Handles taps from the art event list on ArtDiscountActivity. A delete tap opens a two-button
 * confirm dialog. Its confirm path removes the favorite on the server and then from the activity's
 * lists. A favorite tap opens ArtDiscountDetailActivity for that event. The companion functions
 * are static so the dialog lambdas can reach them with only the activity and the clicked view.
 */
package app.consumer.coupon

import android.content.Intent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ArtEventAdapter4
import com.dalverix.prec.R
import com.dalverix.prec.ui.activity.consumer.ArtDiscountActivity
import com.dalverix.prec.ui.activity.consumer.ArtDiscountDetailActivity

/**
 * 藝文優惠回調類別
 * 處理藝文優惠相關的回調事件
 */
class ArtDiscountCallback(private val activity: ArtDiscountActivity) : ArtEventAdapter4.OnArtEventClickListener {
    
    companion object {
        /**
         * 移除收藏項目
         */
        @JvmStatic
        fun deleteItem(activity: ArtDiscountActivity, id: String, position: Int, view: View) {
            // The confirm dialog is closed first, and isReload is stored as Y before the result of
            // the remove request is known.
            activity.dismissDialogHelper()
            activity.savePrefString("isReload", "Y")
            
            activity.removeFavorite("10", id) { deleteCallback ->
                if (deleteCallback) {
                    // The item is also dropped from allDiscounts only when eventType is "10". It
                    // is found through discountList[position], so this must run before the
                    // removeAt below.
                    if (activity.eventType == "10") {
                        activity.allDiscounts.remove(activity.discountList[position])
                    }
                    activity.discountList.removeAt(position)
                    val recyclerView = activity.findViewById<RecyclerView>(R.id.recycler_art_discount)
                    recyclerView.adapter?.notifyDataSetChanged()
                    
                    // When the last item is removed, the empty-state area is shown. Nothing here
                    // hides it again.
                    if (activity.discountList.isEmpty()) {
                        activity.findViewById<ConstraintLayout>(R.id.art_discount_empty_area).visibility = View.VISIBLE
                    }
                }
            }
        }
        
        /**
         * 取消刪除操作
         */
        @JvmStatic
        fun dismissProgress(activity: ArtDiscountActivity, view: View) {
            activity.dismissDialogHelper()
        }
    }

    /**
     * 藝文活動刪除點擊回調
     * @param position 位置
     * @param id 活動ID
     */
    override fun onArtEventClick(position: Int, id: String) {
        // Confirm runs deleteItem and cancel runs dismissProgress, each receiving the clicked view
        // as it.
        activity.showTwoButtonDialog(activity,2131427478,activity.getString(R.string.art_discount_delete),{
            deleteItem(activity, id, position,it)
        },{
            dismissProgress(activity,it)
        })
    }

    /**
     * 開啟藝文優惠詳情頁
     * @param id 活動ID
     * @param type 類型
     */
    override fun onArtEventFavoriteClick(id: String, type: String) {
        val intent = Intent(activity, ArtDiscountDetailActivity::class.java)
        // The detail page receives the event id, its type and footer 1 as extras.
        intent.putExtra("id", id)
        intent.putExtra("type", type)
        intent.putExtra("footer", 1)
        activity.startActivityAnimated(intent)
    }
}
