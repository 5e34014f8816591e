/*
 * Opens the detail screen for a tapped event in the store discount list. It passes the event id
 * and type as extras, along with a JSON payload naming the event and the activity's store. The
 * payload and the isDiscount flag both depend on whether the activity's actionType is COUPON.
 */
package app.consumer.coupon

import android.content.Intent
import app.adapter.ArtEventAdapter2
import app.config.model.CouponEventType
import com.dalverix.prec.R
import com.dalverix.prec.ui.activity.consumer.ArtExpoDetailActivity
import com.dalverix.prec.ui.activity.consumer.ArtStoreDiscountActivity
import org.json.JSONObject

class ArtStoreItemClickListener(
    private val activity: ArtStoreDiscountActivity
) : ArtEventAdapter2.ArtEventListener {
    override fun onItemClick(id: String, type: String, count: Int) {
        ArtStoreDiscountActivity.logMessage(activity, "onItemClick id: $id, type: $type")
        val intent = Intent(activity, ArtExpoDetailActivity::class.java).apply {
            putExtra("id", id)
            putExtra("type", type)
            putExtra("footer", 2)
            putExtra("isFromArtExpo", false)
        }

        val item = activity.artEvents[count]
        val jsonObject = JSONObject().apply {
            put("uid", id)
            put("storeId", activity.storeId)
            // For COUPON the payload holds only uid and storeId; any other action also adds
            // buttonid, the action's string form.
            if (activity.actionType != CouponEventType.COUPON) {
                put("buttonid", activity.actionType.toString())
            }
        }

        intent.putExtra("useCouponData", jsonObject.toString())
        // isDiscount is true exactly when buttonid was left out of the payload.
        intent.putExtra("isDiscount", activity.actionType == CouponEventType.COUPON)
        activity.startActivity(intent)
        // The same zoom animation resource is passed as both the enter and the exit transition.
        activity.overridePendingTransition(R.anim.activity_zoom_in_enter, R.anim.activity_zoom_in_enter)
    }
}
