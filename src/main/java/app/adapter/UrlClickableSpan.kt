/*
 * Opens its link with an ACTION_VIEW intent when tapped, started from the adapter's activity.
 * Failures, such as no app handling the URI, are logged instead of thrown.
 */
package app.adapter

import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.view.View

class UrlClickableSpan(private val link: String, private val adapter: StoreMessageAdapter) : ClickableSpan() {

    override fun onClick(view: View) {
        try {
            val intentURL = Intent(Intent.ACTION_VIEW)
            intentURL.data = Uri.parse(link)
            adapter.context.startActivity(intentURL)
        } catch (e: Exception) {
            adapter.context.logException(e, "跳轉連結($link)失敗: ${e.message}")
        }
    }

}
