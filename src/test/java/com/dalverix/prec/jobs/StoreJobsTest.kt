/*
 * Robolectric tests for the store side of the app, run in the zh-TW locale against the same
 * backend replacement. Top-level helpers cover the repeated steps. store() logs in as the seed
 * store and waits for its dashboard. answer() returns a MaterialDialog's text and presses one of
 * its buttons, and toast() reads the latest toast. started() takes the next started intent, and
 * texts() lays a list out to read its rows. api() posts JSON straight to the server, so a payment
 * code or a sale can be made or checked without the consumer's screens. StoreScanJobsTest scans
 * through QRCodeActivity and follows each handled scan to the next scanner screen that is started,
 * and the paper coupons scanned so far reach that screen as its paperCoupon. AppConfig.cutoffDate
 * and the default TimeZone are shared state, and each test class restores them after every test.
 */
package com.dalverix.prec.jobs

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.AppConfig
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.dalverix.prec.AppTest
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ConsumerCouponMergeData
import com.dalverix.prec.network.dataModule.RefundQRCodeData
import com.dalverix.prec.ui.activity.QRCodeActivity
import com.dalverix.prec.ui.activity.store.*
import com.google.android.gms.maps.SupportMapFragment
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.annotation.Config

/** Logs in as the seed store 53012345 (光點書店) and waits for its income dashboard. */
private fun AppTest.store(): StoreIncomeActivity = (login("53012345", "Store1234", store = true) as StoreIncomeActivity).also { home ->
    waitFor("the income") { home.findViewById<TextView>(R.id.total_income).text.isNotEmpty() }
}

/**
 * Unlike the consumer tests' click, this returns performClick's result without asserting it.
 */
private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

/** Waits for the app's next message dialog, presses [button] on it and returns its text. */
private fun AppTest.answer(button: DialogAction = DialogAction.POSITIVE): String {
    // d is assigned inside the waitFor lambda, so it is a captured var.
    var d: MaterialDialog? = null
    // Takes the last MaterialDialog that is still showing. Dialogs already answered are no longer
    // showing, so a chain of dialogs is read one by one.
    waitFor("a dialog") { d = ShadowDialog.getShownDialogs().lastOrNull { it is MaterialDialog && it.isShowing } as MaterialDialog?; d != null }
    // The text is read before the button is pressed, because pressing the button can dismiss the
    // dialog and start the next step.
    return d!!.contentView!!.text.toString().also { d!!.getActionButton(button).performClick() }
}

private fun AppTest.toast(): String {
    waitFor("a toast") { ShadowToast.getLatestToast() != null }
    // Resetting ShadowToast stops the next toast() call from returning this same toast.
    return ShadowToast.getTextOfLatestToast().also { ShadowToast.reset() }
}

private fun AppTest.started(): Intent {
    var i: Intent? = null
    // Reads from the application's shadow rather than one activity's, so the caller need not know
    // which screen started the intent.
    waitFor("an activity started") { i = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; i != null }
    return i!!
}

private fun AppTest.texts(list: RecyclerView): List<String> {
    // measure with 0 (unspecified) and a fixed 1000 by 5000 layout makes the list bind its rows as
    // children. Rows beyond 5000 px are not laid out, so their texts are not collected.
    list.measure(0, 0); list.layout(0, 0, 1000, 5000)
    return (0 until list.childCount).flatMap { visibleTexts(list.getChildAt(it)) }
}

private fun AppTest.api(path: String, body: Any, authorization: String? = null): JsonObject {
    // The body is serialised with Gson and posted as application/json. Authorization is added only
    // when the caller gives one.
    val req = Request.Builder().url(server.baseUrl + path).post(Gson().toJson(body).toRequestBody("application/json".toMediaType()))
    authorization?.let { req.header("Authorization", it) }
    // Throws if the response has no body or its body is not a JSON object.
    return JsonParser.parseString(OkHttpClient().newCall(req.build()).execute().body!!.string()).asJsonObject
}

/** A consumer's payment code for two coupons, from couponMerge as UseCouponCodeActivity asks for it for CouponCodeActivity. */
private fun AppTest.paymentCode(): String {
    // Logs in as the first seed consumer with userType C. The token from that login authorises the
    // merge.
    val token = api("login", mapOf("username" to "0912345678", "password" to "Test1234", "userType" to "C"))["token"].asString
    // Merges coupons C0004 and C0005 into one new coupon id, which is the payment code for 200
    // used by the store tests.
    return api("couponMerge", ConsumerCouponMergeData(setOf("C0004", "C0005"), ""), "Bearer $token")["result"].asJsonObject["newCouponId"].asString
}

/** Store jobs J40-J44, J49, J53-J55, J57, in Taiwan's language. */
@Config(qualifiers = "zh-rTW")
class StoreJobsTest : AppTest() {
    /**
     * JUnit builds a new instance for each test, so this holds the zone from before that test, and
     * restore() puts it back after J57 changes it.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restore() = TimeZone.setDefault(zone)

    /**
     * Replaces a 32-character bearer token at the end of the URL with *, so assertions do not
     * depend on the session token.
     */
    private fun token(url: String?) = url!!.replace(Regex("EFUN_TOKEN=Bearer \\w{32}$"), "EFUN_TOKEN=*")

    /**
     * The week-check button starts StoreIncomeCheckActivity, and follow builds that activity.
     */
    private fun weeks(home: StoreIncomeActivity): StoreIncomeCheckActivity {
        click(home, R.id.btn_week_check)
        return follow(home) as StoreIncomeCheckActivity
    }

    @Test
    fun `J40 the dashboard shows the store's state, total and daily income, newest first`() {
        val home = store()
        assertEquals("500", home.findViewById<TextView>(R.id.total_income).text)
        assertEquals("已完成審核", home.findViewById<TextView>(R.id.store_state).text)
        // Daily income rows read as a date followed by an amount; the first two pairs show the
        // newest day first.
        assertEquals(listOf("2026/11/26", "100", "2026/11/18", "200"), texts(home.findViewById(R.id.recycler_store_income)).take(4))
    }

    @Test
    fun `J41 J42 the member-discount portal and the SSO history report open with the store's log-in`() {
        val home = store()
        click(home, R.id.discount)
        // The portal is opened through a screen that receives the URL as its infoUrl extra, with
        // the store's user and token in the query.
        assertEquals("https://portal.example/promote_s/cr01?EFUN_USER=53012345&EFUN_TOKEN=*", token(started().getStringExtra("infoUrl")))
        click(home, R.id.store_income_history)
        assertTrue(started().getStringExtra("infoUrl")!!.startsWith("https://service.example/promote_s/s/st03/"))
    }

    @Test
    fun `J43 the store confirms the open week, and the list is reloaded`() {
        val check = weeks(store())
        val list = check.findViewById<RecyclerView>(R.id.recycler_store_income_check)
        // Each week row has its range, its amount and a button text. The button text shows whether
        // the week is still open or already confirmed.
        assertEquals(listOf("2026/11/23~2026/11/29", "100", "點核", "2026/11/16~2026/11/22", "200", "已點核"), texts(list).take(6))
        list.getChildAt(0).findViewById<View>(R.id.StoreIncomeCheckButton).performClick()
        // The first dialog asks for confirmation, and the second reports the server's result.
        assertEquals("確定要點核此週款項嗎？", answer())
        assertEquals("週結算已確認", answer())
        waitFor("the reloaded list") { texts(list).take(6) == listOf("2026/11/23~2026/11/29", "100", "已點核", "2026/11/16~2026/11/22", "200", "已點核") }
        // The server records the confirmed week by its id, the store code 101 followed by the
        // week's start.
        assertTrue("W101-20261123" in server.account("53012345")!!.confirmedWeeks)
    }

    @Test
    fun `J43 a week confirmed meanwhile elsewhere is refused with the server's message`() {
        val check = weeks(store())
        // The week is confirmed on the server after the list has loaded, so the app still offers
        // the button and the server refuses the request.
        server.account("53012345")!!.confirmedWeeks += "W101-20261123"
        val list = check.findViewById<RecyclerView>(R.id.recycler_store_income_check)
        // texts lays the list out so that getChildAt(0) exists.
        texts(list)
        list.getChildAt(0).findViewById<View>(R.id.StoreIncomeCheckButton).performClick()
        answer()
        assertEquals("查無可確認的週結算", answer())
    }

    @Test
    fun `J53 several weeks are confirmed at once and the result goes back to the weekly list`() {
        // Reopening the second week leaves two open weeks, and only open weeks appear on the
        // multiple-confirm screen.
        server.account("53012345")!!.confirmedWeeks -= "W101-20261116"
        val check = weeks(store())
        click(check, R.id.btn_multiple)
        val multi = follow(check) as StoreIncomeMultipleCheckActivity
        val list = multi.findViewById<RecyclerView>(R.id.recycler_store_income_check)
        assertEquals(listOf("2026/11/23~2026/11/29", "100", "2026/11/16~2026/11/22", "200"), texts(list))
        (0..1).forEach { list.getChildAt(it).findViewById<View>(R.id.checkIcon).performClick() }
        click(multi, R.id.btn_multiple_check)
        answer()
        assertEquals("週結算已確認", answer())
        assertTrue(multi.isFinishing)
        // Robolectric does not deliver results between activities, so the multiple screen's result
        // is passed to the weekly list by hand, which then reloads.
        shadowOf(check).receiveResult(multi.intent, shadowOf(multi).resultCode, shadowOf(multi).resultIntent)
        val weeks = check.findViewById<RecyclerView>(R.id.recycler_store_income_check)
        // The list then shows three confirmed weeks: the two just confirmed and the seed's older
        // one.
        waitFor("the reloaded list") { texts(weeks).count { it == "已點核" } == 3 }
        assertEquals(setOf("W101-20210329", "W101-20261116", "W101-20261123"), server.account("53012345")!!.confirmedWeeks)
    }

    @Test
    fun `J54 the store has its history for a date range mailed`() {
        store()
        val h = launch(StoreIncomeHistoryActivity::class.java)
        for ((id, day) in listOf(R.id.income_time_start to 1, R.id.income_time_end to 20)) {
            click(h, id)
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            // The DatePicker's month argument is zero-based, so 10 picks the eleventh month.
            picker.updateDate(2026, 10, day)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Idling runs the callbacks the date button posted, so the chosen date reaches the
            // field before the next pick.
            shadowOf(Looper.getMainLooper()).idle()
        }
        h.findViewById<EditText>(R.id.store_email).setText("owner@example.com")
        click(h, R.id.btn_send)
        val done = follow(h)
        assertTrue(done is StoreIncomeHistoryFinishActivity)
        // single() asserts that the server sent exactly one mail for the request.
        val mail = server.mails.single()
        assertEquals("owner@example.com" to "光點書店 交易明細 2026/11/01~2026/11/20", mail.to to mail.subject)
        // The mail body lists each sale as time, code and amount.
        assertTrue(mail.body.startsWith("2026/11/18 14:20:00 100000000001 200"))
        click(done, R.id.btn_confirm)
        assertTrue(done.isFinishing)
    }

    @Test
    fun `J44 the store reads its announcements`() {
        val home = store()
        click(home, R.id.foot_message)
        val m = follow(home) as StoreMessageActivity
        val list = m.findViewById<RecyclerView>(R.id.recycler_message)
        // The store has two announcements, and the badge counts both as unread until one is
        // opened.
        waitFor("the announcements") { list.adapter?.itemCount == 2 }
        assertEquals("系統維護公告", texts(list)[0])
        assertEquals("2", m.findViewById<TextView>(R.id.message_amount).text)
        // Opening the second announcement shows its text in the detail and lowers the badge to 1.
        list.getChildAt(1).performClick()
        assertEquals("每週一結算上週收入，請於店家首頁確認。", m.findViewById<TextView>(R.id.detail_message).text.toString())
        assertEquals("1", m.findViewById<TextView>(R.id.message_amount).text)
    }

    @Test
    fun `J49 the store's account, bank and location are shown, editing opens the web log-in`() {
        val home = store()
        click(home, R.id.foot_account_info)
        val acc = follow(home) as StoreAccountInfoActivity
        val name = acc.findViewById<TextView>(R.id.store_name)
        // The account screen shows its values as hints of the fields, so the wait checks the store
        // name's hint.
        waitFor("the account") { name.hint == "光點書店" }
        assertEquals(listOf("53012345", "004 台灣銀行", "中山北路二段18號"),
            listOf(R.id.account, R.id.store_bank_code, R.id.store_address).map { acc.findViewById<TextView>(it).hint.toString() })
        // The store's location is shown in a SupportMapFragment.
        assertTrue(acc.supportFragmentManager.findFragmentById(R.id.mapFragment) is SupportMapFragment)
        click(acc, R.id.btn_send)
        // Editing goes to the web log-in page rather than a form in the app.
        assertEquals("https://promo-portal.example/promote_s/login", started().getStringExtra("infoUrl"))
    }

    @Test
    fun `J55 the store home opens the income screen and the enterprise discount portal`() {
        store()
        val h = launch(StoreHomeActivity::class.java)
        click(h, R.id.store_discount_zone)
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The discount zone starts an ACTION_VIEW intent whose data is the cr01 URL from AppConfig
        // with the store's user and token appended.
        assertEquals(AppConfig.getEfunCr01Url() + "?EFUN_USER=53012345&EFUN_TOKEN=*", token(view.dataString))
        click(h, R.id.store_income_zone)
        // The income zone opens the dashboard screen.
        assertTrue(follow(h) is StoreIncomeActivity)
    }

    @Test
    fun `J57 the dashboard's coupon button opens the sales record with its figures and the sales of the programme`() {
        val home = store()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei")) // the store's phone
        // The zone is changed after the dashboard has loaded, so only the sales screen is built
        // under it.
        click(home, R.id.coupon)
        val s = follow(home) as StoreSalesRecordActivity
        val list = s.findViewById<RecyclerView>(R.id.recycler_store_recode)
        waitFor("the sales") { list.adapter?.itemCount == 3 }
        fun figures(a: Activity) = listOf(R.id.update_time, R.id.total_income).map { a.findViewById<TextView>(it).text.toString() }
        // The sales record repeats the dashboard's update time and total income.
        assertEquals(figures(home), figures(s))
        assertEquals("500", figures(s)[1])
        assertEquals(listOf("2026/11/26 10:05", "註記：", "0", "2026/11/18 14:20", "註記：畫冊", "450", "2021/04/02 11:30", "註記：年度手帳", "520"),
            texts(list)) // up to today, newest first
    }
}

/** Store scanning jobs J45-J48, J56: the scanner as the store uses it, in Taiwan's language. */
@Config(qualifiers = "zh-rTW")
class StoreScanJobsTest : AppTest() {
    /**
     * Read when the instance is built, before any test changes the cutoff, so restore() can put it
     * back.
     */
    private val cutoff = AppConfig.cutoffDate

    @After
    fun restore() { AppConfig.cutoffDate = cutoff }

    /** The payment code's QR as CouponCodeActivity draws it. */
    private fun payQr(code: String) = Gson().toJson(RefundQRCodeData("-1", "-1", code, "0"))

    /** Opens the scanner as the store does, during the programme (before AppConfig.cutoffDate). */
    private fun scanner(home: Activity): QRCodeActivity {
        AppConfig.cutoffDate = "2099-12-31"
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() } // the device plays the scanner's beep
        click(home, R.id.foot_QRCode)
        val select = follow(home)
        assertTrue(select.findViewById<View>(R.id.screen).isEnabled)
        click(select, R.id.screen)
        return next(select)
    }

    /** The scanner screen started next. */
    private fun next(from: Activity): QRCodeActivity = follow(from) as QRCodeActivity

    @Test
    fun `J45 J47 the scanner reads a payment code's QR code and a paper coupon's barcode on its own screen`() {
        val qr = scanner(store())
        // Opening the scanner must not start a second scanner screen on top of it.
        assertEquals(null, shadowOf(qr).nextStartedActivity) // no second scanner screen over it
        // The decoder comes from the scanner view's own factory with no hints, so the test checks
        // which formats the app's scanner reads.
        val decoder = qr.findViewById<DecoratedBarcodeView>(R.id.scan_camera).barcodeView.decoderFactory.createDecoder(mapOf<DecodeHintType, Any>())
        for ((format, text) in listOf(BarcodeFormat.QR_CODE to payQr(paymentCode()), BarcodeFormat.CODE_128 to "P-A1B2C3D4E1")) {
            val code = MultiFormatWriter().encode(text, format, 400, 300)
            // Turns the BitMatrix into ARGB pixels: opaque black for a set bit, -1 (opaque white)
            // otherwise, with index it at column it % width and row it / width.
            val px = IntArray(code.width * code.height) { if (code[it % code.width, it / code.width]) 0xFF000000.toInt() else -1 }
            assertEquals(text, decoder.decode(RGBLuminanceSource(code.width, code.height, px))?.text)
        }
    }

    @Test
    fun `J45 the store redeems a consumer's payment code, which then counts as used`() {
        val code = paymentCode()
        val qr = scanner(store())
        scan(qr, payQr(code))
        // A successful redemption is reported in a toast with the code's 200, and the flow moves
        // on to a new scanner.
        assertEquals("核銷成功，共 200 元", toast())
        val again = next(qr)
        scan(again, payQr(code))
        // Scanning the same code again is refused as already used, and an unknown twelve-digit
        // code as wrong or expired.
        assertEquals("此付款碼已使用", answer())
        scan(next(again), payQr("123456789012"))
        assertEquals("付款碼錯誤或已逾時", answer())
    }

    @Test
    fun `J45 the scanner refuses what is no code, an unverified store, a busy server, and is closed after the programme`() {
        val home = store()
        val qr = scanner(home)
        scan(qr, "hello")
        // A text that is no code is refused by the app's format check.
        assertEquals("QR Code 格式錯誤", answer())
        // With barcodeScan answered busy, the server's busy message is shown.
        server.busy += "barcodeScan"
        scan(qr, payQr(paymentCode()))
        assertEquals("系統忙碌中，請稍後再試", answer())
        // The store is marked unverified on the server, so the next scan is refused without
        // closing the scanner.
        server.busy.clear(); server.account("53012345")!!.verified = "N"
        val again = next(qr)
        scan(again, payQr(paymentCode()))
        assertEquals("店家尚未開通收款", answer())
        assertFalse(again.isFinishing)
        // The assertion then needs the cutoff captured at construction to close the scan button.
        AppConfig.cutoffDate = cutoff
        click(home, R.id.foot_QRCode)
        assertFalse(follow(home).findViewById<View>(R.id.screen).isEnabled)
    }

    @Test
    fun `J46 the store refunds its own sale once, and refuses another store's or an unknown one`() {
        val qr = scanner(store())
        // A refund QR as a consumer's detail draws it: consumer 1, store 101, the sale's code, and
        // status "1".
        val refund = Gson().toJson(RefundQRCodeData("1", "101", "100000000001", "1"))
        scan(qr, refund)
        // The first refund succeeds with the sale's 200, and scanning the same QR again is refused
        // as already refunded.
        assertEquals("退券成功，共 200 元", answer())
        val again = next(qr)
        scan(again, refund)
        assertEquals("此筆消費已退券", answer())
        val third = next(again)
        // An unknown sale code and another store's ID (102) are each refused with their own
        // message.
        scan(third, Gson().toJson(RefundQRCodeData("1", "101", "999999999999", "1")))
        assertEquals("查無此筆消費", answer())
        val fourth = next(third)
        scan(fourth, Gson().toJson(RefundQRCodeData("1", "102", "100000000001", "1")))
        assertEquals("非消費店家，無法退款", answer())
    }

    @Test
    fun `J47 the store scans two paper coupons and redeems them together`() {
        val qr = scanner(store())
        scan(qr, "P-A1B2C3D4E1")
        // After each paper coupon, the store is asked whether to go on: the positive button
        // continues on a new scanner.
        assertEquals("目前已掃描 100 元，是否繼續掃描紙本券？", answer(DialogAction.POSITIVE))
        val second = next(qr)
        scan(second, "P-A1B2C3D4E2")
        // The second coupon brings the total to 300. The negative button stops scanning, and a
        // summary of both coupons follows before the redemption toast.
        assertEquals("目前已掃描 300 元，是否繼續掃描紙本券？", answer(DialogAction.NEGATIVE))
        assertEquals("紙本券明細：\n1. 100元\n2. 200元\n合計：300 元", answer())
        assertEquals("核銷成功，共 300 元", toast())
        // The next scanner starts with an empty paperCoupon list once the coupons are redeemed.
        assertEquals(arrayListOf<String>(), next(second).paperCoupon)
    }

    @Test
    fun `J47 paper coupons - a repeat, more than three, a network failure keeps the list, a used one, mixing with a payment code`() {
        var qr = scanner(store())
        for (c in listOf("P-A1B2C3D4E1", "P-A1B2C3D4E2")) {
            // Scans two coupons, continuing after each one, and follows each to the next scanner.
            scan(qr, c); answer(); qr = next(qr)
        }
        scan(qr, "P-A1B2C3D4E1")
        // A repeated coupon is refused and followed by the prompt with the unchanged total of 300.
        assertEquals("此張紙本券已掃描", answer())
        assertEquals("目前已掃描 300 元，是否繼續掃描紙本券？", answer())
        qr = next(qr)
        scan(qr, "P-Z9Y8X7W6V3")
        // The port is kept so the server can come back at the same base URL the app uses.
        val port = server.port
        server.stop()
        // With the server stopped, the third coupon produces a summary ending in its 300 and a
        // total of 600, and then the network error.
        assertTrue(answer().endsWith("3. 300元\n合計：600 元"))
        assertEquals("網路連線異常，請稍後再試", answer())
        qr = next(qr)
        server.start(port)
        // The failed request keeps the three scanned coupons on the next scanner.
        assertEquals(3, qr.paperCoupon.size)
        scan(qr, "P-A1B2C3D4E3")
        // A fourth coupon is refused at the limit of three. The summary that follows redeems the
        // three kept coupons for 600.
        assertEquals("一次最多掃描 3 張紙本券", answer())
        answer()
        assertEquals("核銷成功，共 600 元", toast())
        qr = next(qr)
        scan(qr, "P-A1B2C3D4E1")
        // A coupon already redeemed goes through the prompt and the summary before the server
        // refuses it.
        answer(DialogAction.NEGATIVE); answer()
        assertEquals("紙本券已使用", answer())
        qr = next(qr)
        scan(qr, "P-A1B2C3D4E2"); answer()
        qr = next(qr)
        // A payment code scanned after a paper coupon is refused, since the two kinds can't be
        // mixed, and the next scanner starts with no paper coupons.
        scan(qr, payQr(paymentCode()))
        assertEquals("紙本券與電子券不可混用", answer())
        assertEquals(arrayListOf<String>(), next(qr).paperCoupon)
    }

    @Test
    fun `J48 the store's QR poster is drawn, regenerated and shared as a PNG through the FileProvider`() {
        val home = store()
        click(home, R.id.foot_QRCode)
        val select = follow(home)
        click(select, R.id.show_QRCode)
        val poster = follow(select) as StoreQRCodeActivity
        val image = poster.findViewById<ImageView>(R.id.image_qrCode)
        waitFor("the QR code") { image.drawable is BitmapDrawable }
        // The poster's QR holds the store's ID, name, address and an action of SCAN_S_POSTER.
        val first = JsonParser.parseString(decodeQr((image.drawable as BitmapDrawable).bitmap)).asJsonObject
        assertEquals(listOf("101", "光點書店", "台北市中山區中山北路二段18號", "SCAN_S_POSTER"),
            listOf("storeId", "storeName", "address", "action").map { first[it].asString })
        click(poster, R.id.btn_qrCode_reCreate)
        // Regenerating changes only the timeStamp in the QR, so the wait compares that field.
        waitFor("a new QR code") { JsonParser.parseString(decodeQr((image.drawable as BitmapDrawable).bitmap)).asJsonObject["timeStamp"] != first["timeStamp"] }
        click(poster, R.id.btn_qrCode_download)
        // Downloading starts a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the image as
        // EXTRA_STREAM.
        val share = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(Intent.ACTION_SEND to "com.dalverix.prec.fileprovider", share.action to uri.authority)
        // The shared URI is read through the poster's content resolver, and the PNG decodes to the
        // same store's QR.
        val png = poster.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals("101", JsonParser.parseString(decodeQr(png)).asJsonObject["storeId"].asString)
    }

    @Test
    fun `J48 the poster's download shares nothing while the store's data could not be loaded`() {
        val home = store()
        click(home, R.id.foot_QRCode)
        val select = follow(home)
        click(select, R.id.show_QRCode)
        // The server is stopped before the poster screen is built, so loading the store fails with
        // the network_error toast.
        server.stop()
        val poster = follow(select) as StoreQRCodeActivity
        assertEquals(poster.getString(R.string.network_error), toast())
        // Earlier started intents are cleared, so the final assertion sees only what the download
        // starts.
        shadowOf(poster).clearNextStartedActivities()
        click(poster, R.id.btn_qrCode_download)
        assertEquals(null, shadowOf(poster).nextStartedActivity)
    }

    @Test
    fun `J56 the store redeems a scanned code with amount and memo, and an amount past the server's range is refused`() {
        val home = store()
        // The redeem screen gets the code through its barcode extra, as a scan would hand it over.
        val r = launch(StoreRedeemCouponActivity::class.java, Intent(home, StoreRedeemCouponActivity::class.java).putExtra("barcode", paymentCode()))
        r.findViewById<EditText>(R.id.edit_consume_amount).setText("99999999999")
        click(r, R.id.btn_send)
        // An amount of eleven digits is refused with a dialog before the code is spent.
        assertEquals("消費金額格式錯誤", answer())
        r.findViewById<EditText>(R.id.edit_consume_amount).setText("450")
        r.findViewById<EditText>(R.id.edit_consume_memo).setText("畫冊")
        click(r, R.id.btn_send)
        assertEquals("核銷成功，共 200 元", toast())
        // After the redemption toast, the screen returns to the scanner.
        assertTrue(follow(r) is QRCodeActivity)
        // The sale is looked up for today in Taipei's zone, using the authorization the app stored
        // after the store's login.
        val today = java.time.LocalDate.now(java.time.ZoneId.of("Asia/Taipei")).toString()
        val sale = api("couponConsume", mapOf("startDate" to today, "endDate" to today), r.getPref("authorization", ""))["result"].asJsonArray.single().asJsonObject
        // The sale holds the amount and memo typed on the screen.
        assertEquals(listOf("450", "畫冊"), listOf(sale["price"].asString, sale["comment"].asString))
    }
}
