/*
 * A clickable text span that opens linkUrl with an ACTION_VIEW intent started from the given
 * ArtPassportActivity. If starting the intent throws, the exception, url and message are logged
 * and nothing opens.
 */
package com.dalverix.prec.ui.activity.consumer

import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.view.View

class LinkClickableSpan(private val linkUrl: String, private val activity: ArtPassportActivity) : ClickableSpan() {

    override fun onClick(widget: View) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(linkUrl)
            activity.startActivity(intent)
        } catch (e: Exception) {
            activity.logException(e, "跳轉連結($linkUrl)失敗: ${e.message}")
        }
    }

}
