package app.consumer.coupon

import app.adapter.MapInfoAdapter
import com.dalverix.prec.ui.activity.consumer.ArtEventMapActivity
import e.c.a.b.j.g.b

class MarkerFocusListener(private val activity: ArtEventMapActivity) : MapInfoAdapter.MapInfoListener {
    override fun moveToMarker(marker: b) {
        activity.onMarkerSelected(marker)
        marker.c()
        val update = e.c.a.b.d.n.s.b.a(marker.a(), 15f)
        activity.mMap.a(update)
    }
}
