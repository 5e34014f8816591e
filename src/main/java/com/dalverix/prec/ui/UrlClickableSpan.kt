/*
 * Clickable text span that opens its URL with an ACTION_VIEW intent. If starting the activity
 * throws, for example when no app handles the link, the error is logged instead.
 */
package com.dalverix.prec.ui

import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.view.View

class UrlClickableSpan(private val url: String, private val activity: BaseActivity) :
    ClickableSpan() {
    override fun onClick(textView: View) {
        try {
            val intent = Intent("android.intent.action.VIEW")
            intent.data = Uri.parse(url)
            activity.startActivity(intent)
        } catch (e: Exception) {
            activity.logException(e, "跳轉連結($url)失敗: ${e.message}")
        }

    }



}
