/*
 * Drives the app in Robolectric through account jobs as a user would: start-up routing,
 * maintenance, log-in and log-out, help, push notifications, forced update, sign-up, forgotten
 * password, the mandatory profile, ID binding and account info. Each test launches activities,
 * waits for backend replies with waitFor and follows the activities they start with follow,
 * against the BackendServer that AppTest starts before each test. Some tests point the prec.server
 * property at small HttpServer instances that fail in a chosen way, or restart BackendServer with
 * an edited seed. The file-level helpers at the end act on views by id and on the dialog
 * ShadowDialog reports as the latest. AppConfig statics are put back after each test because they
 * survive into the next one.
 */
package com.dalverix.prec.jobs

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.config.AppConfig
import app.config.model.MessageCategory
import androidx.security.crypto.MasterKey
import backend.BackendServer
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.dalverix.prec.AppTest
import com.dalverix.prec.R
import com.dalverix.prec.services.FCMessageService
import com.dalverix.prec.ui.BaseActivity
import com.dalverix.prec.ui.SplashActivity
import com.dalverix.prec.ui.activity.ForgetPasswordActivity
import com.dalverix.prec.ui.activity.MainActivity
import com.dalverix.prec.ui.activity.RegisterEmailActivity
import com.dalverix.prec.ui.activity.ServiceTextActivity
import com.dalverix.prec.ui.activity.consumer.AccountInfoActivity
import com.dalverix.prec.ui.activity.consumer.ConsumerMessageActivity
import com.dalverix.prec.ui.activity.consumer.ConsumerRegisterActivity
import com.dalverix.prec.ui.activity.consumer.FavoriteActivity
import com.dalverix.prec.ui.activity.consumer.Register5CouponActivity
import com.dalverix.prec.ui.activity.store.StoreIncomeActivity
import com.dalverix.prec.ui.activity.store.StoreRegisterActivity
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Collections
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId

/** Start-up, log-in and log-out, help (J01-J08), run as a user does against the backend replacement. */
class AccountJobsTest : AppTest() {
    @After
    fun restoreAppState() { // what the tests below set in AppConfig's statics, which outlive a test
        // Undoes J01's stale date and J07's fixed date, so the next test starts with the date J01
        // expects the server to report.
        AppConfig.currentDate = taipeiToday()
        AppConfig.selectedFilter = MessageCategory.FAVORITE
    }

    @Test
    fun `J01 a screen that resumes takes the server's date`() {
        // A stale date means the wait below can only succeed once the resumed screen stores the
        // date the server returns.
        AppConfig.currentDate = "2000-01-01"
        launch(MainActivity::class.java)
        waitFor("the server date") { AppConfig.currentDate == taipeiToday() }
    }

    @Test
    fun `J02 J08 the splash sends a new user to log in, log-in and the next start take each role home`() {
        // With no session stored, the splash routes a fresh start to the login screen.
        assertTrue(follow(launch(SplashActivity::class.java)) is MainActivity)
        // Each triple gives an account, its password and the home screen expected after log-in.
        // The store account is the only one logged in through the store tab.
        for ((account, password, home) in listOf(Triple("0912345678", "Test1234", FavoriteActivity::class.java),
                Triple("0922333444", "Pass5678", Register5CouponActivity::class.java), Triple("53012345", "Store1234", StoreIncomeActivity::class.java))) {
            assertEquals(home, login(account, password, store = account == "53012345").javaClass)
            // A second start through the splash has to reach the same home from the stored
            // session, without logging in again.
            val again = follow(launch(SplashActivity::class.java))
            assertEquals(home, again.javaClass)
            (again as BaseActivity).clearSession()
        }
        // Changing the seed's default page from ACCOUNT to NEWS makes the consumer's next start
        // land on ConsumerMessageActivity instead of FavoriteActivity.
        restartServer("\"OPENTIX_LOGIN_DEFAULT_PAGE\":\"ACCOUNT\"", "\"OPENTIX_LOGIN_DEFAULT_PAGE\":\"NEWS\"")
        login("0912345678", "Test1234")
        assertTrue(follow(launch(SplashActivity::class.java)) is ConsumerMessageActivity)
    }

    @Test
    fun `J02 a server in maintenance shows the maintenance page until it is back`() {
        // Port 0 lets the OS choose a free loopback port. Every path is answered with 503 and no
        // body, since -1 means no response body.
        val down = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        down.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        down.start()
        System.setProperty("prec.server", "http://127.0.0.1:${down.address.port}/")
        // The controller is kept, rather than only the activity, so the same splash can be paused
        // and resumed later.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val web = splash.get().findViewById<WebView>(R.id.web_view)
        waitFor("the maintenance page") { web.visibility == View.VISIBLE }
        // The maintenance WebView loads the URL AppConfig.getEfunNextSiteUrl returns.
        assertEquals(AppConfig.getEfunNextSiteUrl(), shadowOf(web).lastLoadedUrl)
        down.stop(0)
        System.setProperty("prec.server", server.baseUrl)
        // After prec.server points back at the working backend, pausing and resuming makes the
        // splash check again, and it now moves on to the login screen.
        splash.pause().resume()
        assertTrue(follow(splash.get()) is MainActivity)
    }

    @Test
    fun `J02 a health check that answers success with an empty body shows the maintenance page`() {
        val blank = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A 200 status with no body must still count as maintenance, not as a healthy server.
        blank.createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
        blank.start()
        System.setProperty("prec.server", "http://127.0.0.1:${blank.address.port}/")
        val web = launch(SplashActivity::class.java).findViewById<WebView>(R.id.web_view)
        waitFor("the maintenance page") { web.visibility == View.VISIBLE }
        blank.stop(0)
    }

    @Test
    fun `J02 the login page's setting asked again after a network failure is asked for its own group`() {
        // A synchronized list is used because HttpServer handler threads add to it while the test
        // thread reads it.
        val groups = Collections.synchronizedList(mutableListOf<String>())
        val flaky = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        flaky.createContext("/") { ex ->
            val group = JsonParser.parseString(ex.requestBody.readBytes().decodeToString().ifEmpty { "{}" }).asJsonObject["groupId"]?.asString
            ex.responseHeaders["Connection"] = listOf("close") // each request on a new connection
            // Closing the exchange without sending headers drops the connection. Only the first
            // request that carries a groupId is treated this way.
            if (group != null && groups.apply { add(group) }.size == 1) ex.close() // the first configuration request is cut off
            else "{\"code\":\"0000\",\"result\":{\"params\":{}}}".toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.write(it); ex.close() }
        }
        flaky.start()
        System.setProperty("prec.server", "http://127.0.0.1:${flaky.address.port}/")
        val splash = launch(SplashActivity::class.java)
        // peekNextStartedActivity looks at the started intent without taking it off Robolectric's
        // queue.
        waitFor("the login screen started") { shadowOf(splash).peekNextStartedActivity() != null }
        flaky.stop(0)
        // Exactly two configuration requests are expected, and the retry names the same group as
        // the request that was cut off.
        assertEquals(listOf("OPENTIX_LOGIN", "OPENTIX_LOGIN"), groups.toList())
    }

    @Test
    fun `J02 a start after the device's keystore lost the app's key asks to log in again`() {
        login("0912345678", "Test1234")
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
        assertTrue(follow(launch(SplashActivity::class.java)) is MainActivity)
    }

    @Test
    fun `J03 a push message posts a notification that opens the app`() {
        // setupService creates the service and runs its lifecycle, so onMessageReceived is called
        // as the messaging library would call it.
        val service = Robolectric.setupService(FCMessageService::class.java)
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            // The gcm.n keys give the message a notification title and body, which the service
            // turns into a posted notification.
            putString("gcm.n.e", "1"); putString("gcm.n.title", "城市爵士音樂節"); putString("gcm.n.body", "12月每個週末，華山見！")
        }))
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // single fails the test if no notification was posted or if more than one was.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("城市爵士音樂節", notification.extras.getString(Notification.EXTRA_TITLE))
        // Tapping the notification opens SplashActivity, so the app goes through its normal start
        // routing.
        assertEquals(SplashActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun `J04 a newer version forces the update from the login screen`() {
        // Raising minVersion to 9.0.0 puts the installed app below the minimum the server demands.
        restartServer("\"minVersion\":\"2.0.0\"", "\"minVersion\":\"9.0.0\"")
        val main = launch(MainActivity::class.java)
        waitForText(main.getString(R.string.force_update, main.getString(R.string.app_name)))
        tapOk()
        // The OK button opens the store page for this package and finishes the login screen, so
        // the app cannot be used past the dialog.
        assertEquals("market://details?id=${main.packageName}", shadowOf(main).nextStartedActivity.data.toString())
        assertTrue(main.isFinishing)
    }

    @Test
    fun `J05 help - the login screen and the menu open customer service and the phone`() {
        val main = loginScreen()
        main.tap(R.id.service_talk)
        // tap already asserts that the click was handled. Here the started intent must dial the
        // configured number.
        assertEquals("tel:0200000000", shadowOf(main).nextStartedActivity.data.toString())
        main.tap(R.id.service_text)
        val service = follow(main)
        assertEquals("https://support.example/Webhook/login?eservice=recs", shadowOf(service.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // The customer-service WebView refuses to load mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, service.findViewById<WebView>(R.id.webView).settings.mixedContentMode)
        val home = login("0912345678", "Test1234")
        home.tap(R.id.header_menu)
        // The logged-in path reaches customer service through the header menu's dialog instead of
        // the login screen.
        tapInDialog(R.id.btn_customer_service)
        val page = follow(home)
        assertEquals("https://portal.example/promote_s/customerservice", shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun `J06 log-out from the menu ends the session, remembered account and password stay for both roles`() {
        for ((account, password, store) in listOf(Triple("0912345678", "Test1234", false), Triple("53012345", "Store1234", true))) {
            // Each round starts from a new login screen. The store round first switches to the
            // store tab, which uses its own account field.
            val main = loginScreen()
            if (store) main.tap(R.id.login_check_store)
            main.type(if (store) R.id.store_login_account else R.id.consumer_login_account, account)
            main.type(R.id.login_password, password)
            // Remember-me is ticked before sending, so the credentials are expected to survive
            // log-out.
            main.tap(R.id.btn_remember_me)
            main.tap(R.id.btn_send)
            val home = follow(main)
            home.tap(R.id.header_menu)
            tapInDialog(R.id.btn_logout)
            // The first dialog is the menu. btnRight confirms the log-out question shown next.
            tapInDialog(R.id.btnRight)
            val again = follow(home)
            assertTrue(again is MainActivity)
            assertFalse((again as BaseActivity).isLoggedIn())
            // The remembered values are filled in during the screen's setup, so the test waits for
            // it to be ready before reading the fields.
            waitFor("the login screen") { again.findViewById<View>(R.id.btn_send).hasOnClickListeners() }
            assertEquals(account, again.text(if (store) R.id.store_login_account else R.id.consumer_login_account))
            assertEquals(password, again.text(R.id.login_password))
            // Clearing the session keeps the next round from starting logged in.
            again.clearSession()
        }
    }

    @Test
    fun `J07 a store's menu offers SSO into its back office only before the announce date`() {
        val home = login("53012345", "Store1234", store = true)
        home.tap(R.id.header_menu)
        // With the date set to today, the SSO entry is hidden from the menu.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_sso).visibility)
        AppConfig.currentDate = "2022-04-29" // as the server's date before AppConfig.cutoffDate
        // The menu is opened again so its dialog is built with the changed date.
        home.tap(R.id.header_menu)
        tapInDialog(R.id.btn_sso)
        val page = follow(home)
        // Only the prefix is compared, because the rest of the URL is produced by the server's SSO
        // reply.
        assertTrue(shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl.startsWith("https://portal.example/promote_s/s/st07/"))
    }

    @Test
    fun `J08 log-in checks the fields and shows the server's refusals`() {
        val main = loginScreen()
        // Sending with empty fields is refused on the device, before any request is made.
        main.tap(R.id.btn_send)
        waitForText(main.getString(R.string.login_account_empty))
        // The store account typed into the consumer field gets its own refusal, not the
        // wrong-password message.
        for ((account, password, refusal) in listOf(Triple("0912345678", "Wrong999", "Wrong account or password"),
                Triple("53012345", "Store1234", "Wrong account type"))) {
            main.type(R.id.consumer_login_account, account)
            main.type(R.id.login_password, password)
            main.tap(R.id.btn_send)
            waitForText(refusal)
        }
        // The password field keeps the last value typed, so only the account changes here.
        main.type(R.id.consumer_login_account, "0911111111")
        main.tap(R.id.btn_send)
        waitForText("Account not found, please sign up")
        tapOk()
        // After an unknown account is confirmed, the send button shows the string stored under
        // that resource id and the account field is cleared.
        assertEquals(main.getString(2131689899), main.text(R.id.btn_send))
        assertEquals("", main.text(R.id.consumer_login_account))
    }

    private fun restartServer(from: String, to: String) {
        // A new BackendServer is needed because the seed is read when the server is built.
        server.stop()
        // The assertion makes sure the replacement found its target, so a change in the seed's
        // wording makes the test fail instead of running against the default.
        server = BackendServer(BackendServer.defaultSeed().replace(from, to).also { assertTrue(it.contains(to)) })
        server.start()
        // The restarted server may be on a different port, so the app is pointed at its new URL.
        System.setProperty("prec.server", server.baseUrl)
    }
}

/** Sign-up, forgotten password, mandatory profile, ID binding and account info (J09-J18). */
class SignUpJobsTest : AppTest() {
    /**
     * This number has no account in the seed, unlike 0912345678, which J09 uses as the registered
     * phone.
     */
    private val phone = "0933555777"

    /** J09, J12, J13: register tab, the account check, the SMS code typed in; returns the personal data screen. */
    private fun signUpToPersonalData(): Activity {
        val sms = follow(startSignUp(phone, "Secret99", "Secret99"))
        // BackendServer stores the code it sends for each phone number in smsCodes.
        waitFor("the SMS code") { server.smsCodes[phone] != null }
        sms.otp(server.smsCodes[phone]!!)
        return follow(sms)
    }

    /**
     * The caller follows the returned login screen to reach the step that the send button starts.
     */
    private fun startSignUp(account: String, password: String, again: String, terms: Boolean = true): Activity {
        val main = loginScreen()
        main.tap(R.id.register)
        main.tap(R.id.register_check_consumer)
        main.type(R.id.register_account, account)
        main.type(R.id.register_password, password)
        main.type(R.id.register_password_again, again)
        if (terms) main.tap(R.id.btn_terms_of_Use)
        main.tap(R.id.btn_send)
        return main
    }

    @Test
    fun `J09 J12 J13 sign-up checks the phone, sends an SMS code and takes it`() {
        val personal = signUpToPersonalData()
        assertTrue(personal is ConsumerRegisterActivity)
        assertEquals(phone, personal.text(R.id.phone))
    }

    @Test
    fun `J09 sign-up refuses a bad phone, a weak or unmatched password, unagreed terms and a registered phone`() {
        // Each case breaks one field: a six-digit phone, a lowercase-only password or a
        // confirmation that does not match. Each expects its own message id.
        for ((fields, message) in listOf(listOf("091234", "Secret99", "Secret99") to R.string.phone_error,
                listOf(phone, "secret", "secret") to R.string.password_error, listOf(phone, "Secret99", "Secret98") to R.string.password_unMatch)) {
            val main = startSignUp(fields[0], fields[1], fields[2])
            waitForText(main.getString(message))
        }
        // Leaving the terms unticked is refused with disagree_rule, even when every field is
        // valid.
        waitForText(startSignUp(phone, "Secret99", "Secret99", terms = false).getString(R.string.disagree_rule))
        startSignUp("0912345678", "Secret99", "Secret99")
        waitForText("This account is already registered")
    }

    @Test
    fun `J12 J13 a wrong SMS code is refused and a new one can be sent after the countdown`() {
        val sms = follow(startSignUp(phone, "Secret99", "Secret99"))
        val resend = sms.findViewById<TextView>(R.id.btn_not_receive)
        // The wait ends only when the code has arrived and the resend button has been disabled by
        // the countdown.
        waitFor("the SMS code and the countdown") { server.smsCodes[phone] != null && !resend.isEnabled }
        // 301 seconds of virtual time pass, and the button is expected to be enabled again
        // afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301))
        assertTrue(resend.isEnabled)
        // The old code is removed so the next wait can only be satisfied by a newly sent one.
        server.smsCodes.remove(phone)
        resend.performClick()
        waitFor("a new SMS code") { server.smsCodes[phone] != null }
        waitFor("the countdown") { !resend.isEnabled }
        // This picks a code that cannot match the real one: 000000, or 111111 when the server
        // happened to send 000000.
        sms.otp(if (server.smsCodes[phone] == "000000") "111111" else "000000")
        waitForText("Wrong or expired verification code")
        // A refused code enables resend again, without waiting for the countdown.
        assertTrue(resend.isEnabled)
        sms.otp(server.smsCodes[phone]!!)
        assertTrue(follow(sms) is ConsumerRegisterActivity)
    }

    @Test
    fun `J14 J15 the personal data creates the account and the e-mail step logs it in`() {
        val personal = signUpToPersonalData()
        personal.fillPersonalData("hua.lin@example.com", "B123456780", "林小華")
        personal.tap(R.id.btn_register)
        // The confirm dialog is what sends the account to the server.
        tapInDialog(R.id.btn_confirm)
        val mail = follow(personal)
        assertTrue(mail is RegisterEmailActivity)
        assertEquals("hua.lin@example.com", mail.text(R.id.text_email))
        // single also checks that exactly one mail was sent.
        assertEquals("hua.lin@example.com", server.mails.single().to)
        mail.tap(R.id.btn_confirm)
        assertTrue(follow(mail) is FavoriteActivity)
        val account = server.account(phone)!!
        // The birthday comes from pickBirthdayAndPlace: updateDate(1995, 4, 20) with its
        // zero-based month gives 1995/05/20. City and district are the first item in each picker
        // list.
        assertEquals(listOf("Secret99", "林小華", "B123456780", "1995/05/20", "台北市", "中正區"),
            listOf(account.password, account.name, account.identity, account.birthday, account.city, account.area))
    }

    @Test
    fun `J14 the personal data form checks e-mail, ID and name, and shows an ID taken by another account`() {
        val personal = signUpToPersonalData()
        // Each case breaks one field: an e-mail without a domain, an ID whose last digit is off by
        // one, or an empty name.
        for ((fields, message) in listOf(listOf("hua.lin@", "B123456780", "林小華") to R.string.email_error,
                listOf("hua.lin@example.com", "B123456781", "林小華") to R.string.idCard_error,
                listOf("hua.lin@example.com", "B123456780", "") to R.string.name_empty)) {
            personal.fillPersonalData(fields[0], fields[1], fields[2])
            personal.tap(R.id.btn_register)
            waitForText(personal.getString(message))
            tapOk()
        }
        // A123456789 is a valid ID, so the refusal that follows comes from the server, which has
        // it on another account.
        personal.fillPersonalData("hua.lin@example.com", "A123456789", "林小華")
        personal.tap(R.id.btn_register)
        tapInDialog(R.id.btn_confirm)
        waitForText("ID number invalid or already used")
    }

    @Test
    fun `J10 the store sign-up opens its web form and closes back to the login screen`() {
        val main = loginScreen()
        main.tap(R.id.register)
        main.tap(R.id.register_check_store)
        // The store tab signs up with an eight-digit number, and no other field is filled in.
        main.type(R.id.idCard_store, "53099999")
        main.tap(R.id.btn_terms_of_Use)
        main.tap(R.id.btn_send)
        val form = follow(main)
        assertTrue(form is StoreRegisterActivity)
        // The number typed in is passed as the id query parameter of the web form.
        assertEquals("https://artsfunnext.moc.gov.tw/register?id=53099999", shadowOf(form.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        form.tap(R.id.close)
        assertTrue(follow(form) is MainActivity)
    }

    @Test
    fun `J10 a file picker closed without a file answers the web form's file chooser`() {
        // The form is launched directly, with the storeNumber extra the login screen would pass.
        val form = launch(StoreRegisterActivity::class.java, Intent(RuntimeEnvironment.getApplication(), StoreRegisterActivity::class.java).putExtra("storeNumber", "53099999"))
        val web = form.findViewById<WebView>(R.id.webView)
        val answers = mutableListOf<List<Uri>?>()
        // answers records what the web page's callback receives, with a null answer kept as null.
        shadowOf(web).webChromeClient!!.onShowFileChooser(web, ValueCallback { answers += it?.toList() }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN; override fun getAcceptTypes() = arrayOf("*/*"); override fun isCaptureEnabled() = false
            override fun getTitle() = null; override fun getFilenameHint() = null; override fun createIntent() = Intent() })
        // The picker is closed with RESULT_CANCELED and no data, as when the user backs out of it.
        shadowOf(form).receiveResult(shadowOf(form).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // The callback must be called exactly once, and with null, which lets the page's file
        // chooser be opened again.
        assertEquals(listOf<List<Uri>?>(null), answers)
    }

    @Test
    fun `J11 the forgotten password needs the account and e-mail, then posts them to the reset page`() {
        val main = loginScreen()
        main.tap(R.id.password_forget)
        val forget = follow(main)
        assertTrue(forget is ForgetPasswordActivity)
        forget.type(R.id.password_forget_account, "a123456789")
        forget.tap(R.id.btn_send)
        // The account alone is not enough, and the e-mail is required next.
        waitForText(forget.getString(R.string.email_empty))
        forget.type(R.id.forget_email, "ming@example.com")
        forget.tap(R.id.btn_send)
        val page = follow(forget)
        assertTrue(page is ServiceTextActivity)
        // The account is passed on uppercased: a123456789 is typed, and A123456789 is expected in
        // the extra.
        assertEquals(listOf(AppConfig.getResetPasswordUrl(), "A123456789", "ming@example.com"),
            listOf("infoUrl", "efunAccount", "efunEmail").map { page.intent.getStringExtra(it) })
    }

    /** Logs the incomplete consumer in and opens the profile form of Register5CouponActivity. */
    private fun openMandatoryProfile(): Activity {
        val form = login("0922333444", "Pass5678")
        assertTrue(form is Register5CouponActivity)
        form.tap(R.id.btn_register)
        // The account is masked to its first four and last three digits with three asterisks
        // between them.
        waitFor("the profile") { form.text(R.id.account) == "0922***444" }
        return form
    }

    private fun Activity.bindId(id: String, nhi: String) {
        tap(R.id.btn_idCard_edit)
        // The ID dialog is the latest dialog once the edit button has been tapped.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.editText_idCard).setText(id)
        dialog.findViewById<EditText>(R.id.editText_health).setText(nhi)
        tapInDialog(R.id.btn_confirm)
    }

    @Test
    fun `J16 J17 the mandatory profile is completed after binding the ID`() {
        val form = openMandatoryProfile()
        form.bindId("B123456780", "000012345678")
        // After a successful binding the edit button is disabled, so the ID cannot be changed
        // again from this form.
        waitFor("the bound ID") { !form.findViewById<Button>(R.id.btn_idCard_edit).isEnabled }
        // The ID uses the same mask as the account: four characters, three asterisks, then the
        // last three.
        assertEquals("B123***780", form.text(R.id.idCard))
        form.type(R.id.name, "陳大文")
        form.pickBirthdayAndPlace()
        form.tap(R.id.btn_terms_of_Use)
        form.tap(R.id.btn_send)
        tapInDialog(R.id.btn_confirm)
        waitForText("Profile updated")
        tapOk()
        assertTrue(follow(form) is FavoriteActivity)
        assertTrue(server.account("0922333444")!!.complete)
        // The forceFillAllData preference becomes "0" once the profile is complete.
        assertEquals("0", (form as BaseActivity).getPref("forceFillAllData", ""))
    }

    @Test
    fun `J16 J17 the ID binding refuses a bad ID, a short NHI number and an ID bound elsewhere, the form a missing name`() {
        val form = openMandatoryProfile()
        // A wrong check digit and a seven-digit NHI number both get the same binding error, while
        // twelve digits are accepted in J16.
        for ((id, nhi) in listOf("B123456781" to "000012345678", "B123456780" to "0000123")) {
            form.bindId(id, nhi)
            waitForText(form.getString(R.string.idCard_binding_error))
            tapOk()
        }
        // A valid ID that is already on another account is refused with the server's own message.
        form.bindId("A123456789", "000012345678")
        waitForText("ID already bound")
        tapOk()
        form.tap(R.id.btn_terms_of_Use)
        form.tap(R.id.btn_send)
        waitForText(form.getString(R.string.name_empty))
        // btnConfirm dismisses the missing-name dialog, which is a different dialog from tapOk's
        // MaterialDialog.
        tapInDialog(R.id.btnConfirm)
        form.tap(R.id.close)
        // Leaving the unfinished form through btnLeft goes back to the login screen.
        tapInDialog(R.id.btnLeft)
        assertTrue(follow(form) is MainActivity)
    }

    @Test
    fun `J18 account info shows the masked profile and changes the password`() {
        val home = login("0912345678", "Test1234")
        home.tap(R.id.header_menu)
        tapInDialog(R.id.btn_account)
        val info = follow(home) as AccountInfoActivity
        // The name is shown masked after its first character, and the birthday with its day
        // masked.
        waitFor("the profile") { info.text(R.id.name) == "王**" }
        assertEquals("1990/01/**", info.text(R.id.birthday))
        info.type(R.id.password, "NewPass99")
        // The confirmation differs from the new password only in its last digit.
        info.type(R.id.password_again, "NewPass98")
        info.tap(R.id.btn_send)
        waitForText(info.getString(R.string.password_unMatch))
        // btnConfirm dismisses the mismatch message, and the form keeps what was typed.
        tapInDialog(R.id.btnConfirm)
        info.type(R.id.password_again, "NewPass99")
        info.tap(R.id.btn_send)
        tapInDialog(R.id.btn_confirm)
        // The new password has to reach the account on the server, not just leave the form.
        waitFor("the new password") { server.account("0912345678")!!.password == "NewPass99" }
        waitFor("the cleared form") { info.text(R.id.password).isEmpty() }
    }

    @Test
    fun `J18 a birthday stored without slashes is shown as it is and the date picker still opens`() {
        // The seed's birthday is changed to a dashed form before log-in, so the profile reply
        // carries it.
        server.account("0912345678")!!.birthday = "1990-01-15"
        login("0912345678", "Test1234")
        val info = launch(AccountInfoActivity::class.java)
        // A birthday without slashes is shown unmasked and unchanged.
        waitFor("the profile") { info.text(R.id.birthday) == "1990-01-15" }
        info.tap(R.id.image_birthday)
        assertTrue(ShadowDialog.getLatestDialog() is DatePickerDialog)
    }

    private fun Activity.otp(code: String) {
        // single requires the OTP view to hold exactly one EditText, which receives the whole
        // code.
        val box = findViewById<View>(R.id.otp_code) as android.view.ViewGroup
        (0 until box.childCount).map { box.getChildAt(it) }.filterIsInstance<EditText>().single().setText(code)
    }

    private fun Activity.fillPersonalData(email: String, id: String, name: String) {
        type(R.id.email, email)
        type(R.id.idCard, id)
        type(R.id.name, name)
        // Birthday and place are picked only while the birthday is empty, so repeated calls in J14
        // do not open the pickers again.
        if (text(R.id.birthday).isEmpty()) pickBirthdayAndPlace()
    }

    private fun Activity.pickBirthdayAndPlace() {
        tap(R.id.image_birthday)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // DatePicker months count from zero, so 4 is May.
            updateDate(1995, 4, 20)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        tap(R.id.image_live_city)
        // The district list is opened after the city is chosen, and its first item is taken.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        tap(R.id.image_live_dist)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // Running the looper's pending work lets the pickers' results reach the form before the
        // caller goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * The login screen is ready once its send button has a click listener, which the screen sets
 * during its setup.
 */
private fun AppTest.loginScreen(): MainActivity = launch(MainActivity::class.java).also { main ->
    waitFor("the login screen") { main.findViewById<View>(R.id.btn_send).hasOnClickListeners() }
}

/**
 * The date is formatted as yyyy-MM-dd in Asia/Taipei, the form compared with
 * AppConfig.currentDate.
 */
private fun taipeiToday(): String = LocalDate.now(ZoneId.of("Asia/Taipei")).toString()

/**
 * performClick returns true only when a click listener handled the tap, so a button without one
 * fails the test.
 */
private fun Activity.tap(id: Int) = assertTrue(findViewById<View>(id).performClick())
private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
private fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** The texts of the dialog shown last, while it shows. */
private fun shownDialogTexts(test: AppTest): List<String> =
    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { test.visibleTexts(it.window!!.decorView) } ?: listOf()

/**
 * The match is a substring of any visible text in the latest dialog, and only while that dialog is
 * showing, so text outside dialogs is never found.
 */
private fun AppTest.waitForText(text: String) = waitFor("\"$text\" on screen") { shownDialogTexts(this).any { text in it } }

/**
 * This acts on the latest dialog even if it has already been dismissed.
 */
private fun tapInDialog(id: Int) = assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(id).performClick())

/**
 * The cast fails unless the latest dialog is a MaterialDialog.
 */
private fun tapOk() {
    (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
}
