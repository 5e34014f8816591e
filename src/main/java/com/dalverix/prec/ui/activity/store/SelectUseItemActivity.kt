/*
 * Builds a screen with a QR-code entry, a screen entry and a footer of navigation buttons, and
 * chooses icons and destinations by whether getUserRole() returns PartyType.STORE. onCreate wires
 * each clickable view to a private handler by method reference, so every handler receives the
 * clicked View but does not use it. The QR handler starts StoreQRCodeActivity for store users and
 * UseCouponCodeActivity for any other role, then logs an analytics event. onResume dims and
 * disables the screen entry when isDateChecked() is true, and nothing here turns it back on.
 */
package com.dalverix.prec.ui.activity.store

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.firebase.analytics.FirebaseAnalytics
import com.dalverix.prec.R
import com.dalverix.prec.ui.BaseActivity
import com.dalverix.prec.ui.activity.QRCodeActivity
import com.dalverix.prec.ui.activity.consumer.UseCouponCodeActivity

import app.config.model.PartyType

class SelectUseItemActivity : BaseActivity() {
    /**
     * Assigned in onCreate before any listener is attached, so the click handlers can log events;
     * reading it before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_use_item)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        findViewById<ImageView>(R.id.header_menu).setOnClickListener(::onHeaderMenuClicked)
        findViewById<ImageView>(R.id.screen).setOnClickListener(::onScreenClicked)
        findViewById<ImageView>(R.id.show_QRCode).setOnClickListener(::onShowQRCodeClicked)
        findViewById<Button>(R.id.foot_detail).setOnClickListener(::onDetailClicked)
        findViewById<Button>(R.id.foot_message).setOnClickListener(::onMessageClicked)
        findViewById<Button>(R.id.foot_map).setOnClickListener(::onMapClicked)
        findViewById<Button>(R.id.foot_account_info).setOnClickListener(::onAccountInfoClicked)

        val messageAmount = findViewById<TextView>(R.id.message_amount)

        updateMessageBadge(messageAmount)

        // Both branches update the same image_foot_coupon view and differ only in the drawable
        // pair: store users get the account-info icons, and every other role gets the coupon
        // icons.
        if (getUserRole() == PartyType.STORE) {
            val footCouponActive = getDrawable(R.drawable.ic_store_footer_account_info_active)
            val footCoupon = getDrawable(R.drawable.ic_store_footer_account_info)

            val imageView = findViewById<ImageView>(R.id.image_foot_coupon)

            setThemeImage(footCouponActive, footCoupon, imageView)
        } else {
            val footCouponActive = getDrawable(R.drawable.ic_footer_coupon_active)
            val footCoupon = getDrawable(R.drawable.ic_footer_coupon)

            val imageView = findViewById<ImageView>(R.id.image_foot_coupon)

            setThemeImage(footCouponActive, footCoupon, imageView)
        }
    }

    private fun onHeaderMenuClicked(view: View) {
        showMenuDialog()
    }

    private fun onScreenClicked(view: View) {
        val intent = Intent(this, QRCodeActivity::class.java)
        startActivity(intent)

        // Logged after startActivity returns; startActivity does not wait for the new screen, so
        // the event is recorded right after the launch request.
        firebaseAnalytics.logEvent("screen", null)
    }

    private fun onShowQRCodeClicked(view: View) {
        if (getUserRole() == PartyType.STORE) {
            val intent = Intent(this, StoreQRCodeActivity::class.java)
            startActivity(intent)
        } else {
            val intent = Intent(this, UseCouponCodeActivity::class.java)
            startActivity(intent)
        }

        // The event name is the same for both branches, so analytics cannot tell store and
        // non-store launches apart from the name alone.
        firebaseAnalytics.logEvent("出示付款碼", null)
    }

    private fun onDetailClicked(view: View) {
        openStoreIncome()
    }

    private fun onMessageClicked(view: View) {
        openMessages()
    }

    private fun onMapClicked(view: View) {
        openArtEventMap()
    }

    private fun onAccountInfoClicked(view: View) {
        openPassportOrAccount()
    }

    override fun onPause() {
        super.onPause()

        // Runs on every pause and uses activity_no_animation for both the enter and exit
        // transitions.
        overridePendingTransition(R.anim.activity_no_animation, R.anim.activity_no_animation)
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, not once in onCreate, so the entry can become disabled when the
        // user comes back to the screen.
        if (isDateChecked()) {
            /*螢幕截圖功能不開放點選*/
            val area = findViewById<ConstraintLayout>(R.id.screen_area)
            area.alpha = 0.5f
            findViewById<ImageView>(R.id.screen).isEnabled = false
        }
    }
}
