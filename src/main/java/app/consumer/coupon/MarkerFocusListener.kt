/*
 * Answers marker requests from MapInfoAdapter by marking the marker selected in the activity,
 * opening its info window and animating the map camera onto its position at zoom level 15.
 */
package app.consumer.coupon

import app.adapter.MapInfoAdapter
import com.dalverix.prec.ui.activity.consumer.ArtEventMapActivity
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.CameraUpdateFactory

class MarkerFocusListener(internal val activity: ArtEventMapActivity) : MapInfoAdapter.MapInfoListener {
    override fun moveToMarker(marker: Marker) {
        activity.onMarkerSelected(marker)
        marker.showInfoWindow()
        val update = CameraUpdateFactory.newLatLngZoom(marker.position, 15f)
        activity.mMap.animateCamera(update)
    }
}
