/*
 * Runs a scanner screen that handles each scanned code according to the user's role. For a
 * consumer, a store QR code is checked and handed to the discount screen. For a store user, a scan
 * is either a paper coupon code or a JSON coupon code. Paper codes collect in a list of up to
 * three and are priced from their last digit. JSON codes trigger a use-coupon or refund request.
 * onCreate wires navigation and checks the camera permission. initQRCode then builds a
 * ScanSession, applies the intent options, installs the result handler and starts scanning. The
 * paper list and running total survive relaunch() through intent extras. The lifecycle overrides
 * resume, pause and tear down the session.
 */
package com.dalverix.prec.ui.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.zxing.integration.android.IntentIntegrator
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.RefundQRCodeData
import com.dalverix.prec.network.dataModule.StoreQRCodeInfo
import com.dalverix.prec.network.dataModule.StoreUseCouponData
import com.dalverix.prec.network.dataModule.StoreUsePaperCouponData
import com.dalverix.prec.ui.BaseActivity
import com.dalverix.prec.ui.activity.consumer.ArtStoreDiscountActivity

import app.account.login.CouponRefundCallback
import app.account.login.PaperCouponCallback
import app.account.login.StoreCouponCallback
import app.api.ApiRequests
import app.config.model.PartyType
import app.config.model.ScanSession
import app.config.model.ScanTimeoutTask

import java.util.Locale

class QRCodeActivity : BaseActivity() {
    companion object {
        /**
         * Forward to the instance's logMessage and relaunch, so code that only holds an activity
         * reference can reach them.
         */
        fun logMessage(activity: QRCodeActivity, message: String) {
            activity.logMessage(message)
        }

        fun relaunchFromDialog(activity: QRCodeActivity, toClear: Boolean) {
            activity.relaunch(toClear)
        }
    }

    /**
     * Running total shown in the continue-scan dialog. It is read from the "scanPrice" extra and
     * written back by relaunch.
     */
    private var scanPrice = 0
    /**
     * Paper coupon codes scanned so far. The result handler caps the list at three, and it is
     * carried between launches in the "paperCoupon" extra.
     */
    internal lateinit var paperCoupon: ArrayList<String>
    /**
     * Stays null until initQRCode runs, which needs the camera permission. Every lifecycle use
     * goes through ?. so it does nothing without a session.
     */
    private var scanSession: ScanSession? = null
    /**
     * Kept because initQRCode reads the saved orientation lock from here, not from an onCreate
     * parameter.
     */
    private var savedState: Bundle? = null
    /**
     * Request code that onRequestPermissionsResult matches for the camera permission.
     */
    private val cameraRequestCode = 1001

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode)
        // Must be stored before initQRCode runs, since initQRCode reads the saved orientation lock
        // from this field.
        savedState = savedInstanceState
        // init
        if (getUserRole() == PartyType.STORE) {
            findViewById<TextView>(R.id.message_amount).visibility = View.VISIBLE
            setThemeImage(getDrawable(R.drawable.tab_home_store), getDrawable(R.drawable.tab_home_store_on), findViewById<ImageView>(R.id.image_foot_coupon))
        } else {
            findViewById<TextView>(R.id.message_amount).visibility = View.GONE
            setThemeImage(getDrawable(R.drawable.tab_home), getDrawable(R.drawable.tab_home_on), findViewById<ImageView>(R.id.image_foot_coupon))
        }
        // Restores state passed by a previous relaunch. A missing list becomes empty, so the size
        // and contains checks in the result handler can run on it.
        paperCoupon = intent.getStringArrayListExtra("paperCoupon") ?: ArrayList()
        scanPrice = intent.getIntExtra("scanPrice", 0)
        logMessage("paperCoupon: $paperCoupon")
        // doActions
        // Header
        findViewById<ImageView>(R.id.header_back).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.header_menu).setOnClickListener {
            showMenuDialog()
        }
        // Footer
        findViewById<Button>(R.id.foot_detail).setOnClickListener {
            // The footer picks its destinations from the "isStore" preference (default "N"), while
            // the rest of the screen branches on getUserRole().
            if (getPref("isStore", "N") == "Y") {
                openStoreIncome()
            } else {
                openFavorites()
            }
        }
        findViewById<Button>(R.id.foot_message).setOnClickListener {
            if (getPref("isStore", "N") == "Y") {
                openMessages()
            } else {
                openCouponOrItem()
            }
        }
        findViewById<Button>(R.id.foot_QRCode).setOnClickListener {
            if (getPref("isStore", "N") == "Y") {
                openCouponOrItem()
            } else {
                openArtEvent()
            }
        }
        findViewById<Button>(R.id.foot_map).setOnClickListener {
            openArtEventMap()
        }
        findViewById<Button>(R.id.foot_account_info).setOnClickListener {
            openPassportOrAccount()
        }
        // get unread message amount
        updateMessageBadge(findViewById(R.id.message_amount))
        // init camera feature
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
            initQRCode()
        } else {
            showTitledTwoButtonDialog(this, R.layout.dialog_title, getString(R.string.dialogContentPermissionMsg),
                    getString(R.string.camera_permission_tips), {
                openHomeForRole()
            }, {
                dismissDialogHelper()
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), cameraRequestCode)
            })
        }
    }

    private fun initQRCode() {
        logMessage("initQRCode")
        // Clears the scan view's status text and hides its viewfinder overlay.
        findViewById<DecoratedBarcodeView>(R.id.scan_camera).statusView.text = ""
        findViewById<DecoratedBarcodeView>(R.id.scan_camera).viewFinder.visibility = View.GONE
        scanSession = ScanSession(this, findViewById<DecoratedBarcodeView>(R.id.scan_camera)).also { session ->
            val intent = intent
            val savedBundle = savedState
            // Keeps the screen on while the scanner is shown.
            session.activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            var orientationLock: Int
            // Restores the lock saved by onSaveInstanceState. -1 means no lock was saved.
            if (savedBundle != null) {
                orientationLock = savedBundle.getInt("SAVED_ORIENTATION_LOCK", -1)
                session.orientationLock = orientationLock
            }
            if (intent != null) {
                // The lock applies unless the intent explicitly sets SCAN_ORIENTATION_LOCKED to
                // false.
                val lock: Boolean = intent.getBooleanExtra("SCAN_ORIENTATION_LOCKED", true)
                if (lock) {
                    orientationLock = session.orientationLock
                    // With no saved lock, the lock is derived from the current configuration and
                    // rotation. Orientation 2 (landscape) maps to 0 for rotation 0 or 1, else 8.
                    // Orientation 1 (portrait) maps to 1 for rotation 0 or 3, else 9. For example,
                    // portrait with rotation 2 gives 9.
                    if (orientationLock == -1) {
                        val rotation = session.activity.windowManager.defaultDisplay.rotation
                        val orientation: Int = session.activity.resources.configuration.orientation
                        if (orientation == 2) {
                            orientationLock = if (rotation == 0 || rotation == 1) {
                                0
                            } else {
                                8
                            }
                        } else if (orientation == 1) {
                            orientationLock = if (rotation == 0 || rotation == 3) {
                                1
                            } else {
                                9
                            }
                        } else {
                            orientationLock = 0
                        }
                        session.orientationLock = orientationLock
                    }
                    // Applies the lock, whether restored or just derived, as the requested screen
                    // orientation.
                    session.activity.requestedOrientation = session.orientationLock
                }
                // Only an intent with the SCAN action configures the capture from the launching
                // intent. The end of initQRCode configures it again from a built scan intent.
                if ("com.google.zxing.client.android.SCAN" == intent.action) {
                    session.capture.initializeFromIntent(intent)
                }
                // The beep stays on unless the extra is explicitly false.
                if (!intent.getBooleanExtra("BEEP_ENABLED", true)) {
                    session.beepManager.setBeepEnabled(false)
                }
                // Posts a ScanTimeoutTask after the TIMEOUT delay in milliseconds. onDestroy
                // removes it along with all other handler callbacks.
                if (intent.hasExtra("TIMEOUT")) {
                    val `fun` = ScanTimeoutTask(session)
                    session.handler.postDelayed(`fun`, intent.getLongExtra("TIMEOUT", 0L))
                }
                if (intent.getBooleanExtra("BARCODE_IMAGE_ENABLED", false)) {
                    session.barcodeImageEnabled = true
                }
            }
            // Parses the scan result. A null result or empty contents leads to no action here, and
            // scanning is not restarted by this handler. Otherwise it branches on role: a consumer
            // scans a store code, and a store user scans paper or JSON coupons.
            session.resultHandler = resultHandler@{ rCode: Int, rResultCode: Int, rIntent: Intent? ->
                val result = IntentIntegrator.parseActivityResult(rCode, rResultCode, rIntent)
                logMessage("scan: $result")
                if (result != null) {
                    if(!result.contents.isNullOrEmpty()) {
                        var content = result.contents
                        logMessage("scan: $content")
                        if (getUserRole() == PartyType.CONSUMER) {
                            // for consumer, scan a store QR code
                            // prepare store info
                            savePrefString("storeInfo", content)
                            var isTWQR = false
                            // Any content containing "TWQR" in any case skips the JSON check and
                            // is passed on Base64-encoded. NO_WRAP keeps the encoded text on one
                            // line.
                            if (content.uppercase(Locale.getDefault()).contains("TWQR")) {
                                isTWQR = true
                                // TWQR conversion: Base64
                                val encodedBytes = content.toByteArray()
                                content = Base64.encodeToString(encodedBytes, Base64.NO_WRAP)
                            } else {
                                // check JSON
                                var enable = true
                                try {
                                    // The content must parse as StoreQRCodeInfo with a non-empty
                                    // storeName and a non-zero storeId. Parse errors, missing
                                    // fields and the explicit throw all land in the catch.
                                    val storeQRCode: StoreQRCodeInfo = Gson().fromJson(content, object: TypeToken<StoreQRCodeInfo>() {}.type)
                                    if (storeQRCode.storeName.isEmpty() || storeQRCode.storeId == 0) {
                                        throw Exception("不合法的QR Code: $storeQRCode")
                                    }
                                } catch (e: Exception) {
                                    logMessage("Exception e: $e")
                                    logException(e,"掃描不合法QR Code: $content")
                                    enable = false
                                }
                                if (!enable) {
                                    // After an invalid code the dialog resumes and restarts
                                    // scanning. The return skips opening the discount screen.
                                    showMessageDialog(getString(R.string.qrCode_error)) { dialog, _ ->
                                        dialog.dismiss()
                                        scanSession?.resumeScan()
                                        scanSession?.startScan()
                                    }
                                    return@resultHandler
                                }
                            }
                            // Passes on the possibly encoded content, plus the flag telling the
                            // next screen whether it was encoded.
                            val intent = Intent(this, ArtStoreDiscountActivity::class.java)
                            intent.putExtra("storeInfo", content)
                            intent.putExtra("isTWQR", isTWQR)
                            startActivity(intent)
                        } else {
                            val btnYesColor = ContextCompat.getColor(this, R.color.colorPrimary)
                            // for store, scan paper coupon or refund
                            if (paperCoupon.size == 3) {
                                showMessageDialog(getString(R.string.paper_coupon_max)) { dialog, _ ->
                                    dialog.dismiss()
                                    showPaperCouponList()
                                }
                                return@resultHandler
                            }
                            // Matches "P-", then nine uppercase letters or digits, then a final 1,
                            // 2 or 3. For example, "P-ABC123XYZ2" is a paper coupon worth 2 × 100
                            // = 200.
                            if (Regex("[P][-][A-Z0-9]{9}[1-3]").matches(content)) {
                                logMessage("紙本消費")
                                // paper coupon scan
                                // check repeat
                                if (paperCoupon.contains(content)) {
                                    showColoredMessageDialog(getString(R.string.paper_coupon_repeat), btnYesColor) { dialog, _ ->
                                        dialog.dismiss()
                                        showContinueScanDialog(0)
                                    }
                                    return@resultHandler
                                } else {
                                    // add paper coupon to the list
                                    paperCoupon.add(content)
                                    if (paperCoupon.size < 3) {
                                        showContinueScanDialog(content.last().toString().toInt() * 100)
                                    } else {
                                        // paperCoupon.size == 3
                                        showPaperCouponList()
                                    }
                                    return@resultHandler
                                }
                            } else {
                                // refund scan
                                val refundMessage: RefundQRCodeData
                                // Every code that is not a paper coupon must parse as
                                // RefundQRCodeData, with couponId, consumerId, storeId and status
                                // all non-empty.
                                try {
                                    refundMessage = Gson().fromJson(content, object : TypeToken<RefundQRCodeData>() {}.type)
                                    if (refundMessage.couponId.isEmpty() ||
                                            refundMessage.consumerId.isNullOrEmpty() ||
                                            refundMessage.storeId.isNullOrEmpty() ||
                                            refundMessage.status.isNullOrEmpty()) {
                                        // not legal QR Code
                                        throw Exception("不合法的QR Code: $refundMessage")
                                    }
                                } catch (e: Exception) {
                                    logException(e,"掃描不合法QR Code: $content")
                                    showMessageDialog(getString(R.string.qrCode_error)) { dialog, _ ->
                                        dialog.dismiss()
                                        // If paper coupons are pending, the continue dialog is
                                        // offered again so the store user can still submit them.
                                        // Otherwise scanning simply restarts.
                                        if (paperCoupon.isNotEmpty()) {
                                            showContinueScanDialog(0)
                                        } else {
                                            scanSession?.resumeScan()
                                            scanSession?.startScan()
                                        }
                                    }
                                    return@resultHandler
                                }
                                // paper and electronic coupons cannot be mixed
                                if (paperCoupon.isNotEmpty()) {
                                    // refuse refund
                                    showColoredMessageDialog(getString(R.string.paper_electronic_coupon_mix), btnYesColor) { dialog, _ ->
                                        dialog.dismiss()
                                        // relaunch activity
                                        relaunch(true)
                                    }
                                    return@resultHandler
                                }
                                // Status "0" sends the couponId to useStoreCoupon. Any other
                                // non-empty status takes the refund path.
                                if (refundMessage.status == "0") {
                                    // consume coupon in store
                                    val couponQR = StoreUseCouponData(refundMessage.couponId, null, null)
                                    val jsonString = Gson().toJson(couponQR)
                                    showLoading(this, getString(R.string.loading))
                                    ApiRequests.useStoreCoupon(getPref("authorization", ""), jsonString,
                                            StoreCouponCallback(this))
                                } else {
                                    // refund
                                    val storeId = getPref("userId", "0")
                                    logMessage("refundMessage: $refundMessage")
                                    logMessage("storeId: $storeId")
                                    logMessage("refundMessage.storeId: ${refundMessage.storeId}")
                                    if(storeId == refundMessage.storeId) {
                                        val refundRequest = RefundQRCodeData(refundMessage.consumerId, null,
                                                refundMessage.couponId, null)
                                        val jsonString = Gson().toJson(refundRequest)
                                        showLoading(this, getString(R.string.loading))
                                        ApiRequests.refundCoupon(getPref("authorization", ""), jsonString,
                                                CouponRefundCallback(this))
                                    } else {
                                        // On a store mismatch, nothing is sent and restart() is
                                        // called after the dialog.
                                        showMessageDialog(getString(R.string.refund_store_error)) { dialog, _ ->
                                            dialog.dismiss()
                                            restart()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Scanning starts once the session is fully configured, including the result handler.
            session.startScan()
        }
        // Builds a scan intent naming this activity as the capture activity, for QR and CODE_128
        // formats, with an empty prompt and camera 0. The capture is then initialised from it.
        val integrator = IntentIntegrator(this)
        integrator.setCaptureActivity(QRCodeActivity::class.java)
        integrator.setOrientationLocked(false)
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE, IntentIntegrator.CODE_128)
        integrator.setPrompt("")
        integrator.setCameraId(0)  // 選取哪支相機(有些手機有多支相機)
        integrator.setBarcodeImageEnabled(false) // 是否要儲存條碼圖片
        scanSession?.capture?.initializeFromIntent(integrator.createScanIntent())
    }

    /**
     * handle the permission to access the camera
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the camera request code is handled. Empty arrays, as with an interrupted request,
        // lead to no action.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            cameraRequestCode -> {
                if (permissions.isNotEmpty() && grantResults.isNotEmpty()) {
                    // On grant, restart() is called; initQRCode is not called directly from here.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        restart()
                    } else {
                        // If the permission was denied and no rationale should be shown, the
                        // dialog offers home or the app's settings page, and this screen finishes
                        // after opening settings. If it was denied with a rationale still allowed,
                        // the user goes straight home.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                            // "Don't ask again" has been checked, and user is denied origin request
                            showTitledTwoButtonDialog(this, R.layout.dialog_title, getString(R.string.dialogContentPermissionMsg),
                                    getString(R.string.camera_permission_tips), {
                                dismissDialogHelper()
                                openHomeForRole()
                            }, {
                                dismissDialogHelper()
                                val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                    data = Uri.fromParts("package", packageName, null)
                                }
                                startActivity(settingsIntent)
                                finish()
                            })
                        } else {
                            // this camera permission has been denied this app before
                            openHomeForRole()
                        }
                    }
                }
            }
        }
    }

    private fun showContinueScanDialog(addedPrice: Int) {
        // Accumulates the total, and passing 0 just shows the current total again. For example,
        // coupons ending in 2 and then 3 give 200 and then 500.
        scanPrice += addedPrice
        val priceTalk = getString(R.string.paper_coupon_continue_tips, scanPrice)
        // "Continue" relaunches and keeps the list and total. "Use" shows the confirmation list.
        // "Cancel" relaunches with both cleared.
        showThreeButtonDialog(priceTalk, { dialog, _ ->
            dialog.dismiss()
            // relaunch activity
            relaunch(false)
        }, { dialog, _ ->
            dialog.dismiss()
            showPaperCouponList()
        }, { dialog, _ ->
            dialog.dismiss()
            relaunch(true)
        }, getString(R.string.paper_coupon_continue), getString(R.string.paper_coupon_use), getString(R.string.paper_coupon_cancel))
    }

    private fun showPaperCouponList() {
        // show coupon details
        val couponName = getString(R.string.paper_coupon_use_list)
        var messageString = couponName
        var total = 0
        paperCoupon.forEachIndexed { index, coupon ->
            val couponPrice = coupon[coupon.length-1].toString().toInt() * 100
            total += couponPrice
            messageString += "${index+1}. $couponPrice${getString(R.string.QRCodeYuan)}\n"
        }
        messageString += getString(R.string.QRCodeTotal, total)
        // Confirming sends every collected code in one paper-coupon request. Cancelling clears the
        // list through relaunch(true).
        showConfirmDialog(messageString ,{ dialog, _ ->
            dialog.dismiss()
            // send request
            val paperCouponRequest = StoreUsePaperCouponData(paperCoupon)
            val jsonString = Gson().toJson(paperCouponRequest)
            showLoading(this, getString(R.string.loading))
            ApiRequests.useStorePaperCoupon(getPref("authorization", ""), jsonString,
                    PaperCouponCallback(this))
        }) { dialog, _ ->
            dialog.dismiss()
            // relaunch activity to continue scan
            relaunch(true)
        }
    }

    /**
     * Restarts with the same intent object, so any other extras it was launched with carry over.
     * Only the price and coupon extras are overwritten, kept or reset according to toClear.
     */
    internal fun relaunch(toClear: Boolean) {
        finish()
        if (!toClear) {
            intent.putExtra("scanPrice", scanPrice)
            intent.putExtra("paperCoupon", paperCoupon)
        } else {
            intent.putExtra("scanPrice", 0)
            intent.putExtra("paperCoupon", ArrayList<String>())
        }
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first. It does nothing while the session is still
        // null.
        scanSession?.resumeScan()
        scanSession?.startScan()
    }

    override fun onPause() {
        super.onPause()
        // Stops the timer and the capture, and suppresses the transition animation by using the
        // no-change animation for both directions.
        scanSession?.timer?.cancel()
        scanSession?.capture?.onPause()
        overridePendingTransition(R.anim.no_change, R.anim.no_change)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Marks the session destroyed, cancels its timer and removes every pending handler
        // callback, including the timeout task.
        scanSession?.destroyed = true
        scanSession?.timer?.cancel()
        scanSession?.handler?.removeCallbacksAndMessages(null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the lock so that a recreated activity restores it through savedState in
        // initQRCode.
        scanSession?.run { outState.putInt("SAVED_ORIENTATION_LOCK", orientationLock) }
    }

}
