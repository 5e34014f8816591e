/*
 * Runs one QR scan on a DecoratedBarcodeView and sends its result to the screen that owns the
 * session. capture forwards initializeFromIntent and a waiting pause to the view. resumeScan
 * restarts the preview and the inactivity timer, startScan arms a single decode, and close stops
 * both and finishes the activity. A decoded barcode pauses the view and beeps. Then, on the main
 * thread, resultHandler receives the IntentIntegrator request code, RESULT_OK and a result intent,
 * with an optional path to a saved JPEG. The destroyed flag, set from outside, stops that
 * delivery, and the inactivity timer finishes the activity when it fires.
 */
package app.config.model

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.dalverix.prec.ui.activity.QRCodeActivity
import com.google.zxing.client.android.BeepManager
import com.google.zxing.client.android.InactivityTimer
import com.google.zxing.integration.android.IntentIntegrator
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * QR Code 掃描（ZXing CaptureManager 的流程）：相機預覽、閒置計時、嗶聲，
 * 掃到的結果以 IntentIntegrator 的結果格式交給 resultHandler。
 */
class ScanSession(val activity: QRCodeActivity, private val barcodeView: DecoratedBarcodeView) {
    var orientationLock = -1
    var barcodeImageEnabled = false
    var destroyed = false
    /**
     * Starts as a no-op, so a scan result is dropped until the owner assigns a handler.
     */
    var resultHandler: (Int, Int, Intent?) -> Unit = { _, _, _ -> }
    val handler = Handler(Looper.getMainLooper())
    val beepManager = BeepManager(activity)
    val timer = InactivityTimer(activity) { activity.finish() }
    val capture = Capture()

    /**
     * decodeSingle calls this once per scan; pausing the view first stops further frames from
     * being decoded.
     */
    private val callback = BarcodeCallback { result ->
        barcodeView.pause()
        beepManager.playBeepSoundAndVibrate()
        // The posted block checks destroyed when it runs, not when it is posted, so a screen
        // closed in between receives nothing.
        handler.post {
            if (!destroyed) {
                // The path stays null unless barcodeImageEnabled is set, and saveBarcodeImage also
                // gives null when there is no bitmap or writing fails.
                val imagePath = if (barcodeImageEnabled) saveBarcodeImage(result) else null
                resultHandler(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, CaptureManager.resultIntent(result, imagePath))
            }
        }
    }

    /** 開始解碼（掃到一筆即停） */
    fun startScan() {
        barcodeView.decodeSingle(callback)
    }

    /** 恢復相機預覽與閒置計時 */
    fun resumeScan() {
        barcodeView.resume()
        timer.start()
    }

    /** 停止掃描並關閉畫面 */
    fun close() {
        // The preview is paused and the timer cancelled before finish, so neither keeps running
        // for a finished activity.
        barcodeView.pause()
        timer.cancel()
        activity.finish()
    }

    /**
     * Writes the result's bitmap as a JPEG at quality 100 to a new temp file in the cache
     * directory and returns its absolute path. It returns null when there is no bitmap or an
     * IOException occurs.
     */
    private fun saveBarcodeImage(result: BarcodeResult): String? {
        val bitmap = result.bitmap ?: return null
        return try {
            val file = File.createTempFile("barcodeimage", ".jpg", activity.cacheDir)
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            file.absolutePath
        } catch (e: IOException) {
            null
        }
    }

    /** 掃描畫面的相機操作 */
    inner class Capture {
        fun initializeFromIntent(intent: Intent) {
            barcodeView.initializeFromIntent(intent)
        }

        fun onPause() {
            // Waits until the camera view has paused, unlike close, which uses the non-waiting
            // pause.
            barcodeView.pauseAndWait()
        }
    }
}
