/*
 * Acts as the Glide callback that ArtEventAdapter2 creates for each row's image request. On
 * success it only logs. On failure it hides that holder's image and records the error, including
 * the event's title, id and URL, through the adapter's activity.
 */
package app.adapter

import android.graphics.drawable.Drawable
import android.view.View
import app.config.model.Logger
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class ArtImageLoadListener(private val holder: ArtEventAdapter2.ArtEventHolder, private val artEvent: ArtEventFavoriteListData, private val adapter: ArtEventAdapter2) : RequestListener<Drawable> {


    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        Logger.logInfo("圖片載入成功")
        // Returning false lets Glide go on and put the drawable into the target as usual.
        return false
    }

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        holder.image.visibility = View.GONE
        Logger.logInfo("載入${artEvent.title}(${artEvent.id})圖片失敗(${artEvent.image}): $e")
        adapter.context.logException(e, "載入${artEvent.title}(${artEvent.id})圖片失敗(${artEvent.image})")
        // Returning false leaves Glide's default failure handling in place, after the image view
        // has been hidden.
        return false
    }
}
