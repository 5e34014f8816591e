/*
 * Opens CouponDetailActivity for a consumption record tapped in FavoriteActivity. It passes the
 * store name, date, coupon id and store id as extras.
 */
package app.consumer.coupon

import android.content.Intent
import app.adapter.ConsumptionAdapter
import app.config.model.CouponConsumption
import com.dalverix.prec.ui.activity.consumer.CouponDetailActivity
import com.dalverix.prec.ui.activity.consumer.FavoriteActivity

class ConsumptionClickHandler(private val act: FavoriteActivity) : ConsumptionAdapter.ConsumptionListener {
    override fun onConsumptionClick(consumption: CouponConsumption) {
        val intent = Intent(act, CouponDetailActivity::class.java)
        intent.putExtra("storeName", consumption.storeName)
        // The record's date travels under the key couponTime, not date.
        intent.putExtra("couponTime", consumption.date)
        intent.putExtra("couponId", consumption.couponId)
        intent.putExtra("storeId", consumption.storeId)
        act.startActivityAnimated(intent)
    }
}
