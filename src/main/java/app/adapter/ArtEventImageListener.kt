/*
 * Glide callback attached by ArtEventAdapter4 to a single image request. If the download fails, it
 * hides that row's image and logs the item's title, id and URL, and it also logs successful loads.
 */
package app.adapter

import android.graphics.drawable.Drawable
import android.view.View
import app.config.model.Logger
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

// 圖片載入時的監聽器
class ArtEventImageListener(
    private val holder: ArtEventAdapter4.ArtEventViewHolder,
    private val artEvent: ArtEventFavoriteListData,
    private val adapter: ArtEventAdapter4
) : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        holder.imageView.visibility = View.GONE // 下載圖片失敗，隱藏圖片
        Logger.logInfo("載入${artEvent.title}(${artEvent.id})圖片失敗(${artEvent.image}): $e") // 紀錄錯誤訊息
        // 記錄例外
        adapter.context.logException(e, "載入${artEvent.title}(${artEvent.id})圖片失敗(${artEvent.image})")
        // Returning false lets Glide carry on with its normal failure handling for the target.
        return false
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        Logger.logInfo("圖片載入成功")
        // Returning false lets Glide put the drawable into the ImageView as usual.
        return false
    }
}
