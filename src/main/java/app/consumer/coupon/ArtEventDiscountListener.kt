/*
 * For a non-empty list, caches it as JSON under artEventDiscount and requests both query option
 * lists with "2" and the first entry's type. Option one goes through the static
 * requestOptionOneOnUi helper. An empty or null list does nothing.
 */
package app.consumer.coupon

import com.google.gson.Gson
import com.dalverix.prec.network.dataModule.StoreActiveEventResult
import com.dalverix.prec.ui.activity.consumer.ArtEventActivity

class ArtEventDiscountListener(private val activity: ArtEventActivity) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        p1?.let {
            @Suppress("UNCHECKED_CAST")
            val result = it as List<StoreActiveEventResult.Result>
            if (result.isNotEmpty()) {
                this.activity.savePrefString("artEventDiscount", Gson().toJson(result))
                val active = result[0]

                ArtEventActivity.requestOptionOneOnUi(this.activity,"2", active.type)
                this.activity.requestQueryOptionTwo("2", active.type)
            }
        }
    }
}
