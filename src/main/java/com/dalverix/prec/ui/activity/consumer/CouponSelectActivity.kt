/*
 * Entry screen for using coupons. It offers scanning through QRCodeActivity or showing a payment
 * code through UseCouponCodeActivity, and logs each choice to Firebase Analytics. When
 * isDateChecked() returns true, the show-code area is dimmed and its button disabled. The message
 * badge is refreshed on create and on every resume, and back goes to the role's home screen.
 */
package com.dalverix.prec.ui.activity.consumer

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.firebase.analytics.FirebaseAnalytics
import com.dalverix.prec.R
import com.dalverix.prec.ui.BaseActivity
import com.dalverix.prec.ui.activity.QRCodeActivity

class CouponSelectActivity  : BaseActivity() {

    /**
     * Created in onCreate before any click listener can use it.
     */
    lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_select)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        //當日資料檢核完成
        if (isDateChecked()) {
            // A true check dims this area to half opacity and disables show_QRCode, so its click
            // listener below does not fire.
            val show_area = findViewById<ConstraintLayout>(R.id.show_area)
            show_area.alpha = 0.5f

            val show_QRCode = findViewById<ImageView>(R.id.show_QRCode)
            show_QRCode.isEnabled = false

        }

        //header
        //主選單 header_menu
        findViewById<ImageView>(R.id.header_menu).setOnClickListener {
            showMenuDialog()
        }
        //訊息 header_message
        findViewById<ImageView>(R.id.header_message).setOnClickListener {
            openMessages()
        }
        //掃碼票券 screen
        findViewById<ImageView>(R.id.screen).setOnClickListener {
            val intent = Intent(this, QRCodeActivity::class.java)
            startActivity(intent)
            // The event is logged after startActivity, with no parameters.
            firebaseAnalytics.logEvent("screen", null)
        }
        //出示付款碼 show_QRCode
        findViewById<ImageView>(R.id.show_QRCode).setOnClickListener {
            val intent = Intent(this, UseCouponCodeActivity::class.java)
            startActivity(intent)
            firebaseAnalytics.logEvent("出示付款碼", null)
        }

        //我的收藏 foot_favorite
        findViewById<Button>(R.id.foot_favorite).setOnClickListener {
            openFavorites()
        }
        //藝文活動 foot_art_event
        findViewById<Button>(R.id.foot_art_event).setOnClickListener {
            openArtEvent()
        }
        //看展地圖 foot_map
        findViewById<Button>(R.id.foot_map).setOnClickListener {
            openArtEventMap()
        }
        //我的帳號 foot_account_info
        findViewById<Button>(R.id.foot_account_info).setOnClickListener {
            openPassportOrAccount()
        }

        /********** 訊息數量 Update message amount Badge**********/
        val textViewMessageAmount = findViewById<TextView>(R.id.message_amount)
        updateMessageBadge(textViewMessageAmount)

        //主題
        var headerLogo = this.getDrawable(R.drawable.logo_theme)
        var footLogo = this.getDrawable(R.drawable.logo_theme_on)
        val foot_coupon_img = findViewById<ImageView>(R.id.image_foot_coupon)
        setThemeImage(headerLogo, footLogo, foot_coupon_img)
    }

    override fun onResume() {
        super.onResume()

        /********** 訊息數量 Update message amount Badge**********/
        val textViewMessageAmount = findViewById<TextView>(R.id.message_amount)
        // Refreshed here too, so counts changed on other screens show when the user returns.
        updateMessageBadge(textViewMessageAmount)
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(R.anim.no_animation, R.anim.no_animation)
    }

    override fun onBackPressed() {
        // Skips super, so back goes to the role's home instead of finishing this screen.
        openHomeForRole()
    }
}
