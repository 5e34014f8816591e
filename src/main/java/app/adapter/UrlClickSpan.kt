/*
 * Clickable text span that opens its URL with an ACTION_VIEW intent from the detail adapter's
 * activity. Any exception, such as no app able to handle the URL, is logged instead of thrown.
 */
package app.adapter

import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.view.View

class UrlClickSpan(private val url: String, private val adapter: ArtEventDetailAdapter) : ClickableSpan() {
    override fun onClick(widget: View) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(this.url)
            adapter.context.startActivity(intent)
        } catch (e: Exception) {
            adapter.context.logException(e, "跳轉連結(${this.url})失敗: ${e.message}")
        }
    }
}
