/*
 * Shows a coupon id as a QR code and a CODE_128 barcode while a countdown runs, and lets the user
 * post stored JSON to get a new id. onCreate reads the intent extras, starts the timer and draws
 * both codes. mergeCoupon redraws them and restarts the timer when the reply's code is 3200. The
 * finishOnPause flag decides whether leaving the screen sends the user home. Every planned
 * navigation path clears it first, so only other pauses trigger that jump.
 */
package com.dalverix.prec.ui.activity.consumer

import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import app.api.ApiRequests
import app.config.model.CommonUtil
import app.consumer.coupon.CouponCodeTimer
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ConsumerCouponMergeResult
import com.dalverix.prec.network.dataModule.RefundQRCodeData
import com.dalverix.prec.ui.BaseActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class CouponCodeActivity : BaseActivity() {

    /**
     * When true, onPause opens the role's home screen. Every footer button, the back press and the
     * 3201 dialog clear it first, so their own navigation is not followed by that extra jump.
     */
    var finishOnPause: Boolean = true

    internal lateinit var timer: CountDownTimer //倒數計時器
    /**
     * Set to timeoutSeconds in onCreate, and again each time a successful merge restarts the
     * timer.
     */
    internal var remainingSeconds = 300
    /**
     * Countdown length in seconds, read from the "time" extra with 300 as the default.
     */
    var timeoutSeconds = 300

    /**
     * Request body for mergeCoupon. It is taken from the required "jsonData" extra in onCreate and
     * reused unchanged on every merge.
     */
    lateinit var jsonData:String

    /**
     * Posts jsonData with the stored "authorization" preference and handles the reply in the
     * OkHttp callback. A loading indicator stays up until either callback hides it.
     */
    internal fun mergeCoupon() {
        val userId = getPref("authorization", "")
        val message = getString(R.string.loading)
        showLoading(this@CouponCodeActivity, message)
        val postAuthorizedRequest = ApiRequests
        postAuthorizedRequest.postAuthorizedBodyE(userId, jsonData, object :Callback{
            override fun onFailure(call: Call, e: IOException) {
                // 錯誤發生
                hideLoading()
                val errorMessage = getString(R.string.network_error)
                showMessage(errorMessage)
                logMessage("(getQRCodeMergeId)fail :${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                // response
                hideLoading()
                if(!response.isSuccessful) {
                    val errorMessage = getString(R.string.response_error)
                    showMessage(errorMessage)
                    // The body is read only inside this branch, because OkHttp's string() consumes
                    // it and can be called just once.
                    logMessage("(getQRCodeMergeId)response: ${response.body?.string()}")
                } else {
                    val text = response.body?.string()
                    logMessage("(getQRCodeMergeId)success response: $text")
                    // Parses with the TypeToken subclass so Gson knows the target type.
                    val consumerCouponMergeResult: ConsumerCouponMergeResult = Gson().fromJson(text, ConsumerCouponMergeResultToken().type)
                    // Picks the display text. CN uses msg. Otherwise msgEn is used unless it is
                    // null or empty, so an empty msgEn with msg "X" yields "X".
                    val message = if (CommonUtil.languageCode == "CN") {
                        //中文
                        consumerCouponMergeResult.msg
                    } else {
                        //English
                        consumerCouponMergeResult.msgEn.let {
                            if (it.isNullOrEmpty()) {
                                consumerCouponMergeResult.msg
                            } else {
                                it
                            }
                        }
                    }
                    // Only the result code decides the action. The chosen message is shown just
                    // for 3201 and for unlisted codes.
                    when (val code = consumerCouponMergeResult.code) {
                        "0004", "4004" -> {
                            logout(true)
                        }
                        "9999" ->{
                            val errorMessage = getString(R.string.response_error)
                            showMessage(errorMessage)
                        }
                        "3200" -> {
                            // Redraws both codes from the new id, then cancels and restarts the
                            // timer so the countdown begins again from its full length. This is
                            // wrapped in runOnUiThread because it touches views.
                            runOnUiThread {
                                drawQRCode(consumerCouponMergeResult.result.newCouponId)
                                drawBarcode(consumerCouponMergeResult.result.newCouponId)
                                timer.cancel()
                                timer.start()
                                remainingSeconds = timeoutSeconds
                            }
                        }
                        "3201" -> {
                            // Ends the screen once the user confirms. finishOnPause is cleared in
                            // the same handler so the pause that follows finish() does not also
                            // open the home screen.
                            showMessageDialog(message) { dialog, which ->
                                dialog.dismiss()
                                finish()
                                finishOnPause = false
                            }
                        }
                        else -> {
                            //其他狀況
                            showMessage(message)
                        }
                    }
                }
            }
        })
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_code)

        //主題
        var headerLogo = this.getDrawable(R.drawable.logo_theme)
        var footLogo = this.getDrawable(R.drawable.logo_theme_on)
        val foot_coupon_img = findViewById<ImageView>(R.id.image_foot_coupon)
        setThemeImage(headerLogo, footLogo, foot_coupon_img)

        //設定timer時間
        timeoutSeconds = intent.getIntExtra("time", 300)
        remainingSeconds = timeoutSeconds
        // Both the "jsonData" and "newCouponId" extras are required, because the !! throws if the
        // caller omits either.
        jsonData = intent.getStringExtra("jsonData")!!
        try{
            // The timer runs one second short of the timeout, in milliseconds. For example, 300
            // gives 299000 ms with a tick every 1000 ms.
            val totalSeconds = ((timeoutSeconds - 1) * 1000).toLong()
            timer = CouponCodeTimer(this, totalSeconds, 1000)
            timer.start()   // 倒數計時開始
        } catch (ex: Exception) {
            logException(ex, "付款碼錯誤: ${ex.message}")
        }

        val newCouponId = intent.getStringExtra("newCouponId")!!
        drawQRCode(newCouponId)
        drawBarcode(newCouponId)

        findViewById<ImageView>(R.id.header_menu).setOnClickListener {
            showMenuDialog()
        }

        // Each tap starts a new merge request with the same jsonData.
        findViewById<Button>(R.id.btn_send).setOnClickListener {
            mergeCoupon()
        }

        //我的收藏 foot_favorite
        findViewById<Button>(R.id.foot_favorite).setOnClickListener {
            finishOnPause = false
            openFavorites()
        }
        //藝文活動 foot_art_event
        findViewById<Button>(R.id.foot_art_event).setOnClickListener {
            finishOnPause = false
            openArtEvent()
        }
        //付款碼  foot_QRCode
        findViewById<Button>(R.id.foot_QRCode).setOnClickListener {
            finishOnPause = false
            openCouponOrItem()
        }
        //看展地圖 foot_map
        findViewById<Button>(R.id.foot_map).setOnClickListener {
            finishOnPause = false
            openArtEventMap()
        }
        //我的帳號 foot_account_info
        findViewById<Button>(R.id.foot_account_info).setOnClickListener {
            finishOnPause = false
            openPassportOrAccount()
        }
    }

    override fun onStart() {
        super.onStart()
        // Requests full screen brightness each time the activity starts.
        setScreenBrightness(1.0f)
    }

    override fun onPause() {
        super.onPause()
        // Disables the transition animation for whatever navigation follows the pause.
        overridePendingTransition(R.anim.no_animation, R.anim.no_animation)
        if (finishOnPause){
            openHomeForRole()
        }
    }

    /**
     * Does not call super, so back never finishes this screen directly. It goes to the role's home
     * instead, with the flag cleared so onPause does not open home a second time.
     */
    override fun onBackPressed() {
        finishOnPause = false
        openHomeForRole()
    }

    override fun onDestroy(){
        super.onDestroy()
        // Stops the countdown so it does not keep ticking after the screen is destroyed.
        timer.cancel()
    }

    /**
     * 產生QRCode
     */
    private fun drawQRCode(userId:String) {
        val barcodeEncoder = BarcodeEncoder()
        // The QR code holds the id wrapped in RefundQRCodeData with fixed other fields and
        // serialized to JSON. The barcode holds only the bare id.
        val requestData = RefundQRCodeData("-1",
            "-1", userId,
            "0"
        )

        val jsonData = Gson().toJson(requestData)

        try {
            // Encoded at 900 by 900 pixels. On a WriterException the previous image stays in
            // place.
            val bitmap = barcodeEncoder.encodeBitmap(jsonData, BarcodeFormat.QR_CODE, 900, 900)
            val qrCodeImage = findViewById<ImageView>(R.id.qrCode)
            qrCodeImage.setImageBitmap(bitmap)
        } catch (e: WriterException) {
            e.printStackTrace()
        }
    }

    /**
     * 產生BarCode 條碼
     */
    private fun drawBarcode(userId:String) {
        val barcodeEncoder = BarcodeEncoder()
        val barCodeWidth = 800
        val barCodeHeight = 200

        try {
            // CODE_128 at 800 by 200 pixels. The text below shows the same id, and both stay
            // unchanged if encoding fails.
            val bitmapBarCode = barcodeEncoder.encodeBitmap(userId, BarcodeFormat.CODE_128, barCodeWidth, barCodeHeight)
            val barcodeImage = findViewById<ImageView>(R.id.barcode)
            barcodeImage.setImageBitmap(bitmapBarCode)

            val userId_text = findViewById<TextView>(R.id.barcode_code)
            userId_text.text = userId
        } catch (e: WriterException) {
            e.printStackTrace()
            logException(e, "BarCode encodeBitmap異常: ${e.message}")
        }
    }
}
