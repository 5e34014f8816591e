/*
 * Robolectric UI tests that drive the art-event consumer screens against an in-process backend,
 * whose seeded data is reached by reflection and edited directly between steps. ArtTest supplies
 * the shared helpers: logging in, launching screens with extras, polling the UI for up to 30
 * seconds, finding list rows by their visible text, and reading or clicking the most recent
 * dialog. Each test edits the seed (activities, favourites, uses), logs in, opens or follows into
 * a screen, and acts on its views. It then waits until the visible texts or the backend's records
 * change as expected. The map tests also hand the screen a GoogleMap built on dynamic proxies, so
 * map code runs without a real map module.
 */
package com.dalverix.prec.jobs

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.ClipboardManager
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.config.AppConfig
import backend.Act
import backend.BackendServer
import backend.Seed
import backend.Use
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.dalverix.prec.AppTest
import com.dalverix.prec.R
import com.dalverix.prec.ui.SplashActivity
import com.dalverix.prec.ui.activity.MainActivity
import com.dalverix.prec.ui.activity.consumer.*
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.maps.zze
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.tasks.Tasks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy
import java.util.Base64

/** A tall screen, so that lists lay out all their rows. */
@Config(qualifiers = "h1200dp")
abstract class ArtTest : AppTest() {
    /**
     * Reads the private field db of the inherited server by reflection on every access, so each
     * test sees and mutates the live Seed. Edits made here are seen by the next request the app
     * sends, which is how tests simulate changes made elsewhere.
     */
    val db get() = BackendServer::class.java.getDeclaredField("db").apply { isAccessible = true }.get(server) as Seed
    /**
     * Looked up again on every access; the !! throws if the consumer account is missing from the
     * seed. Tests add to or remove from its favorites to mimic another phone.
     */
    val me get() = server.account("0912345678")!!
    /**
     * Logs in as the same account that me returns, so server-side edits to me are what the
     * logged-in screens read. Its result is used as the home screen in several tests.
     */
    fun consumer() = login("0912345678", "Test1234")
    /**
     * Collects the uid of each recorded use for user id 1 with the given button id, in stored
     * order. Tests compare whole lists, so both order and duplicates count: two COUPON uses of
     * C001 would not equal listOf("C001").
     */
    fun uses(btn: String) = db.uses.filter { it.userId == 1 && it.buttonid == btn }.map { it.uid }
    /**
     * Builds an explicit intent for cls. A Boolean extra stays a boolean, and every other value is
     * passed through toString. For example, "isTWQR" to true arrives as a boolean, and "type" to
     * "10" arrives as the string "10".
     */
    fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, Any>): T =
        launch(cls, Intent(RuntimeEnvironment.getApplication(), cls).apply {
            extras.forEach { (k, v) -> if (v is Boolean) putExtra(k, v) else putExtra(k, v.toString()) }
        })
    /** Waits as [waitFor] does, but long enough for a machine busy with other builds. */
    fun await(what: String, condition: () -> Boolean) = waitFor(what, 30000, condition)
    /**
     * Collects the visible texts of v again on each poll, so cond always sees the current state of
     * the view rather than a snapshot.
     */
    fun waitIn(what: String, v: View, cond: (List<String>) -> Boolean) = await(what) { cond(visibleTexts(v)) }
    /**
     * Waits until the text is visible anywhere under the list, then returns the first laid-out
     * child that shows it. Only attached children are searched, which is why the class asks for a
     * tall screen.
     */
    fun RecyclerView.row(text: String): View {
        waitIn("a row '$text'", this) { text in it }
        // The test is membership in a list of whole strings, so a row matches only when one of its
        // texts equals text exactly. first throws NoSuchElementException if no attached child
        // matches.
        return (0 until childCount).map { getChildAt(it) }.first { text in visibleTexts(it) }
    }
    /**
     * isShown is true only when the view and every ancestor up to the window are visible. A view
     * inside a hidden container therefore counts as not shown.
     */
    fun shown(v: View) = v.isShown
    /**
     * Returns an empty list when there is no dialog or the latest one has been dismissed. Polling
     * on this text therefore never matches a message that has already closed.
     */
    fun dialogTexts() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { visibleTexts(it.window!!.decorView) } ?: listOf()
    /**
     * Matches by substring: each visible text is searched for the given text, unlike the exact
     * match used by row.
     */
    fun waitMessage(text: String) = await("the message '$text'") { dialogTexts().any { text in it } }
    /**
     * Acts on the latest dialog whether or not it is still showing, so it must follow the click
     * that opened the wanted dialog.
     */
    fun clickDialog(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    /**
     * Casts the latest dialog to MaterialDialog and presses its positive action. Any other dialog
     * type throws ClassCastException.
     */
    fun okMessage() = (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
    /**
     * Chooses an entry in the latest AlertDialog list by comparing each adapter item's toString
     * with item. It throws if the dialog is not an AlertDialog or if no entry matches.
     */
    fun pick(item: String) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
        // Passes a view obtained from the adapter plus the position (also used as the id), so the
        // list's item-click listener fires as it would for a tap.
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
    }
    /**
     * Takes the next intent from the activity's queue of started activities, so each call consumes
     * one. The !! fails for an intent that has no explicit component.
     */
    fun started(a: Activity): String = shadowOf(a).nextStartedActivity.component!!.className
}

/** Art events and their details (jobs J31-J35), against the backend replacement. */
class ArtJobsTest : ArtTest() {
    /**
     * Walks the three tabs of the events screen. In each tab it checks the unfiltered list, then
     * applies one picker filter and checks that one title stays while the other goes.
     */
    @Test
    fun j31BrowseAndSearchEventsByType() {
        // query1 holds the same text the test later picks in the expo-area filter, so this
        // sculpture event is the one expected to survive that filter.
        db.activities += Act(uid = "X009", type = "30", query1 = "南部展區", query2 = "雕塑", title = "南方雕塑展", startDate = "2026/12/01", endDate = "2099/12/31")
        val home = consumer()
        home.findViewById<View>(R.id.foot_art_event).performClick()
        val events = follow(home) as ArtEventActivity
        val list = events.findViewById<RecyclerView>(R.id.recycler_art_event)
        // A choice in a picker changes nothing by itself; the list is filtered only after search
        // is pressed, so all three steps are needed for each filter.
        fun filter(area: Int, item: String) {
            events.findViewById<View>(area).performClick(); pick(item); events.findViewById<View>(R.id.search).performClick()
        }
        waitIn("the limited zone", list) { it.containsAll(listOf("光影攝影展限定優惠", "南方雕塑展")) }
        filter(R.id.expo_area, "南部展區")
        waitIn("the southern zone", list) { "南方雕塑展" in it && "光影攝影展限定優惠" !in it }
        events.findViewById<View>(R.id.event_btn_discount).performClick()
        // Expects both discounts after the tab switch, so the area filter chosen on the zone tab
        // must not narrow this tab.
        waitIn("the discounts", list) { it.containsAll(listOf("購書滿額折百", "藝文咖啡買一送一")) }
        filter(R.id.city_area, "台中市")
        waitIn("the Taichung discount", list) { "藝文咖啡買一送一" in it && "購書滿額折百" !in it }
        events.findViewById<View>(R.id.event_btn_iCulture).performClick()
        waitIn("the iCulture events", list) { it.containsAll(listOf("城市爵士音樂節", "冬季小劇場")) }
        filter(R.id.eventType_area, "戲劇")
        waitIn("the drama", list) { "冬季小劇場" in it && "城市爵士音樂節" !in it }
    }

    /**
     * Checks that leaving for a detail and returning keeps the discount list at its first page,
     * rather than reloading it or adding to it.
     */
    @Test
    fun j31DiscountsOnlyKeepTheirPageOnReturn() {
        db.activeEvents = db.activeEvents - "1" // no limited zone: the screen opens on the discounts
        // Sixty discounts of type "10" ensure the list is longer than one page.
        db.activities += (1..60).map { Act(uid = "Q$it", type = "10", title = "書展折扣 $it", startDate = "2026/12/01", endDate = "2099/12/31") }
        consumer()
        val events = Robolectric.buildActivity(ArtEventActivity::class.java).setup()
        val list = events.get().findViewById<RecyclerView>(R.id.recycler_art_event)
        // 51 items after the first load. The same count is expected after resuming, which shows
        // that no further page was appended.
        await("the first page") { list.adapter?.itemCount == 51 }
        // Pausing and resuming stands in for coming back from a detail screen.
        events.pause().resume() // back from a detail
        // The real sleep gives any background reload time to finish. The idle that follows then
        // runs whatever it posted to the main looper, before the count is checked.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(51, list.adapter?.itemCount)
    }

    /**
     * Checks that scrolling loads a further page of iCulture events, and that a date before all
     * events leads to the no-data view.
     */
    @Test
    fun j31PagingOnScrollAndNoResult() {
        db.activities += (1..60).map { Act(uid = "P$it", type = "00", title = "舞蹈講座 $it", startDate = "2026/12/01", endDate = "2099/12/31") }
        consumer()
        val events = launch(ArtEventActivity::class.java)
        val list = events.findViewById<RecyclerView>(R.id.recycler_art_event)
        waitIn("the limited zone", list) { "光影攝影展限定優惠" in it }
        events.findViewById<View>(R.id.event_btn_iCulture).performClick()
        // The switch to iCulture happens only after the zone list has loaded, so the first page
        // counted here belongs to the iCulture tab.
        await("the first page") { list.adapter?.itemCount == 51 }
        // Scrolling to position 50, the last item of the first page, is what triggers the next
        // page. The count then rises from 51 to 64.
        list.smoothScrollToPosition(50)
        await("the second page") { list.adapter?.itemCount == 64 }
        // The picker's month argument is zero-based, so the month index 5 passed to updateDate
        // appears as month 06 in text_date.
        events.findViewById<View>(R.id.date_area).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2026, 5, 1) }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitIn("the date", events.findViewById(R.id.text_date)) { it == listOf("2026/06/01") } // before any event starts
        events.findViewById<View>(R.id.search).performClick()
        // event_no_data becomes visible only once a search returns no events.
        await("no events on that day") { shown(events.findViewById(R.id.event_no_data)) }
    }

    @Test
    fun j31LeavingTheEventsDropsTheirStoredFilterLists() {
        consumer()
        val screen = Robolectric.buildActivity(ArtEventActivity::class.java).setup()
        val events = screen.get()
        // For every event stored under artEventLimitedZone, builds two preference keys from its
        // type and reads each with a default of "". For example, one event of type "30" gives the
        // keys artEventExpoQuery1__1_30 and artEventExpoQuery2__1_30.
        fun lists() = events.getStoredActivityList("artEventLimitedZone").flatMap { listOf("artEventExpoQuery1__1_${it.type}", "artEventExpoQuery2__1_${it.type}") }.map { events.getPref(it, "") }
        // Waits until each filter list has been saved, meaning every key holds a non-empty value.
        await("the zone's filter lists") { lists().isNotEmpty() && "" !in lists() }
        screen.pause().stop().destroy()
        // setOf("") needs at least one key to read. So the stored zone list must outlive destroy
        // while every filter list under it is cleared.
        assertEquals(setOf(""), lists().toSet())
    }

    @Test
    fun j32EventDetail() {
        consumer()
        val events = launch(ArtEventActivity::class.java)
        // Opens the detail by tapping the limited-zone row itself, not its favourite icon.
        events.findViewById<RecyclerView>(R.id.recycler_art_event).row("光影攝影展限定優惠").performClick()
        val detail = follow(events) as ArtExpoDetailActivity
        val x001 = db.activities.first { it.uid == "X001" }
        // The period is shown as the seeded startDate and endDate joined by "~", so the expected
        // text is built from X001 itself.
        waitIn("the detail", detail.window.decorView) { it.containsAll(listOf("憑展覽打卡享限定折扣。", "${x001.startDate}~${x001.endDate}")) }
        val buttons = listOf(R.id.btn_use_coupon, R.id.btn_art_favorite_favor, R.id.btn_art_share, R.id.btn_art_web_link, R.id.btn_art_checkin, R.id.btn_art_scan, R.id.btn_art_bought)
        // filter keeps the order of buttons, so the comparison checks the exact set of visible
        // buttons. Redeem, web link and bought must all stay hidden for this event.
        assertEquals(listOf(R.id.btn_art_favorite_favor, R.id.btn_art_share, R.id.btn_art_checkin, R.id.btn_art_scan), buttons.filter { shown(detail.findViewById(it)) })
    }

    @Test
    fun j32UnknownEventClosesTheDetail() {
        consumer()
        // An id that matches no activity should bring up a message, and closing that message
        // should finish the screen.
        val detail = open(ArtExpoDetailActivity::class.java, "id" to "NONE", "type" to "10")
        waitMessage("Event not found")
        okMessage()
        assertTrue(detail.isFinishing)
    }

    /**
     * Opens the store-discount screen as if reached through a scanned code: the payload goes in
     * Base64 and isTWQR as a boolean. It can turn on the check-in mode before tapping the row with
     * the given title, and returns the detail screen that the tap starts.
     */
    private fun storeOffer(title: String, checkIn: Boolean = false): ArtExpoDetailActivity {
        val twqr = Base64.getEncoder().encodeToString("TWQR-53012345".toByteArray())
        val store = open(ArtStoreDiscountActivity::class.java, "storeInfo" to twqr, "isTWQR" to true)
        if (checkIn) store.findViewById<View>(R.id.event_checkIn).performClick()
        store.findViewById<RecyclerView>(R.id.recycler_art_event).row(title).performClick()
        return follow(store) as ArtExpoDetailActivity
    }

    @Test
    fun j33RedeemADiscountAndCheckInAtAStore() {
        consumer()
        val use = storeOffer("購書滿額折百").findViewById<Button>(R.id.btn_use_coupon)
        await("the redeem button") { shown(use) }
        use.performClick()
        // Redeeming asks for confirmation before anything is sent, so without this click no use
        // would be recorded.
        clickDialog(R.id.btn_confirm)
        waitMessage("Success")
        // Exactly one COUPON use, for D001, must exist after the redemption.
        assertEquals(listOf("D001"), uses("COUPON"))
        okMessage()
        // The redeem button stays visible after the success message but is disabled.
        await("the used state") { !use.isEnabled }
        val checkIn = storeOffer("光影攝影展限定優惠", checkIn = true).findViewById<Button>(R.id.btn_use_coupon)
        await("the check-in button") { shown(checkIn) }
        checkIn.performClick()
        waitMessage("Success")
        okMessage()
        // After a check-in, the button text becomes a countdown of two two-digit fields, such as
        // 09:59.
        await("the countdown") { checkIn.text.matches(Regex("\\d\\d:\\d\\d")) }
        // Expects two CHECK_IN uses for user 1 after the single check-in done here.
        assertEquals(2, uses("CHECK_IN").size)
    }

    @Test
    fun j33OfferUsedMeanwhile() {
        consumer()
        val use = storeOffer("購書滿額折百").findViewById<Button>(R.id.btn_use_coupon)
        await("the redeem button") { shown(use) }
        // The use is added after the detail has loaded, so the button still offers redemption
        // while the server already has D001 recorded.
        db.uses += Use(1, "D001", "COUPON", 101, "2026/12/01 10:00:00") // used meanwhile on another phone
        use.performClick()
        clickDialog(R.id.btn_confirm)
        // The server's refusal must reach the user as a message, not as a success.
        waitMessage("Offer already used")
    }

    /**
     * Toggles favourites from the detail heart and from the list icon, then checks that after a
     * simulated restart the list follows the server's current favourites.
     */
    @Test
    fun j34FavouritesOnTheDetailAndTheList() {
        db.activities += Act(uid = "X002", type = "30", category = "EC", title = "展覽商城九折", startDate = "2026/11/01", endDate = "2099/12/31")
        consumer()
        val heart = open(ArtExpoDetailActivity::class.java, "id" to "E002", "type" to "00").findViewById<Button>(R.id.btn_art_favorite_favor)
        await("the favourite button") { shown(heart) }
        heart.performClick()
        // Each toggle is checked on the server's account and not on the button, so the request
        // itself must be sent.
        await("E002 in the favourites") { "E002" in me.favorites }
        heart.performClick()
        await("E002 out of the favourites") { "E002" !in me.favorites }
        val list = launch(ArtEventActivity::class.java).findViewById<RecyclerView>(R.id.recycler_art_event)
        list.row("光影攝影展限定優惠").findViewById<View>(R.id.icon_art_event).performClick()
        await("X001 in the favourites") { "X001" in me.favorites }
        list.row("光影攝影展限定優惠").findViewById<View>(R.id.icon_art_event).performClick()
        await("X001 out of the favourites") { "X001" !in me.favorites }
        list.row("展覽商城九折").findViewById<View>(R.id.icon_art_event).performClick() // a complete member's EC offer
        await("X002 in the favourites") { "X002" in me.favorites }
        // X002 is removed on the server only, while the app still remembers adding it.
        me.favorites -= "X002"
        AppConfig.loggedIn = false // the app started anew, resuming the saved session
        follow(launch(SplashActivity::class.java))
        // The click has to add X002 again, so after the restart the list must take its favourite
        // state from the server rather than from the earlier click.
        launch(ArtEventActivity::class.java).findViewById<RecyclerView>(R.id.recycler_art_event).row("展覽商城九折").findViewById<View>(R.id.icon_art_event).performClick()
        await("X002 in the favourites after the new start") { "X002" in me.favorites }
    }

    @Test
    fun j34AddingAFavouriteThatExists() {
        consumer()
        val heart = open(ArtExpoDetailActivity::class.java, "id" to "E003", "type" to "00").findViewById<Button>(R.id.btn_art_favorite_favor)
        await("the favourite button") { shown(heart) }
        me.favorites += "E003" // added meanwhile on another phone
        heart.performClick()
        // The server's refusal, because the entry already exists, must appear as a message.
        waitMessage("Already in your favourites")
    }

    @Test
    fun j35ShareWebLinkTicketAndPromoCode() {
        consumer()
        val jazz = open(ArtExpoDetailActivity::class.java, "id" to "E001", "type" to "00")
        await("the share button") { shown(jazz.findViewById(R.id.btn_art_share)) }
        jazz.findViewById<View>(R.id.btn_art_share).performClick()
        // The share action starts a chooser, so the shared text is read from the intent wrapped in
        // its EXTRA_INTENT.
        assertEquals("https://art.example/e/E001",
            shadowOf(jazz).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        jazz.findViewById<View>(R.id.btn_art_web_link).performClick()
        // The web link is opened as a view intent whose data is the event's address.
        assertEquals("https://jazz.example/", shadowOf(jazz).nextStartedActivity.dataString)
        // Each action is logged exactly once, under the event's uid.
        await("both clicks logged") { uses("SHARE") == listOf("E001") && uses("WEBLINK") == listOf("E001") }
        val drama = open(ArtExpoDetailActivity::class.java, "id" to "E002", "type" to "00")
        await("the ticket button") { shown(drama.findViewById(R.id.btn_art_bought)) }
        drama.findViewById<View>(R.id.btn_art_bought).performClick()
        assertEquals("https://tickets.example/E002", shadowOf(drama).nextStartedActivity.dataString)
        val shop = open(ArtExpoDetailActivity::class.java, "id" to "C001", "type" to "10")
        await("the promo code") { shown(shop.findViewById(R.id.image_pcode)) }
        shop.findViewById<View>(R.id.image_pcode).performClick()
        // Tapping the promo-code image copies the code to the clipboard as the first item of the
        // primary clip.
        assertEquals("ARTFUN2026", shop.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun j35CheckoutOfAFavouriteShopOffer() {
        // C002 is an EC offer marked with appDeal "Y" whose only button is FAVORITE.
        db.activities += Act(uid = "C002", type = "10", category = "EC", title = "線上藝廊折扣碼", startDate = "2026/09/01", endDate = "2099/12/31",
            ecPcode = "ARTFUN2027", appDeal = "Y", buttons = listOf("FAVORITE"))
        me.favorites += listOf("C001", "C002")
        consumer()
        // The store variant of the detail screen shows the checkout zone for a favourite EC offer.
        val store = open(ArtExpoDetailStoreActivity::class.java, "id" to "C001", "type" to "10")
        waitIn("the promo code", store.window.decorView) { "ARTFUN2026" in it }
        assertTrue(shown(store.findViewById(R.id.text_checkout_zone)))
        store.findViewById<View>(R.id.text_checkout_zone).performClick()
        // On the store screen, checkout goes through two dialogs, a send and then a confirm. The
        // plain detail screen below needs only the confirm.
        clickDialog(R.id.btn_send)
        clickDialog(R.id.btn_confirm)
        await("the checkout") { uses("COUPON") == listOf("C001") }
        val detail = open(ArtExpoDetailActivity::class.java, "id" to "C002", "type" to "10")
        waitIn("the promo code", detail.window.decorView) { "ARTFUN2027" in it }
        assertTrue(shown(detail.findViewById(R.id.text_checkout_zone)))
        detail.findViewById<View>(R.id.text_checkout_zone).performClick()
        clickDialog(R.id.btn_confirm)
        // Each checkout records one COUPON use, kept in the order the checkouts happened.
        await("the second checkout") { uses("COUPON") == listOf("C001", "C002") }
    }

    @Test
    fun j35LinksWithNoAppToOpenThem() {
        consumer()
        // With this setting, the shadow application throws ActivityNotFoundException for intents
        // that no activity can handle. These clicks therefore prove the screens cope without
        // crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        for (cls in listOf(ArtExpoDetailActivity::class.java, ArtExpoDetailStoreActivity::class.java)) {
            val drama = open(cls, "id" to "E002", "type" to "00")
            await("the ticket button") { shown(drama.findViewById(R.id.btn_art_bought)) }
            drama.findViewById<View>(R.id.btn_art_bought).performClick()
            // The screen must stay open after a link that no app can open.
            assertFalse(drama.isFinishing)
        }
        val jazz = open(ArtExpoDetailStoreActivity::class.java, "id" to "E001", "type" to "00")
        await("the web link") { shown(jazz.findViewById(R.id.btn_art_web_link)) }
        // No assertion follows this click or the last one: the test passes only if no exception
        // escapes them.
        jazz.findViewById<View>(R.id.btn_art_web_link).performClick()
        val fav = open(ArtFavoriteDetailActivity::class.java, "id" to "E002")
        await("the favourite's ticket button") { shown(fav.findViewById(R.id.btn_art_bought)) }
        fav.findViewById<View>(R.id.btn_art_bought).performClick()
    }

    @Test
    fun j35HistoryBalloon() {
        consumer()
        // On the store detail, the check-in button opens the user's check-in history.
        val checkIn = open(ArtExpoDetailStoreActivity::class.java, "id" to "X001", "type" to "30").findViewById<Button>(R.id.btn_art_checkin)
        await("the check-in history") { shown(checkIn) }
        checkIn.performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        await("the balloon") { app.latestPopupWindow?.isShowing == true }
        // Matched by substring, so the popup's text only needs to contain the time and place of
        // the check-in.
        assertTrue(visibleTexts(app.latestPopupWindow.contentView).any { "2026/11/20 15:00 光點書店" in it })
    }

    @Test
    fun j32To35DetailVariants() {
        consumer()
        val store = open(ArtExpoDetailStoreActivity::class.java, "id" to "X001", "type" to "30")
        waitIn("the store detail", store.window.decorView) { "憑展覽打卡享限定折扣。" in it }
        store.findViewById<View>(R.id.btn_art_favorite_favor).performClick()
        // Counting toasts before waiting means only a toast shown after the click can satisfy the
        // wait.
        val toasts = ShadowToast.shownToastCount()
        await("X001 in the favourites") { "X001" in me.favorites && ShadowToast.shownToastCount() > toasts }
        store.findViewById<View>(R.id.btn_art_favorite_favor).performClick()
        await("X001 out of the favourites") { "X001" !in me.favorites }
        store.findViewById<View>(R.id.btn_art_share).performClick()
        await("the share logged") { uses("SHARE") == listOf("X001") }
        val fav = open(ArtFavoriteDetailActivity::class.java, "id" to "E002")
        waitIn("the favourite detail", fav.window.decorView) { "三齣新編小劇場作品連演。" in it }
        fav.findViewById<View>(R.id.btn_art_favorite_favor).performClick()
        await("E002 in the favourites") { "E002" in me.favorites }
        val disc = open(ArtDiscountDetailActivity::class.java, "id" to "D002", "type" to "10")
        waitIn("the discount detail", disc.window.decorView) { "出示藝文活動票根，咖啡買一送一。" in it }
        disc.findViewById<View>(R.id.btn_art_favorite_favor).performClick()
        await("D002 in the favourites") { "D002" in me.favorites }
    }
}

/** The maps, the passport and my collections (jobs J36-J39, J50-J52), against the backend replacement. */
class ArtMapPassportCollectionJobsTest : ArtTest() {
    /** Hands the screen a map, as Google Play services' map module would through the SupportMapFragment. */
    private fun handMap(map: ArtEventMapActivity) {
        // Holds the tag set on each stub, keyed by the proxy instance. Since the stubs use
        // identity for equals and hashCode, every stub keeps its own tag.
        val tags = HashMap<Any, IObjectWrapper?>()
        // Returns a dynamic proxy that answers every method of the interface type. Identity is
        // used for equals and hashCode, a fresh stub is returned when a method returns an
        // interface, IObjectWrapper returns get a wrapped dummy object, primitives get zero or
        // false, and everything else gets null.
        fun stub(type: Class<*>): Any = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, m, a ->
            when {
                // Comparing with === keeps each proxy equal only to itself, as HashMap needs.
                m.name == "equals" -> self === a!![0]
                m.name == "hashCode" -> System.identityHashCode(self)
                m.name == "toString" -> type.simpleName
                // Stores the wrapper handed to the stub, so a later read on the same stub returns
                // it.
                type.simpleName == "zzt" && m.name == "zze" -> { tags[self] = a!![0] as IObjectWrapper; null } // Marker.setTag
                type.simpleName == "zzt" && m.name == "zzk" -> tags[self] // Marker.getTag
                m.returnType == IObjectWrapper::class.java -> ObjectWrapper.wrap(Any())
                // A new proxy is created for each call, so every returned object is distinct and
                // can carry its own tag.
                m.returnType.isInterface -> stub(m.returnType)
                // A proxy that returns null for a primitive return type makes the call throw
                // NullPointerException, so these return types get explicit zero values.
                m.returnType == java.lang.Boolean.TYPE -> false
                m.returnType == Integer.TYPE -> 0
                m.returnType == java.lang.Float.TYPE -> 0f
                else -> null
            }
        }
        // The factory stubs are set before onMapReady, because the screen may create camera
        // updates and marker icons as soon as it has a map.
        CameraUpdateFactory.zza(stub(ICameraUpdateFactoryDelegate::class.java) as ICameraUpdateFactoryDelegate)
        BitmapDescriptorFactory.zza(stub(zze::class.java) as zze)
        // The GoogleMap wraps a proxy delegate, so every map call the screen makes lands in stub.
        map.onMapReady(GoogleMap(stub(IGoogleMapDelegate::class.java) as IGoogleMapDelegate))
    }

    /** The map screen with the map handed over and the fused location client's last location at [lat], [lon]. */
    private fun openMap(lat: Double, lon: Double, events: Boolean): ArtEventMapActivity {
        // Logs in and grants fine location before launch, so the screen finds the permission
        // already granted.
        consumer()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val map = launch(ArtEventMapActivity::class.java)
        assertTrue(map.supportFragmentManager.findFragmentById(R.id.map) is SupportMapFragment)
        // Switches to the events mode before the map is handed over, so the first results
        // requested are events, not stores.
        if (events) map.findViewById<View>(R.id.artEvent).performClick()
        handMap(map)
        // The location is supplied as an already completed Task once the map is set, so the search
        // near this point has a map to show results on.
        map.onLocationResult(Tasks.forResult(Location("fused").apply { latitude = lat; longitude = lon }))
        return map
    }

    @Test
    fun j36EventsNearbyAndBySearch() {
        val map = openMap(25.0441, 121.5293, events = true)
        val list = map.findViewById<RecyclerView>(R.id.recycler_store_info)
        waitIn("the events nearby", list) { "城市爵士音樂節" in it }
        map.findViewById<View>(R.id.artEvent_city_area).performClick()
        pick("台中市")
        map.findViewById<EditText>(R.id.artEvent_key_search).setText("咖啡")
        map.findViewById<View>(R.id.artEvent_search_area).performClick()
        waitIn("the Taichung coffee", list) { "藝文咖啡買一送一" in it && "冬季小劇場" !in it }
        list.row("藝文咖啡買一送一").findViewById<View>(R.id.imageView).performClick()
        assertEquals(ArtExpoDetailActivity::class.java.name, started(map))
        map.findViewById<EditText>(R.id.artEvent_key_search).setText("沒有這個活動")
        map.findViewById<View>(R.id.artEvent_search_area).performClick()
        // A keyword that matches nothing shows map_no_data.
        await("no result") { shown(map.findViewById(R.id.map_no_data)) }
    }

    @Test
    fun j37StoresNearbyAndBySearch() {
        val map = openMap(25.0545, 121.5223, events = false)
        val list = map.findViewById<RecyclerView>(R.id.recycler_store_info)
        // Store rows are matched by substring, since a store's name may be only part of a longer
        // text.
        waitIn("the store nearby", list) { l -> l.any { "光點書店" in it } }
        map.findViewById<View>(R.id.artStore_search).performClick()
        // Searching for stores before picking a city brings up the map_search_empty message.
        waitMessage(map.getString(R.string.map_search_empty))
        okMessage()
        map.findViewById<View>(R.id.artStore_city_area).performClick()
        pick("高雄市")
        map.findViewById<View>(R.id.artStore_search).performClick()
        waitIn("the Kaohsiung gallery", list) { l -> l.any { "海風藝廊" in it } && l.none { "光點書店" in it } }
    }

    @Test
    fun j38MarcomPoints() {
        val home = consumer()
        home.findViewById<View>(R.id.foot_account_info).performClick()
        val passport = follow(home) as ArtPassportActivity
        waitIn("the points", passport.findViewById(R.id.recycler_art_point)) { "冬季小劇場" in it }
    }

    @Test
    fun j38NoPoints() {
        // This second account has no points, so the passport shows its empty view.
        login("0922333444", "Pass5678")
        val passport = launch(ArtPassportActivity::class.java)
        await("the empty points") { shown(passport.findViewById(R.id.art_point_empty)) }
    }

    @Test
    fun j39RecordsByType() {
        consumer()
        val passport = launch(ArtPassportActivity::class.java)
        val list = passport.findViewById<RecyclerView>(R.id.recycler_art_passport)
        // The record tabs share one list, so each wait checks that the list has changed to the
        // chosen type.
        passport.findViewById<View>(R.id.art_record_checkin).performClick()
        waitIn("the check-ins", list) { "光影攝影展限定優惠" in it }
        passport.findViewById<View>(R.id.art_record_favorite).performClick()
        waitIn("the favourites", list) { it.containsAll(listOf("城市爵士音樂節", "購書滿額折百")) }
        passport.findViewById<View>(R.id.art_record_redeem).performClick()
        // With no redeemed offers, the empty area takes the place of the list.
        await("no redeemed offers") { shown(passport.findViewById(R.id.art_passport_empty_area)) }
    }

    @Test
    fun j39ServerErrorCodes() {
        consumer()
        val passport = launch(ArtPassportActivity::class.java)
        // Marking this call busy makes the server answer it with an error, which must surface as
        // response_error.
        server.busy += "getActivitiesFavoriteUsed"
        passport.findViewById<View>(R.id.art_record_share).performClick()
        waitMessage(passport.getString(R.string.response_error))
        server.busy.clear()
        (BackendServer::class.java.getDeclaredField("tokens").apply { isAccessible = true }.get(server) as MutableMap<*, *>).clear()
        // With every token dropped just before, the next request no longer finds the session, and
        // the screen must lead to MainActivity.
        passport.findViewById<View>(R.id.art_record_weblink).performClick()
        assertEquals(MainActivity::class.java, follow(passport).javaClass)
    }

    @Test
    fun j50MyCollectionsWithTabsAndRemoval() {
        db.activities += Act(uid = "D009", type = "10", title = "夏日書展折扣", startDate = "2020/06/01", endDate = "2020/08/31")
        // Formatted like the seed's dates, so the comparison with endDate works on the same text.
        val today = java.text.SimpleDateFormat("yyyy/MM/dd").format(java.util.Date()) // still usable all of its last day
        // D010 ends today and is still expected in the usable tab.
        db.activities += Act(uid = "D010", type = "10", title = "今日截止折扣", startDate = "2020/06/01", endDate = today)
        me.favorites += listOf("D009", "D002", "D010")
        // Recording a use of D001 moves it to the used tab; D009's end date is long past, which
        // puts it in the expired tab.
        db.uses += Use(1, "D001", "COUPON", 101, "2026/12/01 10:00:00")
        val home = consumer()
        home.findViewById<View>(R.id.art_discount).performClick()
        val expo = follow(home) as ArtExpoActivity
        val list = expo.findViewById<RecyclerView>(R.id.recycler_art_discount)
        // The usable tab must keep D002 and D010 and exclude both the used D001 and the expired
        // D009.
        waitIn("the usable discounts", list) { "藝文咖啡買一送一" in it && "今日截止折扣" in it && "購書滿額折百" !in it && "夏日書展折扣" !in it }
        expo.findViewById<View>(R.id.event_used).performClick()
        waitIn("the used discount", list) { "購書滿額折百" in it }
        expo.findViewById<View>(R.id.event_expired).performClick()
        waitIn("the expired discount", list) { "夏日書展折扣" in it && "購書滿額折百" !in it }
        // A copy taken before the removal, so the later comparison shows that removal changes only
        // the shown tab, not the full list behind it.
        val all = expo.allDiscountList.toList()
        list.row("夏日書展折扣").findViewById<View>(R.id.icon_art_event).performClick()
        // btnLeft is the choice that carries out the removal, since the wait checks that D009 has
        // left the favourites.
        clickDialog(R.id.btnLeft)
        await("D009 removed") { "D009" !in me.favorites && shown(expo.findViewById(R.id.art_discount_empty_area)) }
        assertEquals(all, expo.allDiscountList)
        // The same screen opened with type "00" and a title lists favourite activities instead of
        // discounts.
        val fav = open(ArtExpoActivity::class.java, "type" to "00", "title" to "藝文收藏")
        fav.findViewById<RecyclerView>(R.id.recycler_art_discount).row("城市爵士音樂節").findViewById<View>(R.id.icon_art_event).performClick()
        clickDialog(R.id.btnLeft)
        await("E001 removed") { "E001" !in me.favorites && shown(fav.findViewById(R.id.art_discount_empty_area)) }
    }

    @Test
    fun j51MyFavouriteActivities() {
        consumer()
        val fav = launch(ArtFavoriteActivity::class.java)
        val list = fav.findViewById<RecyclerView>(R.id.recycler_art_favorite)
        list.row("城市爵士音樂節").performClick()
        // Tapping the row body opens the favourite detail; only the icon removes the entry.
        assertEquals(ArtFavoriteDetailActivity::class.java.name, started(fav))
        list.row("城市爵士音樂節").findViewById<View>(R.id.icon_art_event).performClick()
        clickDialog(R.id.btnLeft)
        await("E001 removed") { "E001" !in me.favorites && shown(fav.findViewById(R.id.art_favorite_empty_area)) }
    }

    @Test
    fun j51RowsShiftedByARemovalShowTheirOwnIcons() {
        // E009 is an EXP offer and E010 is plain, which gives rows of different kinds below E001
        // that shift up when it is removed.
        db.activities += Act(uid = "E009", type = "00", category = "EXP", title = "線上體驗課", startDate = "2026/11/01", endDate = "2099/12/31")
        db.activities += Act(uid = "E010", type = "00", title = "街頭默劇", startDate = "2026/11/01", endDate = "2099/12/31")
        me.favorites += listOf("E002", "E009", "E010")
        // E002 is a favourite that has already been used, so its row must show the used icon
        // instead of the heart.
        db.uses += Use(1, "E002", "COUPON", 101, "2026/12/01 10:00:00")
        consumer()
        val fav = launch(ArtFavoriteActivity::class.java)
        val list = fav.findViewById<RecyclerView>(R.id.recycler_art_favorite)
        list.row("城市爵士音樂節").findViewById<View>(R.id.icon_art_event).performClick()
        clickDialog(R.id.btnLeft)
        waitIn("E001 removed", list) { "城市爵士音樂節" !in it && "E001" !in me.favorites }
        val used = list.row("冬季小劇場")
        // After the shift, each row must draw the icons of its own entry, not those of the entry
        // that held that position before.
        assertTrue(shown(used.findViewById(R.id.icon_used)))
        assertFalse(shown(used.findViewById(R.id.icon_art_event)))
        val mime = list.row("街頭默劇") // drawn in the row the EXP offer had before
        assertTrue(shown(mime.findViewById(R.id.icon_art_event)))
        assertFalse(shown(mime.findViewById(R.id.icon_used)))
    }

    @Test
    fun j52MyFavouriteDiscountsAndEcOffers() {
        db.activities += Act(uid = "X002", type = "30", category = "EC", title = "展覽商城九折", startDate = "2026/11/01", endDate = "2099/12/31")
        me.favorites += listOf("X002", "C001")
        consumer()
        // The discount list of type "10" includes the favourite C001 EC offer next to the plain
        // discounts.
        val disc = open(ArtDiscountActivity::class.java, "type" to "10")
        val list = disc.findViewById<RecyclerView>(R.id.recycler_art_discount)
        list.row("購書滿額折百").performClick()
        assertEquals(ArtDiscountDetailActivity::class.java.name, started(disc))
        // The icon removes C001, whose title is the one matched here.
        list.row("線上藝文商城折扣碼").findViewById<View>(R.id.icon_art_event).performClick()
        clickDialog(R.id.btnLeft)
        waitIn("C001 removed", list) { "線上藝文商城折扣碼" !in it && "C001" !in me.favorites }
        // Opened without a type, the EC screen lists the limited zone's EC offer X002.
        val ec = open(ArtECActivity::class.java)
        ec.findViewById<RecyclerView>(R.id.recycler_art_discount).row("展覽商城九折").findViewById<View>(R.id.icon_art_event).performClick()
        clickDialog(R.id.btnLeft)
        await("X002 removed") { "X002" !in me.favorites && shown(ec.findViewById(R.id.art_discount_empty_area)) }
    }

    @Test
    fun j52ListsOfAnotherType() {
        db.activities += Act(uid = "X002", type = "30", category = "EC", title = "展覽商城九折", startDate = "2026/11/01", endDate = "2099/12/31")
        me.favorites += listOf("X002", "C001")
        consumer()
        // Opened with type "10", the EC screen lists the discounts' EC offer C001 instead.
        val discountEc = open(ArtECActivity::class.java, "type" to "10")
        waitIn("the discounts' EC offer", discountEc.findViewById(R.id.recycler_art_discount)) { "線上藝文商城折扣碼" in it }
        // Opened with type "30", the discount screen lists the limited zone's offers.
        val zoneDiscounts = open(ArtDiscountActivity::class.java, "type" to "30")
        waitIn("the limited zone's offers", zoneDiscounts.findViewById(R.id.recycler_art_discount)) { "展覽商城九折" in it }
    }
}
