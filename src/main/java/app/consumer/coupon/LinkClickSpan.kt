/*
 * Opens url with an ACTION_VIEW intent when the span's text is tapped.
 */
package app.consumer.coupon

import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.view.View
import com.dalverix.prec.ui.activity.consumer.ConsumerMessageActivity

/**
 * 超連結點擊事件處理類別
 * 用於在文字中創建可點擊的超連結
 */
class LinkClickSpan(private val url: String, val activity:ConsumerMessageActivity) : ClickableSpan() {
    override fun onClick(widget: View) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            activity.startActivity(intent)
        } catch (e: Exception) {
            activity.logException(e, "跳轉連結($url)失敗: ${e.message}")
        }
    }
}
