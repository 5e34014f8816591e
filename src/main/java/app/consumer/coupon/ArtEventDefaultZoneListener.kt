/*
 * Handles the default-zone event list. A non-empty list sets hasActivities and caches the list as
 * JSON under artEventDiscount. The first entry is then selected, both query menus get its names,
 * and both option lists are requested with "2" and its type. Its events are loaded and its type is
 * recorded as pending. An empty list hides the activity area and loads events of type "10"; null
 * input is ignored.
 */
package app.consumer.coupon

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.StoreActiveEventResult
import com.dalverix.prec.ui.activity.consumer.ArtEventActivity

class ArtEventDefaultZoneListener(private val activity: ArtEventActivity) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        p1?.let {
            @Suppress("UNCHECKED_CAST")
            val result = it as List<StoreActiveEventResult.Result>

            if (result.isNotEmpty()) {
                activity.hasActivities = true
                this.activity.savePrefString("artEventDiscount", Gson().toJson(result))

                // This local activity shadows the property, so this.activity is used below to
                // reach the ArtEventActivity.
                val activity = result[0]
                ArtEventActivity.selectActivityOnUi(this.activity,activity)
                ArtEventActivity.updateQuery1MenuOnUi(this.activity,activity.queryName1)
                ArtEventActivity.updateQuery2MenuOnUi(this.activity,activity.queryName2)
                this.activity.requestQueryOptionOne("2", activity.type)
                this.activity.requestQueryOptionTwo("2", activity.type)
                this.activity.loadEvents(activity.type, false)
                ArtEventActivity.setPendingEventType(this.activity, activity.type)
            } else {
                //hide activity spinner here
                activity.hasActivities = false
                activity.findViewById<ConstraintLayout>(R.id.activity_area).visibility = View.GONE
                this.activity.loadEvents("10", false)
            }
        }
    }
}
