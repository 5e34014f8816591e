/*
 * Shows a list of art events followed by exactly one footer row. getItemViewType tells the footer
 * slot from event slots, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * fills an event row with its favorite icon, Glide-loaded image, title, location and date. Row
 * taps go to the ArtEventListener, and icon taps go to the favorite toggle built by
 * onThumbnailClick. The toggle works through the BaseActivity passed as context, which must be an
 * ArtEventActivity when a removal is attempted. The footer's progress bar follows showFooter, and
 * footerHidden records what the last footer bind decided.
 */
package app.adapter

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.config.AppConfig
import app.config.model.CommonUtil
import app.config.model.Logger
import com.dalverix.prec.R
import com.dalverix.prec.ui.BaseActivity
import com.dalverix.prec.ui.activity.consumer.ArtEventActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class ArtEventAdapter3(
    val context: BaseActivity,
    var artEventList: MutableList<ArtEventListData>,
    artBannerList: MutableList<ArtBannerListData>,
    var showFooter: Boolean,
    private val listener: ArtEventListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Must differ from eventViewType, because onCreateViewHolder treats every other type as an
     * event row.
     */
    private val footerViewType = 1
    /**
     * Written only when the footer is bound: true if showFooter was false at that moment.
     */
    internal var footerHidden = false
    var eventViewType = 0

    /**
     * The extra slot is the footer, so an empty list still yields one row, the footer alone.
     */
    override fun getItemCount(): Int {
        return artEventList.size + 1
    }

    /**
     * The slot just past the last event is the footer; with 5 events, positions 0 to 4 are events
     * and position 5 is the footer.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            artEventList.size -> footerViewType
            else -> eventViewType
        }
    }

    /**
     * Uses the position itself as the id, so an item's id changes whenever rows before it are
     * inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int) : RecyclerView.ViewHolder {
        return if (viewType == footerViewType) {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_footer, viewGroup, false)
            FootViewHolder(view)
        }
        else {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.consumer_item_art_event3, viewGroup, false)
            ArtEventViewHolder(view)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ArtEventViewHolder) {
            val holder = viewHolder
            // Reads the item at the holder's layout position, while the click handler below uses
            // the position captured at bind time.
            val item = artEventList[holder.layoutPosition]

            // Resets the icon to gray first because holders are recycled; without this a row could
            // keep a yellow icon from an earlier item.
            holder.iconView.setImageDrawable(context.getDrawable(R.drawable.ic_favorite_gray_24dp))
            if (item.favorite) {
                holder.iconView.setImageDrawable(context.getDrawable(R.drawable.ic_favorite_yellow_24dp))
            }

            // Clips the image to its view's outline, so the picture follows the shape of the
            // view's background.
            holder.imageView.clipToOutline = true
            if (item.eventImage.isEmpty()) {
                holder.imageView.visibility = View.GONE
            }
            else {
                // Set explicitly because a recycled holder may have been hidden by an earlier
                // empty image or by ArtEventImageListener.onLoadFailed.
                holder.imageView.visibility = View.VISIBLE
                try {
                    // Shows the placeholder while loading, bypasses the memory cache, and requests
                    // a 400 by 400 pixel size; the listener hides the image and logs if the load
                    // fails.
                    Glide.with(context)
                        .load(item.eventImage)
                        .placeholder(R.drawable.consumer_bkg_default)
                        .skipMemoryCache(true)
                        .override(400, 400)
                        .listener(ArtEventImageListener(viewHolder, item, this))
                        .into(holder.imageView)
                } catch (e: Exception) {
                    // A failure while building the request is logged with the event's title, id
                    // and image URL, and the row is still bound.
                    context.logException(e, "載入${item.eventTitle}(${item.eventId})圖片失敗(${item.eventImage})")
                }
            }

            holder.titleView.text = CommonUtil.toPlainText(item.eventTitle)
            if (item.eventLocation.isEmpty()) {
                holder.locationView.visibility = View.GONE
            }
            else {
                holder.locationView.visibility = View.VISIBLE
                // The location goes through the location_place format string, while the date is
                // shown as stored.
                holder.locationView.text = context.getString(R.string.location_place, CommonUtil.toPlainText(item.eventLocation))
            }
            if (item.eventDate.isEmpty()) {
                holder.dateView.visibility = View.GONE
            }
            else {
                holder.dateView.visibility = View.VISIBLE
                holder.dateView.text = item.eventDate
            }

            // Id and type come from the list at the position captured at bind time, and the
            // category comes from the bound item.
            holder.itemView.setOnClickListener { view ->
                listener.let {
                    it.onItemClick(artEventList[position].eventId, artEventList[position].eventType, item.eventCategory)
                }
            }
            holder.iconView.setOnClickListener(onThumbnailClick(item, this, viewHolder))
        }
        else if (viewHolder is FootViewHolder) {
            // When the footer is shown with an empty list, the progress bar's visibility is left
            // as it was.
            if (showFooter) {
                footerHidden = false
                if (artEventList.isNotEmpty()) {
                    viewHolder.progressBar.visibility = View.VISIBLE
                }
            }
            else {
                footerHidden = true
                (viewHolder as FootViewHolder).progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Looks up the row's views once per inflation so that binds only set their contents.
     */
    class ArtEventViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.art_event_title)
        val locationView: TextView = view.findViewById(R.id.art_event_location)
        val dateView: TextView = view.findViewById(R.id.art_event_date)
        val imageView: ImageView = view.findViewById(R.id.image_art_event)
        val iconView: ImageView = view.findViewById(R.id.icon_art_event)
    }

    class FootViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // the footer tip text is looked up but never changed
            val footTips: TextView = view.findViewById(R.id.foot_tips)
        }
        val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
    }

    /**
     * Receives the event's id, type and category when an event row is tapped.
     */
    interface ArtEventListener {
        fun onItemClick(id: String, type: String, category: String)

    }

    /**
     * Glide callback tied to one bound row and its event; the holder must be an
     * ArtEventViewHolder, or onLoadFailed throws on the cast.
     */
    class ArtEventImageListener(
        private val holder: RecyclerView.ViewHolder,
        private val artEvent: ArtEventListData,
        private val adapter: ArtEventAdapter3
    ) : RequestListener<Drawable> {
        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            Logger.logInfo("圖片載入成功")
            // Returning false lets Glide put the drawable into the target itself.
            return false
        }
        override fun onLoadFailed(exception: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
            (holder as ArtEventViewHolder).imageView.visibility = View.GONE
            // Failures are written twice, to the info log and to the activity's exception log.
            Logger.logInfo("載入${artEvent.eventTitle}(${artEvent.eventId})圖片失敗(${artEvent.eventImage}): $exception")
            adapter.context.logException(exception, "載入${artEvent.eventTitle}(${artEvent.eventId})圖片失敗(${artEvent.eventImage})")
            // Returning false leaves Glide's own failure handling in place after the image is
            // hidden.
            return false
        }
    }

    companion object {
        /**
         * Toggles the favorite state of one item. A favorite is removed only if its category is
         * none of EC, EXP or GEN and ArtEventActivity reports it as not checked out; otherwise the
         * tap does nothing. Adding is refused with a dialog only for a logged-out user on EC or
         * EXP; for example, a logged-out tap on a GEN item still calls addFavorite. On success the
         * item's flag and icon change in place.
         */
        fun onThumbnailClick(item: ArtEventListData, adapter: ArtEventAdapter3, viewHolder: RecyclerView.ViewHolder) :View.OnClickListener {
            return View.OnClickListener { view ->
                Logger.logInfo("category: ${item.eventCategory}")
                if (item.favorite) {
                    // Because of short-circuiting, the cast to ArtEventActivity runs only for
                    // categories other than EC, EXP and GEN, and it throws if the context is
                    // another BaseActivity.
                    if ("EC" != item.eventCategory && "EXP" != item.eventCategory && "GEN" != item.eventCategory
                        && !(adapter.context as ArtEventActivity).isAlreadyCheckedOut(item.eventId)) {
                        adapter.context.removeFavorite(item.eventType, item.eventId) { success ->
                            if (success) {
                                // The item is changed in place, so the next bind of this row shows
                                // the new state.
                                item.favorite = false
                                (viewHolder as ArtEventViewHolder).iconView.setImageDrawable(adapter.context.getDrawable(R.drawable.ic_favorite_gray_24dp))
                            }
                        }
                    }
                }
                else {
                    if (!AppConfig.loggedIn && ("EC" == item.eventCategory || "EXP" == item.eventCategory)) {
                        adapter.context.showFavoriteFailDialog()
                    }
                    else {
                        adapter.context.addFavorite(item.eventType, item.eventId) { success ->
                            if (success) {
                                Toast.makeText(adapter.context, adapter.context.getString(R.string.adde_favorite_success), Toast.LENGTH_LONG).show()
                                // The yellow icon is set on the holder captured when the listener
                                // was created.
                                item.favorite = true
                                (viewHolder as ArtEventViewHolder).iconView.setImageDrawable(adapter.context.getDrawable(R.drawable.ic_favorite_yellow_24dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
