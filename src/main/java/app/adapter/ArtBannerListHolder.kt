/*
 * Feeds banner pages from ArtBannerListData entries: each page inflates item_banner, and Glide
 * loads the entry's img_path into the page's root view.
 */
package app.adapter

import com.zhpan.bannerview.BaseBannerAdapter
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.dalverix.prec.R
import com.zhpan.bannerview.BaseViewHolder

class ArtBannerListHolder : BaseBannerAdapter<ArtBannerListData>()  {
    override fun bindData(holder: BaseViewHolder<ArtBannerListData>, data: ArtBannerListData, position: Int, pageSize: Int) {
        // The cast requires item_banner's root view to be an ImageView; any other root throws
        // ClassCastException at bind time.
        val imageView = holder.itemView as ImageView
        Glide.with(imageView).load(data.img_path).into(imageView)
    }

    override fun getLayoutId(viewType: Int): Int = R.layout.item_banner

}
