/*
 * Serializes a received map to JSON with Gson and saves it under the key artEventCategory; a null
 * argument does nothing.
 */
package app.consumer.coupon

import com.google.gson.Gson
import com.dalverix.prec.ui.activity.consumer.ArtEventActivity

class ArtEventCategoryListener(private val activity: ArtEventActivity) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {

        p1?.let {
            @Suppress("UNCHECKED_CAST")
            val result = it as Map<String, String>
            activity.savePrefString("artEventCategory", Gson().toJson(result))
        }
    }
}
