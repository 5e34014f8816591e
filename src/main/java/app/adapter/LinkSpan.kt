/*
 * Opens its URL with an ACTION_VIEW intent started from the adapter's activity when the span is
 * tapped. Any exception, for example when no app can handle the URI, is logged instead of being
 * thrown.
 */
package app.adapter

import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.view.View

class LinkSpan(private val url: String, private val adapter: MessageAdapter) : ClickableSpan() {

    override fun onClick(widget: View) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            adapter.context.startActivity(intent)
        } catch (e: Exception) {
            adapter.context.logException(e, "跳轉連結($url)失敗: ${e.message}")
        }
    }
}
