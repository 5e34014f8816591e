package com.dalverix.prec.ui.activity.store

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import app.api.ApiRequests
import app.config.model.CommonUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.StoreInfoResult
import com.dalverix.prec.network.dataModule.StoreQRCodeInfo
import com.dalverix.prec.ui.BaseActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class StoreQRCodeActivity: BaseActivity() {

    private val btnQrCodeDownload by lazy { findViewById(R.id.btn_qrCode_download) as Button }
    private val btnQrCodeReCreate by lazy { findViewById(R.id.btn_qrCode_reCreate) as Button }

    private val imageQrCodeTest by lazy { findViewById(R.id.image_qrCode) as ImageView }

    private fun onHeaderBackClick(view: View) {
        finish()
    }

    private fun onHeaderMenuClick(view: View) {
        showMenuDialog()
    }

    private fun onDownloadClick(view: View) {
        if (!::storeQRCode.isInitialized) return
        try{
            val bmp = BarcodeEncoder().encodeBitmap(Gson().toJson(storeQRCode).also{logMessage("qrCode: $it")}, BarcodeFormat.QR_CODE, 900, 900, hashMapOf(EncodeHintType.CHARACTER_SET to "utf-8"))
            val file = File(this.cacheDir, "QRCode")
            file.createNewFile()

            // 把bitmap 寫到 output stream

            try {
                val stream = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream);
                val bitmapData = stream.toByteArray();

                val fos = FileOutputStream(file)
                fos.write(bitmapData)
                fos.flush()
                fos.close()
            } catch (e:Exception) {
                e.printStackTrace()
            }

            // 分享檔案到外部app
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "image/*"
            val uri = FileProvider.getUriForFile(this,"com.dalverix.prec.fileprovider", file)
            logMessage("uri: $uri")
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            startActivity(Intent.createChooser(intent, getString(R.string.msg_share)))

            // 分享檔案結束

        } catch (e: WriterException ) {
            e.printStackTrace()
        }
    }

    private fun onReCreateClick(view: View) {
        requestStoreInfo()
    }

    private fun onFootDetailClick(view: View) {
        openStoreIncome()
    }

    private fun onFootMessageClick(view: View) {
        openMessages()
    }

    private fun onFootQRCodeClick(view: View) {
        openCouponOrItem()
    }

    private fun onFootMapClick(view: View) {
        openArtEventMap()
    }

    private fun onFootAccountInfoClick(view: View) {
        openPassportOrAccount()
    }

    private fun requestStoreInfo() {
        val authorization = this.getPref("authorization", "")

        showLoading(this, getString(R.string.loading))
        ApiRequests.shared.postAuthorizationOnlyN(authorization, object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                hideLoading()
                showToast(getString(R.string.network_error))
                logResponse("(getAccountInfo)fail :${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                hideLoading()

                if (!response.isSuccessful) {
                    showToast(getString(R.string.response_error))
                    logResponse("(getAccountInfo)response: ${response.body?.string()}")
                    return
                }

                // success
                val json = response.body?.string()
                logResponse("(getAccountInfo)success response: $json")
                val retVal = Gson().fromJson<com.dalverix.prec.network.dataModule.StoreInfoResult>(json, object: TypeToken<com.dalverix.prec.network.dataModule.StoreInfoResult>(){}.type)

                val retMessage = if (CommonUtil.getLanguage() == "CN") retVal.msg  else retVal.msgEn?.takeIf{it.isNotEmpty()} ?: retVal.msg

                when (retVal.code) {
                    "0000" -> {
                        // no error
                    }
                    "0004" -> {
                        logout(true)
                        return
                    }
                    "4004" -> {
                        logout(true)
                        return
                    }
                    "9999" -> {
                        showToast(getString(R.string.response_error))
                        return
                    }
                    else -> {
                        showToast(retMessage)
                        return
                    }
                }
                val store = retVal.result.store
                try {
                    // 把帳號資料存到storeQRCode
                    val qrCodeInfo = store.run { com.dalverix.prec.network.dataModule.StoreQRCodeInfo(
                        storeId = userId!!,
                        storeName = culName ?: "",
                        address = "" + (city ?: "") + (area ?: "") + (address ?: ""),
                        action = "SCAN_S_POSTER",
                        timeStamp = System.currentTimeMillis().toString()
                    ) }

                    storeQRCode = qrCodeInfo
                } catch (e: Exception) {
                    logException(e, "店家顯示QR Code 資料錯誤: $retVal")
                    showToast(getString(R.string.response_error))
                    return
                }
                runOnUiThread {showQrCode()}
            }
        })
    }

    private fun showQrCode() {
        try{
            val bmp = BarcodeEncoder().encodeBitmap(Gson().toJson(storeQRCode).also{logMessage("qrCode: $it")}, BarcodeFormat.QR_CODE,
                resources.getDimension(R.dimen.dimen_qr_code_size).toInt(), resources.getDimension(R.dimen.dimen_qr_code_size).toInt(), hashMapOf(EncodeHintType.CHARACTER_SET to "utf-8"))
            imageQrCodeTest.setImageBitmap(bmp)
        }catch (e: WriterException ) {
            e.printStackTrace()
        }
    }

    private lateinit var storeQRCode: StoreQRCodeInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode)

        setThemeImage(
            getDrawable(R.drawable.image_qr_code_on_pink_200dp),
            getDrawable(R.drawable.image_qr_code_on_purple_200dp),
            findViewById(R.id.image_foot_coupon)
        )
        updateMessageBadge(findViewById(R.id.message_amount) as TextView)

        // Listeners
        findViewById<ImageView>(R.id.header_back).apply {
            setOnClickListener { onHeaderBackClick(it) }
        }
        findViewById<ImageView>(R.id.header_menu).apply {
            setOnClickListener { onHeaderMenuClick(it) }
        }
        btnQrCodeDownload.apply {
            setOnClickListener { onDownloadClick(it) }
        }
        btnQrCodeReCreate.apply {
            setOnClickListener { onReCreateClick(it) }
        }
        findViewById<Button>(R.id.foot_detail).apply {
            setOnClickListener { onFootDetailClick(it) }
        }
        findViewById<Button>(R.id.foot_message).apply {
            setOnClickListener { onFootMessageClick(it) }
        }
        findViewById<Button>(R.id.foot_QRCode).apply {
            setOnClickListener { onFootQRCodeClick(it) }
        }
        findViewById<Button>(R.id.foot_map).apply {
            setOnClickListener { onFootMapClick(it) }
        }
        findViewById<Button>(R.id.foot_account_info).apply {
            setOnClickListener { onFootAccountInfoClick(it) }
        }
        // 初始化帳號資訊
        requestStoreInfo()
    }

    override fun onStart() {
        super.onStart()

        //螢幕亮度
        setScreenBrightness(1.0f)
    }

    override fun onPause() {
        super.onPause()

        // Set transition animation
        overridePendingTransition(R.anim.fade_in, R.anim.fade_in)
    }

    private fun logResponse(msg: String) {
        logMessage(msg)
    }

}
