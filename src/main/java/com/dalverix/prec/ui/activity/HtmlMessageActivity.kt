/*
 * Shows the title extra, and the data extra converted by CommonUtil.toSpanned. A missing extra
 * becomes an empty string, and back finishes the screen.
 */
package com.dalverix.prec.ui.activity

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.widget.ImageView
import android.widget.TextView
import app.config.model.CommonUtil
import com.dalverix.prec.R
import com.dalverix.prec.ui.BaseActivity

/**
 * Shows an HTML text (extra `data`) under its title (extra `title`), e.g. the personal-data agreement.
 */
class HtmlMessageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html_message)

        findViewById<TextView>(R.id.title).text = intent.getStringExtra("title") ?: ""
        val content = findViewById<TextView>(R.id.message_content)
        content.text = CommonUtil.toSpanned(intent.getStringExtra("data") ?: "")
        // Makes link spans in the converted HTML respond to taps; without it they are drawn but do
        // nothing.
        content.movementMethod = LinkMovementMethod.getInstance()
        findViewById<ImageView>(R.id.header_back).setOnClickListener { finish() }
    }
}
