/*
 * Feeds a RecyclerView with one row per map event, followed by a single footer row.
 * getItemViewType marks the position equal to the list size as the footer, and onCreateViewHolder
 * inflates the layout for that type. onBindViewHolder then fills in the title and date, or sets
 * the footer's progress bar from showFooter. Tapping a row moves to the event's marker, and
 * tapping its image opens the event detail. The list and showFooter are internal vars, so callers
 * can swap them, and footerVisible keeps the state from the last footer bind.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalverix.prec.R
import app.consumer.coupon.ArtExpoItemListener
import com.google.android.gms.maps.model.Marker

class MapInfoAdapter2(
    internal var mapInfoList: List<ArtEventMapList>,
    internal var showFooter: Boolean,
    private val listener: MapItemListener
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var itemViewType = 0
    private val footerViewType = 1
    var footerVisible = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == footerViewType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_list_footer_card_view, parent, false)
            FooterViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_map_card_info_card_view, parent, false)
            MapItemViewHolder(view)
        }
    }

    // One extra row for the footer
    override fun getItemCount(): Int {
        return mapInfoList.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MapItemViewHolder) {
            holder.titleText.text = mapInfoList[position].title
            holder.dateText.text = mapInfoList[position].date
            // The listener is cast to ArtExpoItemListener, so the one passed in must implement it
            // or the tap throws ClassCastException; position is the value captured at bind time.
            holder.itemView.setOnClickListener {
                (listener as ArtExpoItemListener).moveToMarker(mapInfoList[position].marker)
            }

            holder.imageView.setOnClickListener {
                (listener as ArtExpoItemListener).openExpoDetail(mapInfoList[position].type,mapInfoList[position].id,position)
            }

        } else if (holder is FooterViewHolder) {
            if (showFooter) {
                // With showFooter on, the progress bar is shown only for a non-empty list; an
                // empty list leaves it as the layout or an earlier bind left it.
                if (mapInfoList.isNotEmpty()) {
                    holder.progressBar.visibility = View.VISIBLE
                }

                footerVisible = false
            } else {

                holder.progressBar.visibility = View.GONE

                footerVisible = true
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With three items, positions 0 to 2 are items and position 3 is the footer.
        return if (position == mapInfoList.size) {
            footerViewType
        } else {
            itemViewType
        }
    }

    class MapItemViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val titleText: TextView = view.findViewById(R.id.titleText)
        val dateText: TextView = view.findViewById(R.id.dateText)
        val imageView: ImageView = view.findViewById(R.id.imageView)
    }

    class FooterViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val footerText: TextView = view.findViewById(R.id.foot_tips)
        val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
    }

    interface MapItemListener {
        fun openExpoDetail(type: String, id: String, position: Int)
        fun moveToMarker(marker: Marker)
    }
}
