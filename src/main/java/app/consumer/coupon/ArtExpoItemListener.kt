package app.consumer.coupon

import android.content.Intent
import app.adapter.MapInfoAdapter2
import com.dalverix.prec.ui.activity.consumer.ArtEventMapActivity
import com.dalverix.prec.ui.activity.consumer.ArtExpoDetailActivity
import e.c.a.b.j.g.b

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

    override fun moveToMarker(marker: b) {
        activity.onMarkerSelected(marker)
        marker.c()
        val update = e.c.a.b.d.n.s.b.a(marker.a(), 15f)
        activity.mMap.a(update)
    }
}
