package com.dalverix.prec

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.dalverix.prec.ui.activity.MainActivity
import com.dalverix.prec.ui.activity.QRCodeActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.robolectric.RuntimeEnvironment
import app.config.AppConfig
import app.config.model.MessageCategory
import backend.BackendServer
import com.google.firebase.provider.FirebaseInitProvider
import keystore.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the app in Robolectric against a fresh backend replacement on this machine, as the start does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: BackendServer

    @Before
    fun startServer() {
        server = BackendServer()
        server.start()
        System.setProperty("prec.server", server.baseUrl)
        System.setProperty("prec.portal", server.baseUrl)
        // the app's statics outlive an activity, and Robolectric keeps them from one test to the next
        AppConfig.apiPath = "promote"
        AppConfig.loggedIn = false
        AppConfig.privacyAccepted = false
        AppConfig.selectedFilter = MessageCategory.FAVORITE
        AndroidKeyStoreStandIn.install()
        // what Android does for the manifest's providers at start, which Robolectric leaves to the host
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.dalverix.prec.firebaseinitprovider")
    }

    @After
    fun stopServer() = server.stop()

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(RuntimeEnvironment.getApplication(), cls)).setup().get()

    /** Lets the main looper run (callbacks come back from OkHttp's threads) until the condition holds. */
    fun waitFor(what: String, millis: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) {
                Thread.sleep(50) // lets a response already on its way land too, so the next step starts from a settled screen
                shadowOf(Looper.getMainLooper()).idle()
                return
            }
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Waits until the activity starts another, then starts that one as Android would. */
    fun follow(from: Activity): Activity {
        var next: Intent? = null
        waitFor("an activity started from ${from.javaClass.simpleName}") { next = shadowOf(from).nextStartedActivity; next != null }
        val cls = Class.forName(next!!.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    /** Logs in on the login screen as a user does; returns the screen the app opens after it. */
    fun login(account: String, password: String, store: Boolean = false): Activity {
        val main = launch(MainActivity::class.java)
        waitFor("the login screen") { main.findViewById<View>(R.id.btn_send).hasOnClickListeners() }
        if (store) main.findViewById<View>(R.id.login_check_store).performClick()
        main.findViewById<EditText>(if (store) R.id.store_login_account else R.id.consumer_login_account).setText(account)
        main.findViewById<EditText>(R.id.login_password).setText(password)
        main.findViewById<View>(R.id.btn_send).performClick()
        return follow(main)
    }

    /** Hands [text] to QRCodeActivity's scanner as the camera's decoder thread does: a decode_succeeded message to its BarcodeView. */
    fun scan(qr: QRCodeActivity, text: String): QRCodeActivity {
        val view = qr.findViewById<DecoratedBarcodeView>(R.id.scan_camera).barcodeView
        val handler = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }.get(view) as Handler
        val format = if (text.startsWith("P-")) BarcodeFormat.CODE_128 else BarcodeFormat.QR_CODE // paper coupons carry barcodes
        Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded,
            BarcodeResult(Result(text, null, null, format), null)).sendToTarget()
        return qr
    }

    fun decodeQr(bmp: Bitmap): String {
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
    }

    fun visibleTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
