/*
 * Lists map info entries, each with a title, a snippet and an optional badge. Tapping a row asks
 * the listener to focus that entry's marker. Tapping the store image opens a store dialog on the
 * listener's ArtEventMapActivity, filled from activity.storeList. Both handlers cast the listener
 * to MarkerFocusListener, and the dialog reads storeList at the same position, so storeList must
 * be index-aligned with mapInfoList.
 */
package app.adapter

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.consumer.coupon.MarkerFocusListener
import com.google.android.gms.maps.model.Marker
import com.dalverix.prec.R
import com.dalverix.prec.ui.activity.consumer.ArtEventMapActivity

class MapInfoAdapter(val mapInfoList: MutableList<MapInfo>, val listener: MapInfoListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return mapInfoList.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_map_info, viewGroup, false)
        return MapInfoViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as MapInfoViewHolder
        holder.titleView.text = mapInfoList[position].title
        holder.contentView.text = mapInfoList[position].snippet
        // Visibility is set both ways because a recycled holder may still show the badge from an
        // earlier entry.
        if (mapInfoList[position].isShowTag) {
            holder.badgeIcon.visibility = View.VISIBLE
        }
        else {
            holder.badgeIcon.visibility = View.GONE
        }
        // The marker is read at the position captured when this row was bound.
        holder.itemView.setOnClickListener { view ->
            listener.let {
                (it as MarkerFocusListener).moveToMarker(mapInfoList[position].marker)
            }
        }
        holder.storeImageView.setOnClickListener { view ->
            listener.let {
                val activity = (it as MarkerFocusListener).activity
                // Any earlier dialog that is still showing is dismissed, and a fresh dialog then
                // replaces it in dialog2.
                if (activity.dialog2 == null) {
                    activity.dialog2 = AlertDialog.Builder(activity, R.style.ThemeOverlay_AppCompat_Dialog_Alert).create()
                }
                else if (activity.dialog2!!.isShowing) {
                    activity.dialog2!!.dismiss()
                }
                activity.dialog2 = AlertDialog.Builder(activity, R.style.ThemeOverlay_AppCompat_Dialog_Alert).create()
                val dialogView = LayoutInflater.from(activity).inflate(R.layout.consumer_dialog_store, null)
                val content = dialogView.findViewById<LinearLayout>(R.id.linear)
                dialogView.isClickable = true
                // Gives the content a mostly opaque (alpha 230 of 255) blue background.
                content.setBackgroundColor(Color.argb(230, 0, 38, 102))
                // Zero spacing lets the inflated layout fill the dialog edge to edge.
                activity.dialog2?.setView(dialogView, 0, 0, 0, 0)
                // Touches outside the dialog do not close it, but the back key still cancels it.
                activity.dialog2?.setCanceledOnTouchOutside(false)
                activity.dialog2?.setCancelable(true)
                activity.dialog2?.window?.setDimAmount(0.7f)
                // With the window background transparent, only the layout's own colored background
                // shows, over a 70 percent dim.
                activity.dialog2?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val titleView = dialogView.findViewById<TextView>(R.id.title)
                val addressView = dialogView.findViewById<TextView>(R.id.address)
                val contentView = dialogView.findViewById<TextView>(R.id.content)
                val linkView = dialogView.findViewById<TextView>(R.id.link)
                // Throws IndexOutOfBoundsException if storeList has fewer entries than this
                // position.
                titleView.text = activity.storeList[position].storeName
                addressView.text = activity.storeList[position].address
                contentView.text = activity.storeList[position].website
                linkView.text = activity.storeList[position].fb
                // Setting the movement method first makes the TextView hold its text as a
                // Spannable, which the cast on the next line relies on; it also makes the link
                // spans tappable.
                contentView.movementMethod = LinkMovementMethod.getInstance()
                activity.linkifyHttpLinks(contentView.text as Spannable)
                linkView.movementMethod = LinkMovementMethod.getInstance()
                activity.linkifyHttpLinks(linkView.text as Spannable)
                val infoCloseIcon = dialogView.findViewById<ImageView>(R.id.infoCloseIcon)
                val storeDetailButton = dialogView.findViewById<Button>(R.id.storeDetailButton)
                // The close icon and the detail button both delegate to handlers on the activity.
                infoCloseIcon.setOnClickListener(activity::onClickDialogLeft)
                storeDetailButton.setOnClickListener(activity::onClickDialogRight)
                activity.dialog2?.show()
            }
        }
    }

    class MapInfoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.message_title)
        val contentView: TextView = view.findViewById(R.id.message_content)
        val storeImageView: ImageView = view.findViewById(R.id.image_store_info)
        val badgeIcon: ImageView = view.findViewById(R.id.icon_badge)
    }

    interface MapInfoListener {
        /**
         * Moves the map focus to the given marker.
         */
        fun moveToMarker(marker: Marker)
        
    }

}
