/*
 * Handles the limited-zone event list in the same way as the default zone, with three differences:
 * the list is cached under artEventLimitedZone after the menus are updated, options are requested
 * with "1", and an empty list loads events of type "30". A non-empty list selects the first entry,
 * loads its events and records its type as pending; an empty list hides the activity area and
 * clears hasActivities. Null input is ignored.
 */
package app.consumer.coupon

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.StoreActiveEventResult
import com.dalverix.prec.ui.activity.consumer.ArtEventActivity

class ArtEventLimitedZoneListener(private val activity: ArtEventActivity) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        p1?.let {
            @Suppress("UNCHECKED_CAST")
            val result = it as List<StoreActiveEventResult.Result>
            if (result.isNotEmpty()) {
                activity.hasActivities = true
                // This local activity shadows the property; this.activity still refers to the
                // ArtEventActivity.
                val activity = result[0]

                ArtEventActivity.selectActivityOnUi(this.activity,activity)
                ArtEventActivity.updateQuery1MenuOnUi(this.activity,activity.queryName1)
                ArtEventActivity.updateQuery2MenuOnUi(this.activity,activity.queryName2)
                this.activity.savePrefString("artEventLimitedZone", Gson().toJson(result))
                this.activity.requestQueryOptionOne("1", activity.type)
                this.activity.requestQueryOptionTwo("1", activity.type)
                this.activity.loadEvents(activity.type, false)
                ArtEventActivity.setPendingEventType(this.activity, activity.type)
            } else {
                //hide activity spinner here
                activity.findViewById<ConstraintLayout>(R.id.activity_area).visibility = View.GONE
                this.activity.hasActivities = false
                this.activity.loadEvents("30", false)
            }
        }
    }
}
