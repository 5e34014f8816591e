/*
 * Handles item actions from the map info adapter on the art event map. openExpoDetail records the
 * tapped position in the activity's unusedIndex, then launches ArtExpoDetailActivity with the id,
 * the type and a footer value of 4. moveToMarker marks the marker selected in the activity, opens
 * its info window and animates the map camera onto it at zoom 15.
 */
package app.consumer.coupon

import android.content.Intent
import app.adapter.MapInfoAdapter2
import com.dalverix.prec.ui.activity.consumer.ArtEventMapActivity
import com.dalverix.prec.ui.activity.consumer.ArtExpoDetailActivity
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.CameraUpdateFactory

class ArtExpoItemListener(private val activity: ArtEventMapActivity) : MapInfoAdapter2.MapItemListener {
    override fun openExpoDetail(type: String, id: String, position: Int) {
        activity.unusedIndex = position
        val intent = Intent(activity, ArtExpoDetailActivity::class.java).apply {
            putExtra("id", id)
            putExtra("footer", 4)
            putExtra("type", type)
        }
        activity.logMessage("Sam goto ArtExpoDetailActivity")
        activity.startActivityAnimated(intent)
    }

    override fun moveToMarker(marker: Marker) {
        activity.onMarkerSelected(marker)
        marker.showInfoWindow()
        val update = CameraUpdateFactory.newLatLngZoom(marker.position, 15f)
        activity.mMap.animateCamera(update)
    }
}
