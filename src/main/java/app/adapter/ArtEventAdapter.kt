/*
 * Binds a list of ArtPassportListData items into rv_item_event rows of a RecyclerView.
 * onCreateViewHolder inflates a row and EventViewHolder looks up its views once. onBindViewHolder
 * then fills each row and hides any part whose field is empty. Images whose address starts with
 * http load through Glide, and a new ImageLoadListener for each bind hides the image view if the
 * load fails and reports the failure through the activity's logException. The showCount flag is
 * fixed at construction and decides for the whole list whether the use-amount line appears.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.model.CommonUtil
import app.config.model.CouponEventType
import com.bumptech.glide.Glide
import com.dalverix.prec.ui.BaseActivity
import com.dalverix.prec.R

/**
 * The context is a BaseActivity rather than a plain Context because it also supplies Glide's
 * lifecycle, the string resources and logException. It is public so ImageLoadListener can reach it
 * through adapter.context.
 */
class ArtEventAdapter(
    val context: BaseActivity,
    private val artEventList: List<ArtPassportListData>,
    private val showCount: Boolean
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = artEventList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates EventViewHolder; there is a
        // single view type.
        val itemHolder = holder as EventViewHolder
        val data = artEventList[position]
        // Clipping to the outline lets the image follow the rounded shape of its background.
        itemHolder.imageView.clipToOutline = true
        if (data.image.isEmpty()) {
            itemHolder.imageView.visibility = View.GONE
        } else {
            // Visibility is reset on every bind because holders are recycled, and an earlier bind
            // or a failed load may have hidden this view.
            itemHolder.imageView.visibility = View.VISIBLE
            // Only addresses with an http prefix, which also covers https, are loaded; any other
            // non-empty value, such as a bare file name, hides the image.
            if (!data.image.startsWith("http")) {
                itemHolder.imageView.visibility = View.GONE
            } else {
                try {
                    // The placeholder shows while loading, the memory cache is skipped, and the
                    // bitmap is decoded at 400 by 400 pixels. Load failures arrive later through
                    // the listener, not as exceptions here.
                    Glide.with(context)
                        .load(data.image)
                        .placeholder(R.drawable.ic_broken_image_24px).skipMemoryCache(true)
                        .override(400, 400)
                        .listener(ImageLoadListener(itemHolder, data, this))
                        .into(itemHolder.imageView)

                } catch (e: Exception) {
                    // Only errors thrown while building the request reach this catch; the row is
                    // still bound with whatever the image view shows.
                    context.logException(e, "載入圖片失敗(${data.image})")
                }
            }
        }

        // The title is always set, unlike the fields below. Title and location pass through
        // CommonUtil.toPlainText, while date, useDate and useStore are shown exactly as given.
        itemHolder.titleView.text = CommonUtil.toPlainText(data.title)

        if (data.location.isEmpty()) {
            itemHolder.locationView.visibility = View.GONE
        } else {
            itemHolder.locationView.visibility = View.VISIBLE
            itemHolder.locationView.text =
                context.getString(R.string.event_location, CommonUtil.toPlainText(data.location))
        }
        if (data.date.isEmpty()) {
            itemHolder.dateView.visibility = View.GONE
        } else {
            itemHolder.dateView.visibility = View.VISIBLE
            itemHolder.dateView.text = data.date
        }
        if (data.useDate.isEmpty()) {
            itemHolder.useDateView.visibility = View.GONE
        } else {
            itemHolder.useDateView.visibility = View.VISIBLE
            itemHolder.useDateView.text =
                context.getString(R.string.event_use_date, data.useDate)
        }
        if (data.useStore.isEmpty()) {
            itemHolder.useStoreView.visibility = View.GONE
        } else {
            itemHolder.useStoreView.visibility = View.VISIBLE
            itemHolder.useStoreView.text =
                context.getString(R.string.event_use_store, data.useStore)
        }
        // Because showCount applies to every row, the amount shows even when it is zero; for
        // example, a useAmount of 3 is turned into "3" and inserted into event_use_amount.
        if (showCount) {
            itemHolder.useAmountView.visibility = View.VISIBLE
            itemHolder.useAmountView.text =
                context.getString(R.string.event_use_amount, data.useAmount.toString())
        } else {
            itemHolder.useAmountView.visibility = View.GONE
        }
        // The note view stays hidden in both cases
        if (data.useNote.isEmpty()) {
            itemHolder.noteView.visibility = View.GONE
        } else {
            itemHolder.noteView.visibility = View.GONE
        }
        // Each of the four CouponEventType values selects its own badge drawable. The match
        // compares against the enum's toString form, so displayTag must hold that exact text.
        if (data.displayTag.isNotEmpty()) {
            when (data.displayTag) {
                CouponEventType.COUPON.toString() -> {
                    itemHolder.badgeView.setImageResource(R.drawable.ic_badge_coupon_25px)
                }
                CouponEventType.T_COUPON.toString() -> {
                    itemHolder.badgeView.setImageResource(R.drawable.ic_badge_tick_coupon_25px)
                }
                CouponEventType.LOTTO.toString() -> {
                    itemHolder.badgeView.setImageResource(R.drawable.ic_badge_lotto_25px)
                }
                CouponEventType.LUCY_DRAW.toString() -> {
                    itemHolder.badgeView.setImageResource(R.drawable.ic_badge_lottery_25px)
                }
            }
            itemHolder.badgeView.visibility = View.VISIBLE
        } else {
            itemHolder.badgeView.visibility = View.GONE
        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        EventViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.rv_item_event, parent, false)
        )


    /**
     * Looking up the views once here means onBindViewHolder never has to search the row again.
     */
    class EventViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.art_event_title)
        val locationView: TextView = view.findViewById(R.id.art_event_location)
        val dateView: TextView = view.findViewById(R.id.art_event_date)
        val imageView: ImageView = view.findViewById(R.id.image_art_event)
        val useDateView: TextView = view.findViewById(R.id.art_use_date)
        val useStoreView: TextView = view.findViewById(R.id.art_use_store)
        val useAmountView: TextView = view.findViewById(R.id.art_use_amount)
        val noteView: TextView = view.findViewById(R.id.art_use_note)
        val badgeView: ImageView = view.findViewById(R.id.icon_badge)
    }

}
