/*
 * Robolectric tests that drive the consumer's screens against a backend replacement built from an
 * editable JSON seed. ConsumerTest holds the shared steps. Each test reaches a screen by clicking
 * a view and then taking up the activity that the click started through next(), which builds that
 * activity the way Android would. Dialogs are found through ShadowDialog, and list rows are built
 * straight from the adapter. AppConfig and CommonUtil keep static state that outlives activities,
 * so each test sets it before it runs and resets it afterwards. reseed replaces the server and
 * drops every session it held.
 */
package com.dalverix.prec.jobs

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.AppConfig
import app.config.model.CommonUtil
import app.config.model.MessageCategory
import backend.BackendServer
import com.dalverix.prec.AppTest
import com.dalverix.prec.R
import com.dalverix.prec.ui.SplashActivity
import com.dalverix.prec.ui.activity.HtmlMessageActivity
import com.dalverix.prec.ui.activity.MainActivity
import com.dalverix.prec.ui.activity.QRCodeActivity
import com.dalverix.prec.ui.activity.consumer.*
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/** Shared steps of the consumer's jobs: the home after log-in, dialogs, clicks, QR codes, a changed seed. */
abstract class ConsumerTest : AppTest() {
    /**
     * Runs before every test. Tests that need the behaviour after the programme's end assign a
     * past cutoffDate themselves, partway through.
     */
    @Before
    fun beforeCutoff() { AppConfig.cutoffDate = "2099-12-31" } // the coupon programme still running

    /**
     * Static fields survive from one test to the next under Robolectric. Without this reset, a
     * filter, a banner list or a cutoff left by one test would change what the next test's screens
     * load.
     */
    @After
    fun resetStatics() {
        // The cutoff is reset to the same past value the after-cutoff tests assign.
        AppConfig.cutoffDate = "2022-04-30"; AppConfig.selectedFilter = MessageCategory.FAVORITE; CommonUtil.dataList = mutableListOf()
    }

    /**
     * Logs in as the first seed consumer. The cast throws ClassCastException when the configured
     * start page is not the favourites home, so the NEWS start-page test calls login directly
     * instead.
     */
    fun home() = login("0912345678", "Test1234") as FavoriteActivity

    /** The home opened anew from the coupon-select screen. */
    fun homeAgain(home: Activity): FavoriteActivity {
        click(home, R.id.foot_QRCode)
        val select = next(home, CouponSelectActivity::class.java)
        click(select, R.id.foot_favorite)
        return next(select, FavoriteActivity::class.java)
    }

    /**
     * performClick returns false when no click listener is set, so this also asserts that the view
     * reacts to clicks.
     */
    fun click(a: Activity, id: Int) = assertTrue(a.findViewById<View>(id).performClick())

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Matches a substring of any visible text in any dialog that is still showing, not only the
     * latest dialog.
     */
    fun waitDialog(what: String) = waitFor("a dialog with $what") {
        // any dialog still showing: a loading dialog of another request may be shown after it, and dismissed
        ShadowDialog.getShownDialogs().any { d -> d.isShowing && visibleTexts(d.window!!.decorView).any { what in it } }
    }

    /**
     * Throws ClassCastException if the latest dialog is not a MaterialDialog.
     */
    fun pressOk() = (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()

    /**
     * Waits until the adapter reports items and the RecyclerView has laid out at least one child.
     * The wait's message names the view by its resource entry name.
     */
    fun rows(a: Activity, id: Int): RecyclerView = a.findViewById<RecyclerView>(id).also { rv ->
        waitFor("rows in ${a.resources.getResourceEntryName(id)}") { (rv.adapter?.itemCount ?: 0) > 0 && rv.childCount > 0 }
    }

    /**
     * Clicks a freshly bound row view rather than the child on screen, so it only works if the
     * adapter sets the click listener during binding.
     */
    fun clickRow(a: Activity, id: Int, position: Int = 0) = row(rows(a, id), position).performClick()

    /** The row at [position] as the list's adapter makes and fills it. */
    fun row(rv: RecyclerView, position: Int): View = rv.adapter!!.let { it.createViewHolder(rv, it.getItemViewType(position)).apply { it.bindViewHolder(this, position) }.itemView }

    /** The activity the screen started last of the given class, started as Android would. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        var found: Intent? = null
        // Polls until an intent for cls turns up, because the click's request may still be running
        // when next is called.
        waitFor("${cls.simpleName} from ${from.javaClass.simpleName}") {
            // Drains the started intents until one names cls; generateSequence stops when
            // nextStartedActivity returns null. Intents for other classes met on the way are
            // consumed and lost.
            found = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
            found != null
        }
        // setup() takes the activity through create, start and resume with the intent the screen
        // sent, so extras reach the new activity as they would on a device.
        return cls.cast(org.robolectric.Robolectric.buildActivity(cls, found).setup().get())
    }

    /** The scanner of the coupon-select screen, with the camera allowed. */
    fun scanner(home: Activity = home()): QRCodeActivity {
        // With the camera already granted, QRCodeActivity opens its scanner without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        // The provider answers every data source with default media info, which lets
        // ShadowMediaPlayer prepare the sound.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() } // the beep after a scan
        click(home, R.id.foot_QRCode)
        val select = next(home, CouponSelectActivity::class.java)
        click(select, R.id.screen)
        return next(select, QRCodeActivity::class.java)
    }

    /**
     * The argument order is swapped relative to the inherited scan(qr, text), so the default can
     * come last.
     */
    fun scan(text: String, qr: QRCodeActivity = scanner()) = scan(qr, text)

    /** Restarts the backend replacement with its seed changed by [edit]. */
    fun reseed(edit: JsonObject.() -> Unit) {
        server.stop()
        // Parses the default seed, edits it in place through the receiver lambda, and serialises
        // it again for the new server.
        server = BackendServer(JsonParser.parseString(BackendServer.defaultSeed()).asJsonObject.apply(edit).toString())
        server.start()
        // Points the app's requests at the new server's base URL, which may differ from the
        // stopped server's.
        System.setProperty("prec.server", server.baseUrl)
    }

    /**
     * Fails with a NullPointerException if the seed has no config object or no such group.
     */
    fun JsonObject.config(group: String, key: String, value: String) =
        getAsJsonObject("config").getAsJsonObject(group).addProperty(key, value)

    /** The second seed consumer with a complete profile and no coupons yet. */
    fun completeSecondConsumer(status: String) = server.account("0922333444")!!.apply {
        name = "林小華"; identity = "B223456789"; birthday = "1995/05/05"; city = "台中市"; area = "西區"; this.status = status
    }
}

/**
 * Consumer jobs on the home tabs, the lottery check, the consent popup and the messages.
 */
class ConsumerJobsTest : ConsumerTest() {
    @Test
    fun `J19 J25 the coupon tab shows the balance and history, a consumption opens its refund code`() {
        val home = home()
        // The seed gives the first consumer two consumptions, which appear newest first.
        assertEquals(2, rows(home, R.id.coupon_recyclerview).adapter!!.itemCount)
        assertEquals("300", text(home, R.id.text_unused_money))
        assertEquals("300", text(home, R.id.text_used_money))
        // The texts of the first row, built from the adapter: store, time and amount.
        assertEquals(listOf("光點書店", "2026/11/26 10:05:00", "100"), visibleTexts(row(rows(home, R.id.coupon_recyclerview), 0)))
        clickRow(home, R.id.coupon_recyclerview)
        val detail = next(home, CouponDetailActivity::class.java)
        assertEquals("光點書店", text(detail, R.id.coupon_storeName))
        click(detail, R.id.btn_refund)
        // The refund button shows a dialog holding the consumption's code as text and as a QR
        // image.
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals("100000000002", dialog.findViewById<TextView>(R.id.barcodeId).text.toString())
        // The QR bitmap is decoded back to its JSON, so the test checks what a store's scanner
        // would read.
        val qr = JsonParser.parseString(decodeQr((dialog.findViewById<ImageView>(R.id.flash).drawable as BitmapDrawable).bitmap)).asJsonObject
        assertEquals(listOf("1", "101", "100000000002", "1"), listOf("consumerId", "storeId", "couponId", "status").map { qr[it].asString })
    }

    @Test
    fun `J19 a refunded consumption and, after the cutoff date, every one can't be opened`() {
        // Marks the seed's consumption 100000000001 as refunded before logging in, so the overview
        // loads with that change.
        reseed { getAsJsonArray("txs").map { it.asJsonObject }.first { it["code"].asString == "100000000001" }.addProperty("refunded", true) }
        val home = home()
        val rows = rows(home, R.id.coupon_recyclerview)
        // Row 0 is still clickable. The refunded row 1 is not, and it gets the title_reduce_merge
        // title instead.
        assertTrue(row(rows, 0).hasOnClickListeners())
        assertFalse(row(rows, 1).hasOnClickListeners())
        assertEquals(rows.context.getString(R.string.title_reduce_merge, "光點書店"), visibleTexts(row(rows, 1))[0])
        // Once the cutoff is in the past, a home built anew makes no row clickable and shows the
        // not-triggered tips.
        AppConfig.cutoffDate = "2022-04-30"
        val after = homeAgain(home)
        assertFalse(row(rows(after, R.id.coupon_recyclerview), 0).hasOnClickListeners())
        assertEquals(after.getString(R.string.coupon_tips_not_trigger), text(after, R.id.coupon_Tips))
    }

    @Test
    fun `J19 the overview's error codes - a busy server, an expired session`() {
        // server.busy lists API names that the server answers as busy. Here the overview request
        // fails, and the home shows response_error.
        server.busy += "getCouponOverview"
        val home = home()
        waitDialog(home.getString(R.string.response_error))
        reseed {} // a new server knows no session
        // The new home's overview is rejected for the unknown session, and the app goes back to
        // MainActivity.
        next(homeAgain(home), MainActivity::class.java)
    }

    @Test
    fun `J20 checking the lottery sends an incomplete profile to be filled in, then acquires the e-coupons`() {
        // The second consumer is used because of its status "0". Its birthday is cleared after
        // login, so the lottery check sees an incomplete profile.
        val me = completeSecondConsumer("0")
        val home = login("0922333444", "Pass5678") as FavoriteActivity
        me.birthday = null
        click(home, R.id.btn_check_eFUn)
        waitDialog("Please complete your profile first")
        // btnRight on the prompt opens AccountInfoActivity, and the home stays open under it.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnRight).performClick()
        next(home, AccountInfoActivity::class.java)
        // Filling the birthday on the server stands in for the profile form. The second check then
        // acquires 500, hides the button and refreshes the balance.
        me.birthday = "1995/05/05"
        click(home, R.id.btn_check_eFUn)
        waitDialog("You got 500 in e-coupons")
        waitFor("the new balance") { text(home, R.id.text_unused_money) == "500" }
        assertEquals(View.GONE, home.findViewById<View>(R.id.btn_check_eFUn).visibility)
    }

    @Test
    fun `J20 a consumer who has the e-coupons already is shown them`() {
        // With status "0" the first consumer is answered as already holding coupons, and the
        // balance stays at its seed value of 300.
        server.account("0912345678")!!.status = "0"
        val home = home()
        click(home, R.id.btn_check_eFUn)
        waitDialog("Coupons already acquired")
        waitFor("the balance") { text(home, R.id.text_unused_money) == "300" }
    }

    @Test
    fun `J21 the favourite tab lists my collections by type and opens each in ArtExpoActivity`() {
        reseed { getAsJsonArray("activities").map { it.asJsonObject }.first { it["uid"].asString == "C001" }.addProperty("special", "") } // no EC offer now
        val home = home()
        click(home, R.id.favorite)
        // The favourite tab loads two counts: offers and collections.
        waitFor("the counts") { text(home, R.id.art_discount_amount) == "1" && text(home, R.id.art_favorite_amount) == "1" }
        assertEquals(listOf("優惠活動", "1"), visibleTexts(row(rows(home, R.id.art_type_recyclerview), 0)))
        clickRow(home, R.id.art_type_recyclerview)
        val expo = next(home, ArtExpoActivity::class.java)
        assertEquals("優惠活動", text(expo, R.id.art_discount_title))
        assertEquals("10", expo.intent.getStringExtra("type"))
        click(home, R.id.art_favorite)
        assertEquals("00", next(home, ArtExpoActivity::class.java).intent.getStringExtra("type"))
    }

    @Test
    fun `J22 J24 the consent popup opens the agreement and the data form, which saves the consent`() {
        // The popup shows when the OPENTIX_FORM_POPUP config is Y and the account's feedback is
        // not Y. This test uses N; the disagreeing test uses an empty string.
        reseed { config("OPENTIX_FORM", "OPENTIX_FORM_POPUP", "Y") }
        server.account("0912345678")!!.feedback = "N"
        val home = home()
        waitFor("the consent popup") { home.findViewById<View>(R.id.personal_info_area).visibility == View.VISIBLE }
        assertTrue(visibleTexts(home.findViewById(R.id.personal_info_area)).containsAll(listOf("個人資料確認", "請確認您的個人資料。", "個人資料使用條款")))
        val term = home.findViewById<TextView>(R.id.agreement).text as Spanned
        // Calls the first ClickableSpan of the agreement text directly, as a tap on the linked
        // words would.
        term.getSpans(0, term.length, ClickableSpan::class.java)[0].onClick(home.findViewById(R.id.agreement))
        val html = next(home, HtmlMessageActivity::class.java)
        assertEquals("使用條款", text(html, R.id.title))
        assertEquals("使用本服務即表示同意使用條款。個人資料僅用於本活動。", text(html, R.id.message_content).trim())

        // Agreeing before agreement_check is ticked shows the agreement_check_tips dialog and
        // opens nothing.
        click(home, R.id.agree_personal_info)
        waitDialog(home.getString(R.string.agreement_check_tips, "個人資料使用條款"))
        click(home, R.id.agreement_check)
        click(home, R.id.agree_personal_info)
        // Once ticked, agreeing opens the data form, which loads the profile from the server.
        val form = next(home, FeedBackPersonalInfoActivity::class.java)
        waitFor("the profile") { text(form, R.id.email) == "ming@example.com" }
        assertEquals("王**", text(form, R.id.name))
        click(form, R.id.btn_send)
        // Sending asks for confirmation in the form's own dialog before posting.
        form.dialog!!.findViewById<View>(R.id.btn_confirm).performClick()
        waitDialog("感謝您完成個人資料確認")
        pressOk()
        assertTrue(form.isFinishing)
        // The server now records the consent as Y, so the popup will not show again.
        assertEquals("Y", server.account("0912345678")!!.feedback)
        assertEquals("王小明", server.account("0912345678")!!.name)
    }

    @Test
    fun `J22 disagreeing is confirmed and sent, the popup stays hidden`() {
        reseed { config("OPENTIX_FORM", "OPENTIX_FORM_POPUP", "Y") }
        server.account("0912345678")!!.feedback = ""
        val home = home()
        waitFor("the consent popup") { home.findViewById<View>(R.id.personal_info_area).visibility == View.VISIBLE }
        // Disagreeing asks for confirmation. After OK, the refusal is stored on the server as N
        // and the popup is hidden.
        click(home, R.id.disagree_personal_info)
        waitDialog("確定不同意嗎？")
        pressOk()
        waitFor("the refusal") { server.account("0912345678")!!.feedback == "N" }
        waitFor("the popup to close") { home.findViewById<View>(R.id.personal_info_area).visibility == View.GONE }
    }

    @Test
    fun `J22 the popup shown again when the home resumes runs one re-check timer`() {
        reseed { config("OPENTIX_FORM", "OPENTIX_FORM_POPUP", "Y") }
        server.account("0912345678")!!.feedback = "N"
        val home = home()
        waitFor("the consent popup") { home.findViewById<View>(R.id.personal_info_area).visibility == View.VISIBLE }
        // The popup is closed without an answer. Pausing and resuming the home shows it again.
        click(home, R.id.personal_close)
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(home); callActivityOnResume(home) }
        waitFor("the consent popup again") { home.findViewById<View>(R.id.personal_info_area).visibility == View.VISIBLE }
        val ticks = home.tickCount
        // idleFor moves the main looper's clock on by 10 s and runs every callback that falls due
        // in that time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10))
        // Ten ticks in 10 s is the bound the title takes as a single re-check timer still running
        // after the resume.
        assertTrue("ticks in 10 s: ${home.tickCount - ticks}", home.tickCount - ticks <= 10)
    }

    @Test
    fun `J24 the form refuses a wrong e-mail and an ID number in use`() {
        // The second consumer's ID number is cleared, so the form asks for one.
        completeSecondConsumer("0").identity = null
        login("0922333444", "Pass5678")
        // launch opens the form directly, without going through the home.
        val form = launch(FeedBackPersonalInfoActivity::class.java)
        waitFor("the profile") { text(form, R.id.email) == "hua@example.com" }
        form.findViewById<TextView>(R.id.email).text = "hua@"
        // The ID number typed here is the one the test title calls already in use.
        form.findViewById<TextView>(R.id.idCard).text = "A123456789"
        click(form, R.id.btn_send)
        // The e-mail is checked locally first: the email_error dialog appears before any
        // confirmation.
        waitDialog(form.getString(R.string.email_error))
        form.findViewById<TextView>(R.id.email).text = "hua@example.com"
        click(form, R.id.btn_send)
        form.dialog!!.findViewById<View>(R.id.btn_confirm).performClick()
        waitDialog("ID number invalid or already used")
        assertEquals(null, server.account("0922333444")!!.identity)
    }

    @Test
    fun `J23 the banner carousel opens a banner's link`() {
        val home = home()
        click(home, R.id.foot_art_event)
        val events = next(home, ArtEventActivity::class.java)
        // ArtEventActivity fills the static CommonUtil.dataList with the banners. The favourites
        // home opened from it then builds its carousel from that list.
        waitFor("the banners") { CommonUtil.dataList.isNotEmpty() }
        click(events, R.id.foot_favorite)
        val fav = next(events, FavoriteActivity::class.java)
        // ViewPager2 keeps its pages in a RecyclerView that is its first child. Clicking that
        // RecyclerView's first child opens the banner link as the started intent's data.
        val pager = fav.findViewById<android.view.ViewGroup>(R.id.image_banner).getChildAt(0) as androidx.viewpager2.widget.ViewPager2
        val list = pager.getChildAt(0) as RecyclerView
        waitFor("a banner page") { list.childCount > 0 }
        list.getChildAt(0).performClick()
        assertEquals("https://art.example/", shadowOf(fav).nextStartedActivity.data.toString())
    }

    @Test
    fun `J26 news and messages, the detail and the unread badge`() {
        // Gives the seed news with id 4 a link, so both message kinds can be followed.
        reseed { getAsJsonArray("news").map { it.asJsonObject }.first { it["id"].asInt == 4 }.addProperty("link", "https://coupon.example/") }
        val home = home()
        click(home, R.id.header_message)
        val msgs = next(home, ConsumerMessageActivity::class.java)
        assertEquals(2, rows(msgs, R.id.recycler_message).adapter!!.itemCount)
        // getPref reads the unread count that the message screen stores. Opening the first message
        // lowers it from 2 to 1.
        assertEquals("2", msgs.getPref("messageCount", ""))
        clickRow(msgs, R.id.recycler_message)
        assertEquals(View.VISIBLE, msgs.findViewById<View>(R.id.message_detail_area).visibility)
        assertEquals("城市爵士音樂節開跑", text(msgs, R.id.detail_title))
        assertEquals("1", msgs.getPref("messageCount", ""))
        val link = msgs.findViewById<TextView>(R.id.detail_link).text as Spanned
        // The detail link is a ClickableSpan, and calling it starts a view intent for the
        // message's link.
        link.getSpans(0, link.length, ClickableSpan::class.java)[0].onClick(msgs.findViewById(R.id.detail_link))
        assertEquals("https://jazz.example/", shadowOf(msgs).nextStartedActivity.data.toString())
        // The home opened from the message screen shows the lowered unread count, while the
        // message screen stays open for the steps below.
        click(msgs, R.id.foot_favorite)
        assertEquals("1", text(next(msgs, FavoriteActivity::class.java), R.id.message_amount))
        click(msgs, R.id.detail_close)
        // After the detail is closed, the second row opens its own detail. Its span carries the
        // link set by reseed.
        clickRow(msgs, R.id.recycler_message, 1)
        val other = msgs.findViewById<TextView>(R.id.detail_link).text as Spanned
        other.getSpans(0, other.length, ClickableSpan::class.java)[0].onClick(msgs.findViewById(R.id.detail_link))
        assertEquals("https://coupon.example/", shadowOf(msgs).nextStartedActivity.data.toString())
    }

    @Test
    fun `J26 a message's event link opens its own page in a scrolled list`() {
        reseed { getAsJsonArray("news").apply { (5..40).forEach { i ->
            add(JsonParser.parseString("""{"id":$i,"type":"EVENT","subject":"講座 $i","content":"","link":"https://talk.example/$i","newsDate":"2026/11/01","to":"C"}""")) } } }
        val home = home()
        click(home, R.id.header_message)
        val list = rows(next(home, ConsumerMessageActivity::class.java), R.id.recycler_message)
        // Each poll scrolls 60 px and lays the list out again, until the row for message 40 is on
        // screen.
        waitFor("the last message") { list.scrollBy(0, 60); visibleTexts(list).contains("講座 40") } // rows scrolled off are reused below
        // Recycled rows are bound again as they come back below, so the test looks up the child
        // that now shows message 40 rather than using a position.
        val last = (0 until list.childCount).map { list.getChildAt(it) }.first { "講座 40" in visibleTexts(it) }
        val event = last.findViewById<TextView>(R.id.message_event)
        (event.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java)[0] }.onClick(event)
        // The list's context is the message activity, which records the intent the span started.
        assertEquals("https://talk.example/40", shadowOf(list.context as Activity).nextStartedActivity.data.toString())
    }

    @Test
    fun `J26 J22 with NEWS as the start page the messages are home and ask for consent`() {
        reseed {
            // Makes NEWS the start page after login and turns the consent popup on.
            config("OPENTIX_LOGIN", "OPENTIX_LOGIN_DEFAULT_PAGE", "NEWS")
            config("OPENTIX_FORM", "OPENTIX_FORM_POPUP", "Y")
        }
        server.account("0912345678")!!.feedback = "N"
        // The splash screen is followed first, as the real start would be, before logging in.
        follow(launch(SplashActivity::class.java))
        val msgs = login("0912345678", "Test1234") as ConsumerMessageActivity
        // As the start page, the message screen hides its back button and shows the consent popup
        // like the home does.
        assertEquals(View.GONE, msgs.findViewById<View>(R.id.header_back).visibility)
        waitFor("the consent popup") { msgs.findViewById<View>(R.id.personal_info_area).visibility == View.VISIBLE }
    }
}

/**
 * Consumer jobs from the QR scanner: store codes, paying a store, and the payment code.
 */
class ConsumerPaymentJobsTest : ConsumerTest() {
    @Test
    fun `J27 J28 scanning a store's TWQR code shows its discounts and check-in events`() {
        // A TWQR- text opens the store screen with the isTWQR extra set. The pay button is shown,
        // and the events list holds D001 and X001.
        val store = next(scan("TWQR-53012345"), ArtStoreDiscountActivity::class.java)
        assertTrue(store.intent.getBooleanExtra("isTWQR", false))
        rows(store, R.id.recycler_art_event)
        assertEquals("光點書店", text(store, R.id.store_name))
        assertEquals(View.VISIBLE, store.findViewById<View>(R.id.btn_use_eFun).visibility)
        assertEquals(listOf("D001", "X001"), store.artEvents.map { it.id })
        click(store, R.id.event_checkIn)
        // The check-in button narrows the events list to X001 alone.
        waitFor("the check-in events") { store.artEvents.map { it.id } == listOf("X001") }
        clickRow(store, R.id.recycler_art_event)
        val detail = next(store, ArtExpoDetailActivity::class.java)
        // The event's detail receives useCouponData as a JSON string, and its buttonid tells the
        // detail which action to offer.
        assertEquals("CHECK_IN", JsonParser.parseString(detail.intent.getStringExtra("useCouponData")).asJsonObject["buttonid"].asString)
    }

    @Test
    fun `J27 a code that is no store's is refused and scanning goes on to a store's JSON code`() {
        // A text that is not a store code leaves the scanner open behind the qrCode_error dialog.
        // After OK, the same scanner reads a store's JSON code.
        val qr = scan("hello")
        waitDialog(qr.getString(R.string.qrCode_error))
        pressOk()
        val store = next(scan("""{"storeId":101,"storeName":"光點書店"}""", qr), ArtStoreDiscountActivity::class.java)
        rows(store, R.id.recycler_art_event)
        assertEquals("光點書店", text(store, R.id.store_name))
    }

    @Test
    fun `J28 an unknown TWQR code is answered with a dialog that closes the screen`() {
        // The store screen opens for any TWQR- code and only then learns that the store is
        // unknown. OK on that dialog finishes the screen.
        val store = next(scan("TWQR-99999999"), ArtStoreDiscountActivity::class.java)
        waitDialog("Store not found")
        pressOk()
        assertTrue(store.isFinishing)
    }

    @Test
    fun `J29 paying the scanned store with two e-coupons, after a busy answer to three, lowers the balance by two`() {
        val store = next(scan("TWQR-53012345"), ArtStoreDiscountActivity::class.java)
        rows(store, R.id.recycler_art_event)
        click(store, R.id.btn_use_eFun)
        val pay = next(store, UseCouponActivity::class.java)
        // The pay screen starts with one coupon chosen out of a balance of 300.
        waitFor("the coupons") { text(pay, R.id.coupon_amount) == "1" }
        assertEquals("300", text(pay, R.id.coupon_unused))
        click(pay, R.id.coupon_amount_add)
        click(pay, R.id.coupon_amount_add)
        // With postiveScan answered busy, sending three coupons fails with response_error, and the
        // balance is left unchanged.
        server.busy += "postiveScan"
        click(pay, R.id.btn_send)
        waitDialog(pay.getString(R.string.response_error))
        pressOk()
        server.busy.clear()
        // One tap back to two coupons gives 200, at 100 per coupon.
        click(pay, R.id.coupon_amount_reduce)
        assertEquals("200", text(pay, R.id.amount_total))
        Thread.sleep(1100) // the screen takes one tap a second
        click(pay, R.id.btn_send)
        // coupon_finish_coupon only exists once the result layout is shown, so the wait checks
        // that the view is present.
        waitFor("the result") { pay.findViewById<View>(R.id.coupon_finish_coupon) != null }
        assertEquals("200", text(pay, R.id.coupon_finish_coupon))
        assertEquals("光點書店", text(pay, R.id.money_text_store_name))
        click(pay, R.id.btn_record)
        // The record button opens the home, whose balance drops from 300 to 100.
        val home = next(pay, FavoriteActivity::class.java)
        waitFor("the lower balance") { text(home, R.id.text_unused_money) == "100" }
    }

    @Test
    fun `J29 with no coupons left the store can't be paid`() {
        // With status "4" the second consumer has no coupons, so the pay screen shows 0 unused,
        // and sending is answered with a dialog.
        completeSecondConsumer("4")
        val store = next(scan("TWQR-53012345", scanner(login("0922333444", "Pass5678"))), ArtStoreDiscountActivity::class.java)
        rows(store, R.id.recycler_art_event)
        click(store, R.id.btn_use_eFun)
        val pay = next(store, UseCouponActivity::class.java)
        waitFor("the coupons") { text(pay, R.id.coupon_unused) == "0" }
        click(pay, R.id.btn_send)
        waitDialog("No coupons selected")
    }

    @Test
    fun `J29 coupons held by a payment code can't pay the store`() {
        val store = next(scan("TWQR-53012345"), ArtStoreDiscountActivity::class.java)
        rows(store, R.id.recycler_art_event)
        click(store, R.id.btn_use_eFun)
        val pay = next(store, UseCouponActivity::class.java)
        waitFor("the coupons") { text(pay, R.id.coupon_amount) == "1" }
        // A payment code screen opened beside the pay screen takes all three coupons.
        val code = launch(UseCouponCodeActivity::class.java)
        waitFor("the coupons") { text(code, R.id.coupon_amount) == "1" }
        click(code, R.id.coupon_amount_add)
        click(code, R.id.coupon_amount_add) // the code holds all three
        click(code, R.id.btn_send)
        next(code, CouponCodeActivity::class.java)
        // The pay screen still shows its one chosen coupon, but the server refuses it because the
        // code holds it.
        click(pay, R.id.btn_send)
        waitDialog("Coupons are held by a payment code")
        // Resuming the pay screen reloads the coupons. None are free to choose now, and sending is
        // disabled.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(pay); callActivityOnResume(pay) } // back on the pay screen
        waitFor("no coupon left to choose") { text(pay, R.id.coupon_amount) == "0" }
        assertFalse(pay.findViewById<View>(R.id.btn_send).isEnabled)
    }

    @Test
    fun `J30 the payment code is made from the chosen coupons and renewed on request and when it runs out`() {
        // The payment code starts from the QR footer's coupon-select screen, with two coupons
        // chosen.
        val select = home().let { click(it, R.id.foot_QRCode); next(it, CouponSelectActivity::class.java) }
        click(select, R.id.show_QRCode)
        val use = next(select, UseCouponCodeActivity::class.java)
        waitFor("the coupons") { text(use, R.id.coupon_amount) == "1" }
        click(use, R.id.coupon_amount_add)
        click(use, R.id.btn_send)
        val code = next(use, CouponCodeActivity::class.java)
        val first = text(code, R.id.barcode_code)
        // The code is twelve digits. Its QR holds -1 as both consumer and store IDs and status
        // "0", unlike the refund QR of a consumption.
        assertTrue(first.matches(Regex("[0-9]{12}")))
        val qr = JsonParser.parseString(decodeQr((code.findViewById<ImageView>(R.id.qrCode).drawable as BitmapDrawable).bitmap)).asJsonObject
        assertEquals(listOf("-1", "-1", first, "0"), listOf("consumerId", "storeId", "couponId", "status").map { qr[it].asString })
        // The send button on the code screen asks for a new code.
        click(code, R.id.btn_send)
        waitFor("a new code") { text(code, R.id.barcode_code) != first }
        val second = text(code, R.id.barcode_code)
        // Five minutes of main-looper time run the screen's timers, after which the code is
        // replaced again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(300))
        waitFor("the code renewed when its time ran out") { text(code, R.id.barcode_code) != second }
    }

    @Test
    fun `J19 J30 without coupons there is no history and nothing to send, after the cutoff date no payment code`() {
        completeSecondConsumer("4")
        login("0922333444", "Pass5678") // its overview answers 2200, nothing to show
        // Every counter is 0, so the send button is disabled.
        val use = launch(UseCouponCodeActivity::class.java)
        waitFor("the empty coupons") { text(use, R.id.coupon_amount) == "0" }
        assertFalse(use.findViewById<View>(R.id.btn_send).isEnabled)

        // With the cutoff in the past, the coupon-select screen disables the payment code button.
        AppConfig.cutoffDate = "2022-04-30"
        val select = launch(CouponSelectActivity::class.java)
        assertFalse(select.findViewById<View>(R.id.show_QRCode).isEnabled)
    }
}
