/*
 * Shows one coupon's store name and time from intent extras. The refund button opens a dialog with
 * a QR code and a barcode for that coupon. The QR code holds a JSON RefundQRCodeData built from
 * the saved user id, the store id, the coupon id and a fixed "1", while the barcode holds only the
 * coupon id. While the dialog is open the window brightness is raised to full, and its close
 * controls set it back to the system default. Header and footer buttons navigate through
 * BaseActivity helpers.
 */
package com.dalverix.prec.ui.activity.consumer

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.config.model.CommonUtil
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.RefundQRCodeData
import com.dalverix.prec.ui.BaseActivity

class CouponDetailActivity : BaseActivity() {

    /**
     * Keeps the refund dialog across taps so a dialog that is still showing can be dismissed
     * before a new one replaces it.
     */
    var dialog3: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_detail)

        //主題
        var headerLogo = this.getDrawable(R.drawable.logo_detail)
        var footLogo = this.getDrawable(R.drawable.logo_detail_on)
        val foot_coupon_img = findViewById<ImageView>(R.id.image_foot_coupon)
        setThemeImage(headerLogo, footLogo, foot_coupon_img)


        // 各欄位資料設定
        findViewById<TextView>(R.id.coupon_storeName).text = intent.getStringExtra("storeName") ?: ""
        // Missing extras show as empty text rather than failing.
        findViewById<TextView>(R.id.coupon_time).text = intent.getStringExtra("couponTime") ?: ""

        //header logo
        findViewById<ImageView>(R.id.header_back).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.header_menu).setOnClickListener {
            showMenuDialog()
        }

        //我的收藏 btn-my-account
        findViewById<Button>(R.id.btn_my_account).setOnClickListener {
            openFavorites()
        }

        //元件 btn-refund
        findViewById<Button>(R.id.btn_refund).setOnClickListener {
            // Extras are read again on each tap, and each one defaults to an empty string when
            // absent.
            val storeName = intent.getStringExtra("storeName") ?: ""
            val couponId =  intent.getStringExtra("couponId") ?: ""
            val storeId =  intent.getStringExtra("storeId") ?: ""
            // The user id comes from the stored "userId" preference. With no saved value it is an
            // empty string.
            val requestData = RefundQRCodeData(getPref("userId",""),
                storeId,
                couponId,
                "1"
            )

            val json = Gson().toJson(requestData)

            // QR size follows the qrCodeWidth dimension in pixels, truncated to Int.
            val qrcodeMaxWidth: Float = resources.getDimension(R.dimen.qrCodeWidth)

            /* QRCode */
            val barcodeEncoder = BarcodeEncoder()
            // Stays null if encoding fails. In that case the dialog keeps whatever image its
            // layout defines.
            var bitmap: Bitmap? = null
            try {
                val bitmapSize = qrcodeMaxWidth.toInt()
                bitmap = barcodeEncoder.encodeBitmap(json, BarcodeFormat.QR_CODE, bitmapSize, bitmapSize)
            } catch (e: WriterException) {
                e.printStackTrace()
            }

            val barCodeMaxWidth:Float = resources.getDimension(R.dimen.barCodeWidth)
            val barCodeMaxHeight:Float = resources.getDimension(R.dimen.barCodeHeight)
            val barcodeEncoder2 = BarcodeEncoder()
            var bitmapBarCode: Bitmap? = null
            try {
                // Uses a fixed 800 by 200 pixels rather than the barcode dimensions read just
                // above.
                bitmapBarCode = barcodeEncoder2.encodeBitmap(couponId, BarcodeFormat.CODE_128, 800, 200)
            } catch (e: WriterException) {
                e.printStackTrace()
            }

            // Brightness is raised on the window before the dialog shows. listener6 resets it to
            // -1, the system default, when the dialog is closed.
            val layoutParams = window.attributes
            layoutParams.screenBrightness = 1.0.toFloat()  //1.0f ~ 0.0f, with -1.0 uses the default brightness setting
            window.attributes = layoutParams

            //設定 取消
            val listener6 = View.OnClickListener {
                // Both close controls share this listener, so either one dismisses the dialog and
                // restores brightness.
                if (dialog3 != null && dialog3?.isShowing == true) {
                    dialog3?.dismiss()
                }
                layoutParams.screenBrightness = -1.toFloat()  //1.0f ~ 0.0f, with -1.0 uses the default brightness setting
                window.attributes = layoutParams
            }

            // A dialog still showing from an earlier tap is dismissed before dialog3 is
            // reassigned, so it is not left on screen.
            if (dialog3 == null) {
                dialog3 = AlertDialog.Builder(this, R.style.TransparentActivityTheme).create()
            } else if(dialog3?.isShowing == true) {
                dialog3?.dismiss()
            }

            dialog3 = AlertDialog.Builder(this, R.style.TransparentActivityTheme).create()
            val inflater = LayoutInflater.from(this)
            val promptView = inflater.inflate(R.layout.dialog_refund, null)
            val transLayout = promptView.findViewById<LinearLayout>(R.id.notice6_tran_trans)
            promptView.isClickable = true
            // Panel background with alpha 230 of 255, so it is slightly see-through.
            transLayout.setBackgroundColor(Color.argb(230, 0, 20, 52))

            dialog3?.setView(promptView, 0, 0, 0, 0)
            // Outside touches and the back key cannot close the dialog. Only the two controls
            // wired to listener6 can.
            dialog3?.setCanceledOnTouchOutside(false)
            dialog3?.setCancelable(false)

            ///////////////// 背景暗度
            dialog3?.window?.setDimAmount(0.7f)

            dialog3?.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }

            //設定圖片 QRcode
            if (bitmap != null) {
                val dialog_barcode: ImageView = promptView.findViewById(R.id.flash)
                dialog_barcode.setImageBitmap(bitmap)
            }

            //設定圖片 barcode
            if (bitmapBarCode != null) {
                val dialog_barcode: ImageView = promptView.findViewById(R.id.barcode)
                dialog_barcode.setImageBitmap(bitmapBarCode)
                // The id text is set only when the barcode bitmap exists.
                promptView.findViewById<TextView>(R.id.barcodeId).text = couponId
            }

            //設定文字
            val message6 = promptView.findViewById<TextView>(R.id.notice6_message)
            // Formats the code_refund string with the store name and passes it through
            // CommonUtil.toSpanned for display.
            val encodeStoreName = getString(R.string.code_refund, storeName)
            message6.text = CommonUtil.toSpanned(encodeStoreName)

            //確定 已閱讀
            val button6 = promptView.findViewById<View>(R.id.open_next_discount)
            button6.setOnClickListener(listener6)
            //取消 閉鎖視窗
            val iamgeButton6 = promptView.findViewById<View>(R.id.notice6_close)
            iamgeButton6.setOnClickListener(listener6)

            dialog3?.show()

        }

        // 下方 foot_detail 先設計成點擊之後，點擊後跳轉到 我的收藏 頁面 (與 btn-my-account 相同)
        findViewById<Button>(R.id.foot_detail).setOnClickListener {
            openFavorites()
        }

        //藝文活動 foot_art
        findViewById<Button>(R.id.foot_art).setOnClickListener {
            openArtEvent()
        }

        //歷史明細付款碼  foot_QRCode
        findViewById<Button>(R.id.foot_QRCode).setOnClickListener {
            openCouponOrItem()
        }

        //看展地圖 foot_map
        findViewById<Button>(R.id.foot_map).setOnClickListener {
            openArtEventMap()
        }

        //我的帳號 foot_account_info
        findViewById<Button>(R.id.foot_account_info).setOnClickListener {
            openPassportOrAccount()
        }
    }

    override fun onPause() {
        super.onPause()
        // Turns off the transition animation when leaving this screen.
        overridePendingTransition(R.anim.no_animation, R.anim.no_animation)
    }
}
