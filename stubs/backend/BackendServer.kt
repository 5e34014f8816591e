// Replacement for the app's backend (AppConfig.SERVER_URL), which can't be had: an in-memory server on the JDK's HttpServer.
package backend

import com.google.gson.*
import com.sun.net.httpserver.*
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.*
import java.time.*
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.UUID
import java.util.concurrent.*
import javax.imageio.ImageIO
import kotlin.math.*

class Account(
    var id: Int = 0, var username: String = "", var password: String = "", var role: String = "C",
    var name: String? = null, var identity: String? = null, var mobile: String? = null, var email: String? = null,
    var birthday: String? = null, var city: String? = null, var area: String? = null, var idnBound: String = "0",
    var status: String = "0", var forceChgPwd: String = "N", var feedback: String = "N",
    var culName: String? = null, var address: String? = null, var tel: String? = null,
    var latitude: Double? = null, var longitude: Double? = null, var website: String? = null, var fb: String? = null,
    var bankAccount: String? = null, var bankAccountName: String? = null, var bankAchCode: String? = null,
    var twqr: String? = null, var verified: String = "Y",
    var favorites: MutableSet<String> = mutableSetOf(), var confirmedWeeks: MutableSet<String> = mutableSetOf(),
    var marcom: MutableList<Marcom> = mutableListOf()
) {
    val complete get() = listOf(identity, name, birthday, city, area).none { it.isNullOrEmpty() }
}
class Marcom(var marketName: String = "", var orderNo: String = "", var caseDate: String = "", var ticketAmount: Int = 0, var marcomAmount: Int = 0)
class Coupon(var couponId: String = "", var userId: Int = 0, var amount: Int = 100, var used: Boolean = false)
class Tx(
    var code: String = "", var consumerId: Int = 0, var storeId: Int = 0, var couponIds: List<String> = listOf(),
    var amount: Int = 0, var price: Int? = null, var comment: String? = null, var time: String = "",
    var useType: String = "E", var refunded: Boolean = false
)
class Act(
    var uid: String = "", var type: String = "", var category: String = "", var title: String = "",
    var city: String = "", var area: String = "", var locationName: String = "", var address: String = "",
    var latitude: Double? = null, var longitude: Double? = null, var startDate: String = "", var endDate: String = "",
    var imageUrl: String = "", var description: String = "", var query1: String = "", var query2: String = "",
    var shareUrl: String = "", var webUrl: String = "", var ticketUrl: String = "", var ecPcode: String? = null,
    var appDeal: String = "N", var storeIds: List<Int> = listOf(), var buttons: List<String> = listOf(), var special: String = ""
)
class Banner(var bid: Int = 0, var img_path: String = "", var open_url: String = "")
class Use(var userId: Int = 0, var uid: String = "", var buttonid: String = "", var storeId: Int? = null, var time: String = "")
class News(
    var id: Int = 0, var type: String = "", var subject: String = "", var content: String = "", var link: String? = null,
    var newsDate: String = "", var location: String? = null, var startDate: String? = null, var endDate: String? = null, var to: String = "C"
)
class Seed(
    var accounts: MutableList<Account> = mutableListOf(), var coupons: MutableList<Coupon> = mutableListOf(),
    var txs: MutableList<Tx> = mutableListOf(), var activities: List<Act> = listOf(), var uses: MutableList<Use> = mutableListOf(),
    var categories: Map<String, String> = mapOf(), var activeEvents: Map<String, List<Map<String, String>>> = mapOf(),
    var carouselTime: String = "0", var banners: List<Banner> = listOf(), var news: List<News> = listOf(), var config: Map<String, Map<String, String>> = mapOf(),
    var minVersion: String = "0", var paperCoupons: List<String> = listOf(), var couponGrant: Int = 0, var couponAmount: Int = 100,
    var couponPeriod: String = "", var couponText: String = "", var checkinCoolTimeInSec: Int = 60, var nearbyKm: Double = 10.0
)

/** What the real server would have sent by e-mail. */
data class Mail(val to: String, val subject: String, val body: String)

/**
 * Serves every endpoint of the app's ApiRequests under any path prefix (the role's apiPath), keyed by the last path
 * segment. Start it with [start]; point the app at [baseUrl] with the system property `prec.server`.
 */
class BackendServer(seedJson: String = defaultSeed()) {
    private val gson = Gson()
    private val db: Seed = gson.fromJson(seedJson, Seed::class.java)
    private val tokens = ConcurrentHashMap<String, Int>()
    private val merges = HashMap<String, Triple<Int, List<String>, Long>>() // code -> consumer, coupons, expiry millis
    private val verifiedPhones = HashSet<String>()
    private val smsSent = HashMap<String, Long>()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Phone number -> last SMS verification code sent to it. */
    val smsCodes: MutableMap<String, String> = ConcurrentHashMap()
    /** APIs (by last path segment) that fail as a busy server does, answering 9999. */
    val busy: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Every e-mail sent, oldest first. */
    val mails: MutableList<Mail> = Collections.synchronizedList(mutableListOf())
    var port = 0; private set
    val baseUrl get() = "http://127.0.0.1:$port/"

    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        pool = Executors.newCachedThreadPool { Thread(it, "backend").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { ex -> try { serve(ex) } finally { ex.close() } }
        s.start()
        server = s
        this.port = s.address.port
        return this.port
    }

    fun stop() {
        server?.stop(0); pool?.shutdownNow(); server = null
    }

    /** The seed account of this user name, as it is now. */
    fun account(username: String): Account? = synchronized(this) { db.accounts.find { it.username.equals(username, true) } }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        ex.responseHeaders["Date"] = listOf(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneId.of("GMT"))))
        if (path.startsWith("/img/")) return send(ex, 200, "image/png", png(path))
        val key = path.trimEnd('/').substringAfterLast('/')
        val h = routes[key] ?: return send(ex, 404, "application/json", """{"code":"9999","msg":"no such API"}""".toByteArray())
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: JsonObject()
        val auth = ex.requestHeaders.getFirst("Authorization")?.trim()?.substringAfterLast(' ')
        val out = synchronized(this) {
            val u = auth?.let { tokens[it] }?.let { id -> db.accounts.find { it.id == id } }
            when {
                key in busy -> res("9999", "系統忙碌中", "Server busy")
                key !in open && u == null -> res("4004", "登入逾時，請重新登入", "Session expired, please log in again")
                key in storeOnly && u!!.role != "S" || key in consumerOnly && u!!.role != "C" ->
                    res("0500", "此帳號無法使用此功能", "Not available for this account")
                else -> runCatching { Req(body, u, auth).h() }.getOrElse { res("9999", "系統忙碌中", "Server error: $it") }
            }
        }
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(fixUrls(gson.toJsonTree(out))).toByteArray())
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders["Content-Type"] = listOf(type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** A made-up picture for every /img/ path, so image URLs in the seed stay on this server. */
    private fun png(path: String): ByteArray {
        val img = BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = java.awt.Color(path.hashCode() or 0x404040 and 0xFFFFFF); g.fillRect(0, 0, 160, 100); g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** Seed image paths ("/img/...") become URLs on this server. */
    private fun fixUrls(e: JsonElement): JsonElement = when {
        e.isJsonObject -> JsonObject().also { o -> e.asJsonObject.entrySet().forEach { (k, v) -> o.add(k, fixUrls(v)) } }
        e.isJsonArray -> JsonArray().also { a -> e.asJsonArray.forEach { a.add(fixUrls(it)) } }
        e.isJsonPrimitive && e.asString.startsWith("/img/") -> JsonPrimitive("http://127.0.0.1:$port${e.asString}")
        else -> e
    }

    class Req(val b: JsonObject, val u: Account?, val token: String?) {
        val me get() = u!!
        fun s(vararg k: String): String? = k.firstNotNullOfOrNull { x ->
            b.get(x)?.takeIf { !it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
        }
        fun list(k: String): List<String> = b.get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }
            ?: listOfNotNull(s(k)?.takeIf { it.isNotEmpty() })
        fun obj(k: String): Req = Req(b.getAsJsonObject(k) ?: JsonObject(), u, token)
    }

    private val open = setOf(
        "healthCheck", "getAppConf", "login", "checkAccount_01", "accountPhoneVeriSend_01", "accountPhoneVeriCheck_01",
        "accountInfoUpdate_01", "getGeoInfo", "news", "artsFunNextNewsV2", "logout" // the app logs out after a 4004 too
    )
    private val storeOnly = setOf("weeklyTx", "weeklyTxConfirm", "barcodeScan", "paperBarcodeScan", "refund", "couponConsume", "mailTxHistory")
    private val consumerOnly = setOf("acquireCoupon", "getCouponOverview", "getUnusedCoupon", "couponMerge", "postiveScan")

    private fun res(code: String, msg: String, en: String, vararg kv: Pair<String, Any?>): Map<String, Any?> =
        linkedMapOf<String, Any?>("code" to code, "msg" to msg, "en_msg" to en).apply { putAll(kv) }
    private fun ok(vararg kv: Pair<String, Any?>) = res("0000", "成功", "Success", *kv)

    // ---- time, lookups and views ----
    private val zone = ZoneId.of("Asia/Taipei")
    private fun now(p: String = "yyyy/MM/dd HH:mm:ss") = LocalDateTime.now(zone).format(DateTimeFormatter.ofPattern(p))
    private fun today() = now("yyyy/MM/dd")
    private fun day(s: String?) = s?.trim()?.replace('-', '/')?.take(10) ?: ""
    private fun act(uid: String?) = db.activities.find { it.uid == uid }
    private fun store(id: Int?) = db.accounts.find { it.id == id && it.role == "S" }
    private fun coupons(u: Account) = db.coupons.filter { it.userId == u.id }
    private fun lockedIds(): Set<String> {
        merges.values.removeIf { it.third < System.currentTimeMillis() }
        return merges.values.flatMap { it.second }.toSet()
    }
    private fun code12() = (1..12).map { "0123456789".random() }.joinToString("").let { if (it.startsWith("0")) "9" + it.drop(1) else it }
    private fun km(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
        val r = Math.PI / 180
        val h = sin((bLat - aLat) * r / 2).pow(2) + cos(aLat * r) * cos(bLat * r) * sin((bLon - aLon) * r / 2).pow(2)
        return 12742 * asin(sqrt(h))
    }
    private fun usesOf(u: Account?, uid: String, btn: String) =
        db.uses.filter { it.userId == u?.id && it.uid == uid && it.buttonid == btn }
    private fun used(u: Account?, a: Act) = if (usesOf(u, a.uid, "COUPON").isNotEmpty()) "Y" else "N"
    private fun fav(u: Account?, a: Act) = if (u?.favorites?.contains(a.uid) == true) "Y" else "N"

    private fun item(a: Act, u: Account?) = mapOf(
        "uid" to a.uid, "type" to a.type, "title" to a.title, "category" to a.category, "locationName" to a.locationName,
        "imageUrl" to a.imageUrl, "startDate" to a.startDate, "endDate" to a.endDate, "favorite" to fav(u, a),
        "syncDate" to a.startDate, "used" to used(u, a)
    )
    private fun record(a: Act, u: Account?, x: Use?) = item(a, u) - "uid" + mapOf("UID" to a.uid, "city" to a.city, "area" to a.area) +
        (x?.let { mapOf("useDate" to it.time, "useStore" to store(it.storeId)?.culName.orEmpty(), "useAmt" to 0,
            "useNote" to buttonNames[it.buttonid], "displayTag" to buttonNames[it.buttonid]) } ?: mapOf())
    private fun news(to: String) = ok("result" to mapOf("news" to db.news.filter { it.to == to }.map { gson.toJsonTree(it).asJsonObject.apply { remove("to") } }))
    private fun mapItem(a: Act, u: Account?) = mapOf(
        "uid" to a.uid, "syncDate" to a.startDate, "type" to a.type, "title" to a.title, "favorite" to fav(u, a),
        "showInfo" to listOf(mapOf("startTime" to a.startDate, "endTime" to a.endDate, "location" to a.address,
            "locationName" to a.locationName, "latitude" to a.latitude?.toString(), "longitude" to a.longitude?.toString()))
    )
    private fun storeItem(s: Account) = mapOf(
        "culName" to s.culName, "city" to s.city, "area" to s.area, "address" to s.address, "tel" to (s.tel ?: ""),
        "fb" to s.fb, "website" to s.website, "latitude" to s.latitude, "longitude" to s.longitude,
        "isEfun" to if (s.verified == "Y") "Y" else "N"
    )
    private fun <T> paged(all: List<T>, rows: Int, page: Int, f: (T) -> Any): Array<Pair<String, Any?>> {
        val r = if (rows > 0) rows else 20
        val p = if (page > 0) page else 1
        return arrayOf("activity" to all.drop((p - 1) * r).take(r).map(f), "page" to p,
            "totalPage" to (all.size + r - 1) / r, "totalRecords" to all.size)
    }
    private fun Req.filtered(types: Set<String>?): List<Act> {
        val date = day(s("effectiveDate", "date"))
        val cat = s("category").orEmpty(); val city = s("city", "locationName").orEmpty(); val kw = s("keyword").orEmpty()
        val q1 = s("query1").orEmpty(); val q2 = s("query2").orEmpty()
        return db.activities.filter { a ->
            (types == null || a.type in types) && (cat.isEmpty() || a.category == cat) && (city.isEmpty() || a.city == city) &&
                (date.isEmpty() || date in a.startDate..a.endDate) && (q1.isEmpty() || a.query1 == q1) && (q2.isEmpty() || a.query2 == q2) &&
                (kw.isEmpty() || listOf(a.title, a.locationName, a.address, a.description).any { it.contains(kw, true) })
        }.sortedBy { it.startDate }
    }
    private fun profile(u: Account) = if (u.role == "S") mapOf("store" to mapOf(
        "username" to u.username, "identity" to u.identity, "name" to u.name, "culName" to u.culName, "mobile" to u.mobile,
        "city" to u.city, "area" to u.area, "address" to u.address, "latitude" to u.latitude, "longitude" to u.longitude,
        "bankAccount" to u.bankAccount, "bankAccountName" to u.bankAccountName, "bankAchCode" to u.bankAchCode,
        "website" to u.website, "fb" to u.fb, "userId" to u.id, "status" to u.status))
    else mapOf("consumer" to mapOf(
        "userId" to u.id, "username" to u.username, "identity" to u.identity, "mobile" to u.mobile, "name" to u.name,
        "birthday" to u.birthday, "email" to u.email, "city" to u.city, "area" to u.area, "idnBound" to u.idnBound,
        "dataComplete" to if (u.complete) "1" else "0"))
    private fun flags(u: Account) = arrayOf("idnBound" to u.idnBound, "dataComplete" to if (u.complete) "1" else "0",
        "drawResult" to u.status, "forceChgPwd" to u.forceChgPwd, "forceFillAllData" to if (u.complete || u.role == "S") "0" else "1")
    private fun badId(id: String?) = id.isNullOrEmpty() || !Regex("[A-Z][0-9]{9}").matches(id)
    private fun idTaken(u: Account, id: String?) = id != null && db.accounts.any { it !== u && it.identity == id }

    /** Closed weeks (Monday to Sunday, all before today) of a store with their non-refunded transactions. */
    private fun weeks(s: Account): Map<String, Pair<LocalDate, List<Tx>>> {
        val f = DateTimeFormatter.ofPattern("yyyy/MM/dd")
        val today = LocalDate.now(zone)
        return db.txs.filter { it.storeId == s.id && !it.refunded }.groupBy {
            LocalDate.parse(it.time.take(10), f).let { d -> d.minusDays(d.dayOfWeek.value - 1L) }
        }.filterKeys { it.plusDays(6) < today }.toSortedMap()
            .entries.associate { (mon, t) -> "W${s.id}-${mon.format(DateTimeFormatter.BASIC_ISO_DATE)}" to (mon to t) }
    }

    /** Redeems coupons at a store as one transaction. */
    private fun redeem(u: Account?, s: Account, ids: List<String>, type: String, price: Int?, comment: String?, code: String = code12()): Tx {
        db.coupons.filter { it.couponId in ids }.forEach { it.used = true }
        val amount = if (type == "P") ids.sumOf { it.last().digitToInt() * 100 } else db.coupons.filter { it.couponId in ids }.sumOf { it.amount }
        return Tx(code, u?.id ?: 0, s.id, ids, amount, price, comment, now(), type).also { db.txs += it }
    }

    private val buttonNames = mapOf("COUPON" to "使用優惠", "CHECK_IN" to "打卡", "SHARE" to "分享", "WEBLINK" to "活動網站",
        "FAVORITE" to "收藏", "T_COUPON" to "購票")

    private val routes: Map<String, Req.() -> Map<String, Any?>> = mapOf(
        // ---- system ----
        "healthCheck" to { ok() },
        "getAppConf" to {
            val g = s("groupId").orEmpty()
            val params = if (g.isEmpty()) db.config.values.fold(mapOf<String, String>()) { a, m -> a + m } else db.config[g] ?: mapOf()
            val v = { x: String -> x.split('.').map { it.toIntOrNull() ?: 0 } }
            val old = v(s("androidVer") ?: "0").zip(v(db.minVersion)).firstOrNull { it.first != it.second }?.let { it.first < it.second } ?: false
            ok("result" to mapOf("params" to params, "forceUpdate" to if (old) "Y" else "N"))
        },
        "sso" to { mapOf("code" to "0000", "message" to "成功", "data" to UUID.randomUUID().toString().take(8)) },
        // ---- accounts ----
        "checkAccount_01" to {
            val name = s("username").orEmpty()
            val a = db.accounts.find { it.username.equals(name, true) }
            val f = arrayOf("username" to name, "role" to (s("role") ?: "C"), "exist" to if (a != null) "Y" else "N",
                "nStatus" to if (a != null) "0" else "1", "mailVeriStatus" to if (a != null) "Y" else "N",
                "phoneVeriStatus" to if (a != null || name in verifiedPhones) "Y" else "N", "ex_fun_next_member" to "N")
            if (a != null) res("3001", "此帳號已註冊，請直接登入", "This account is already registered", *f)
            else res("3000", "此帳號可註冊", "Account available", *f)
        },
        "accountPhoneVeriSend_01" to {
            val phone = s("username").orEmpty()
            when {
                !Regex("09[0-9]{8}").matches(phone) -> res("3014", "手機號碼格式錯誤", "Invalid mobile number", "validTime" to 0)
                account(phone) != null -> res("3001", "此帳號已註冊", "Already registered", "validTime" to 0)
                else -> {
                    val c = (1..6).map { "0123456789".random() }.joinToString("")
                    smsCodes[phone] = c; smsSent[phone] = System.currentTimeMillis()
                    ok("validTime" to 300)
                }
            }
        },
        "accountPhoneVeriCheck_01" to {
            val phone = s("username").orEmpty()
            val good = smsCodes[phone] != null && smsCodes[phone] == s("veriCode") &&
                System.currentTimeMillis() - (smsSent[phone] ?: 0) < 300_000
            if (good) { verifiedPhones += phone; smsCodes.remove(phone); ok("result" to "Y") }
            else res("3010", "驗證碼錯誤或已逾時", "Wrong or expired verification code", "result" to "N")
        },
        "accountInfoUpdate_01" to {
            val phone = s("username").orEmpty()
            when {
                account(phone) != null -> res("3001", "此帳號已註冊", "Already registered")
                phone !in verifiedPhones -> res("3015", "手機尚未完成驗證", "Mobile number not verified")
                (s("password") ?: "").length < 6 -> res("3016", "密碼格式錯誤", "Invalid password")
                !s("identity").isNullOrEmpty() && (badId(s("identity")) || db.accounts.any { it.identity == s("identity") }) ->
                    res("0303", "身分證字號錯誤或已被使用", "ID number invalid or already used")
                else -> {
                    val a = Account((db.accounts.maxOf { it.id }) + 1, phone, s("password")!!, "C", s("name"), s("identity"), phone,
                        s("email"), s("birthday"), s("city"), s("area"))
                    db.accounts += a; verifiedPhones -= phone
                    a.email?.takeIf { it.isNotEmpty() }?.let {
                        mails += Mail(it, "藝FUN帳號註冊完成", "您的帳號 $phone 已註冊完成，請以手機號碼與密碼登入。")
                    }
                    ok()
                }
            }
        },
        "login" to {
            val a = account(s("username").orEmpty())
            when {
                a == null -> res("0008", "查無此帳號，請先註冊", "Account not found, please sign up")
                a.role != (s("userType") ?: a.role) -> res("0006", "帳號身分不符", "Wrong account type")
                a.password.isEmpty() || a.password != s("password") -> res("0003", "帳號或密碼錯誤", "Wrong account or password")
                else -> {
                    val t = UUID.randomUUID().toString().replace("-", "")
                    tokens[t] = a.id
                    ok("id" to a.id, "token" to t, "role" to a.role, "status" to a.status, "activeDate" to today(),
                        "feedbackStatus" to a.feedback, *flags(a))
                }
            }
        },
        "logout" to { token?.let { tokens.remove(it) }; ok() },
        "getUserProfile" to { ok("result" to profile(me)) },
        "updateProfile" to {
            val c = if (b.has("store")) obj("store") else obj("consumer")
            val pw = c.s("newPwd")?.takeIf { it.isNotEmpty() }
            val id = c.s("identity")?.takeIf { it.isNotEmpty() && it != me.identity }
            val mail = c.s("email")?.takeIf { it.isNotEmpty() }
            when {
                pw != null && pw != c.s("checkNewPwd") -> res("0301", "兩次輸入的密碼不一致", "Passwords do not match")
                pw != null && pw.length < 6 -> res("3011", "密碼格式錯誤", "Invalid password")
                id != null && (me.idnBound == "1" || badId(id) || idTaken(me, id)) -> res("0303", "身分證字號錯誤或已被使用", "ID number invalid or already used")
                mail != null && !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(mail) -> res("3007", "電子信箱格式錯誤", "Invalid e-mail")
                else -> {
                    with(me) {
                        fun v(k: String, old: String?) = c.s(k)?.takeIf { it.isNotEmpty() } ?: old
                        name = v("name", name); birthday = v("birthday", birthday); city = v("city", city); area = v("area", area)
                        email = v("email", email); mobile = v("mobile", mobile); identity = id ?: identity
                        culName = v("culName", culName); address = v("address", address); website = v("webSite", website)
                        fb = v("fb", fb); bankAccount = v("bankAccount", bankAccount); bankAchCode = v("bankAchCode", bankAchCode)
                        bankAccountName = v("bankAccountName", bankAccountName)
                        if (pw != null) { password = pw; forceChgPwd = "N" }
                    }
                    res("0300", "資料更新成功", "Profile updated", "result" to mapOf(*flags(me)))
                }
            }
        },
        "tryBinding" to {
            val id = s("identity")
            when {
                badId(id) || (s("healthId") ?: "").length < 12 -> res("0500", "證件號碼格式錯誤", "Invalid ID number")
                me.idnBound == "1" && me.identity != id || idTaken(me, id) -> res("0500", "此證件已綁定其他帳號", "ID already bound")
                else -> { me.identity = id; me.idnBound = "1"; ok() }
            }
        },
        "feedbackMocStatus" to { me.feedback = s("feedbackVal") ?: "Y"; ok() },
        // ---- coupons (consumer) ----
        "acquireCoupon" to {
            val f = arrayOf("lotteryTime" to now(), "period" to db.couponPeriod)
            when {
                coupons(me).isNotEmpty() -> res("0007", "您已領取藝FUN券", "Coupons already acquired", "lotteryStatus" to 4, *f)
                !me.complete -> res("4005", "請先完成個人資料", "Please complete your profile first", "lotteryStatus" to 0, *f)
                else -> {
                    val n = db.coupons.size
                    repeat(db.couponGrant) { db.coupons += Coupon("C%04d".format(n + it + 1), me.id, db.couponAmount) }
                    me.status = "4"
                    ok("msg" to "恭喜獲得藝FUN券 ${db.couponGrant * db.couponAmount} 元", "en_msg" to "You got ${db.couponGrant * db.couponAmount} in e-coupons", "lotteryStatus" to 4, *f)
                }
            }
        },
        "getCouponOverview" to {
            val cs = coupons(me)
            if (cs.isEmpty()) res("2200", "尚未領取藝FUN券", "No coupons yet")
            else {
                val consumed = cs.filter { it.used }.sumOf { it.amount }; val balance = cs.filter { !it.used }.sumOf { it.amount }
                val list = db.txs.filter { it.consumerId == me.id }.map {
                    mapOf("mergeCode" to it.code, "consumerId" to it.consumerId, "storeId" to it.storeId,
                        "storeName" to store(it.storeId)?.culName.orEmpty(), "consumeTime" to it.time, "useType" to it.useType,
                        "mergedAmount" to it.amount, "isRefund" to if (it.refunded) "Y" else "N")
                }
                ok("text" to db.couponText, "en_text" to db.couponText, "result" to mapOf("couponOverview" to mapOf("consumed" to consumed,
                    "balance" to balance, "couponTypeInfoList" to listOf(mapOf("consumed" to consumed, "balance" to balance, "mergedCouponList" to list)))))
            }
        },
        "getUnusedCoupon" to {
            val cs = coupons(me); val locked = lockedIds()
            ok("balance" to cs.filter { !it.used }.sumOf { it.amount }, "consumed" to cs.filter { it.used }.sumOf { it.amount },
                "data" to cs.map { mapOf("couponId" to it.couponId, "isLocked" to if (it.couponId in locked) "1" else "0",
                    "isUsed" to if (it.used) "1" else "0", "amount" to it.amount, "userId" to it.userId) })
        },
        "couponMerge" to {
            merges.values.removeIf { it.first == me.id } // a new payment code replaces the consumer's previous one
            val ids = list("couponIds"); val locked = lockedIds()
            val cs = coupons(me).filter { it.couponId in ids && !it.used && it.couponId !in locked }
            if (ids.isEmpty() || cs.size != ids.toSet().size) res("3201", "藝FUN券已使用或無法使用", "Coupons used or not available")
            else {
                val code = code12()
                merges[code] = Triple(me.id, ids, System.currentTimeMillis() + 300_000)
                res("3200", "付款碼產生成功", "Payment code created", "result" to mapOf("newCouponId" to code, "validPeriod" to 300))
            }
        },
        "postiveScan" to {
            val st = store(s("storeId")?.toDoubleOrNull()?.toInt()); val ids = list("couponIds"); val locked = lockedIds()
            val mine = coupons(me).filter { it.couponId in ids }
            when {
                st == null -> res("1001", "查無此店家", "Store not found")
                st.verified != "Y" -> res("3205", "此店家尚未開放使用藝FUN券", "Store cannot accept coupons")
                ids.isEmpty() -> res("3203", "請選擇藝FUN券", "No coupons selected")
                mine.size != ids.toSet().size || mine.any { it.used } -> res("3201", "藝FUN券已使用或無法使用", "Coupons used or not available")
                mine.any { it.couponId in locked } -> res("3204", "藝FUN券已產生付款碼，請稍後再試", "Coupons are held by a payment code")
                else -> {
                    val t = redeem(me, st, ids, "C", null, null)
                    res("1000", "已成功使用 ${t.amount} 元", "Paid ${t.amount}", "result" to mapOf("amount" to t.amount, "datetime" to t.time))
                }
            }
        },
        // ---- coupons (store) ----
        "barcodeScan" to {
            val code = s("barcode").orEmpty(); lockedIds()
            val m = merges[code]; val amt = s("amount")?.trim().orEmpty()
            when {
                db.txs.any { it.code == code } -> res("3201", "此付款碼已使用", "Payment code already used")
                m == null -> res("1001", "付款碼錯誤或已逾時", "Unknown or expired payment code")
                me.verified != "Y" -> res("3205", "店家尚未開通收款", "Store cannot accept coupons")
                amt.isNotEmpty() && (amt.toIntOrNull() ?: -1) < 0 -> res("3204", "消費金額格式錯誤", "Invalid amount")
                db.coupons.any { it.couponId in m.second && it.used } -> res("3201", "藝FUN券已使用", "Coupons already used")
                else -> {
                    merges.remove(code)
                    val t = redeem(db.accounts.find { it.id == m.first }, me, m.second, "E", amt.toIntOrNull(), s("comment"), code)
                    res("1000", "核銷成功，共 ${t.amount} 元", "Redeemed ${t.amount}")
                }
            }
        },
        "paperBarcodeScan" to {
            val codes = list("barcode")
            when {
                codes.isEmpty() || codes.any { it !in db.paperCoupons } -> res("1001", "紙本券條碼錯誤", "Unknown paper coupon")
                codes.toSet().size != codes.size || db.txs.any { t -> t.useType == "P" && t.couponIds.any { it in codes } } ->
                    res("3201", "紙本券已使用", "Paper coupon already used")
                me.verified != "Y" -> res("3205", "店家尚未開通收款", "Store cannot accept coupons")
                else -> {
                    val t = redeem(null, me, codes, "P", null, null)
                    res("1000", "核銷成功，共 ${t.amount} 元", "Redeemed ${t.amount}", "result" to mapOf("amount" to t.amount, "couponIds" to codes))
                }
            }
        },
        "refund" to {
            val t = db.txs.find { it.code == s("couponId") }
            when {
                t == null || t.storeId != me.id -> res("3203", "查無此筆消費", "Transaction not found")
                t.refunded -> res("3701", "此筆消費已退券", "Already refunded")
                else -> {
                    t.refunded = true
                    db.coupons.filter { it.couponId in t.couponIds }.forEach { it.used = false }
                    res("3700", "退券成功，共 ${t.amount} 元", "Refunded ${t.amount}")
                }
            }
        },
        "couponConsume" to {
            val from = day(s("startDate")); val to = day(s("endDate")).ifEmpty { "9999" }
            ok("result" to db.txs.filter { it.storeId == me.id && !it.refunded && it.time.take(10) in from..to }.map {
                mapOf("consumeTime" to LocalDateTime.parse(it.time, DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")).atZone(zone)
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")), "amount" to it.amount, "price" to it.price, "mergeCode" to it.code,
                    "comment" to it.comment, "username" to (db.accounts.find { a -> a.id == it.consumerId }?.username ?: "紙本券"))
            })
        },
        "weeklyTx" to {
            val txs = db.txs.filter { it.storeId == me.id && !it.refunded }
            ok("result" to mapOf("statTime" to now("yyyy/MM/dd HH:mm"), "incomeTotal" to txs.sumOf { it.amount },
                "dailyTransaction" to txs.groupBy { it.time.take(10) }.map { (d, l) -> mapOf("showDate" to d, "showAmount" to l.sumOf { it.amount }) },
                "weeklyTransaction" to weeks(me).map { (id, w) ->
                    val c = id in me.confirmedWeeks
                    mapOf("weeklyTxId" to id, "startDate" to w.first.toString().replace('-', '/'),
                        "endDate" to w.first.plusDays(6).toString().replace('-', '/'), "totalAmount" to w.second.sumOf { it.amount },
                        "isConfirm" to if (c) "Y" else "N", "statusDesc" to if (c) "已確認" else "未確認")
                },
                "verifyCode" to me.verified, "verifyMsg" to if (me.verified == "Y") "已完成審核" else "審核中",
                "enVerifyMsg" to if (me.verified == "Y") "Verified" else "Under review"))
        },
        "weeklyTxConfirm" to {
            val ids = list("weeklyTxId"); val w = weeks(me)
            if (ids.isEmpty() || ids.any { it !in w || it in me.confirmedWeeks }) res("2101", "查無可確認的週結算", "No statement to confirm")
            else { me.confirmedWeeks += ids; res("2100", "週結算已確認", "Statement confirmed") }
        },
        "mailTxHistory" to {
            val to = s("email")?.takeIf { it.isNotEmpty() } ?: me.email
            val from = day(s("startDate")); val end = day(s("endDate")).ifEmpty { "9999" }
            if (to.isNullOrEmpty()) res("0500", "請提供電子信箱", "E-mail required")
            else {
                val lines = db.txs.filter { it.storeId == me.id && it.time.take(10) in from..end }
                    .joinToString("\n") { "${it.time} ${it.code} ${it.amount}${if (it.refunded) " (退券)" else ""}" }
                mails += Mail(to, "${me.culName} 交易明細 $from~$end", lines); ok()
            }
        },
        // ---- news ----
        "news" to { news("S") },
        "artsFunNextNewsV2" to { news("C") },
        // ---- activities ----
        "getICultureCategory" to { ok("result" to mapOf("category" to db.categories)) },
        "getActiveEvents" to { ok("result" to (db.activeEvents[s("menu") ?: ""] ?: listOf())) },
        "getQuery1" to { ok("result" to db.activities.filter { it.type == s("type") }.map { it.query1 }.filter { it.isNotEmpty() }.distinct()) },
        "getQuery2" to { ok("result" to db.activities.filter { it.type == s("type") }.map { it.query2 }.filter { it.isNotEmpty() }.distinct()) },
        "getActivities" to {
            val all = filtered(setOf(s("type") ?: "00"))
            ok("result" to mapOf(*paged(all, s("rows")?.toIntOrNull() ?: 20, s("page")?.toIntOrNull() ?: 1) { item(it, u) - setOf("syncDate", "used") },
                "banners" to mapOf("carousel_time" to db.carouselTime, "list" to db.banners)))
        },
        "getActivitiesByCondition" to {
            val all = filtered(null).filter { it.latitude != null }
            ok("result" to mapOf(*paged(all, s("rows", "limit")?.toIntOrNull() ?: 20, s("page")?.toIntOrNull() ?: 1) { mapItem(it, u) }))
        },
        "getActivitiesNearBy" to {
            val lat = s("lat", "latitude")?.toDoubleOrNull() ?: 0.0; val lon = s("lon", "longitude")?.toDoubleOrNull() ?: 0.0
            val r = s("range")?.toDoubleOrNull() ?: db.nearbyKm
            val all = db.activities.filter { it.latitude != null && km(lat, lon, it.latitude!!, it.longitude!!) <= r }
                .sortedBy { km(lat, lon, it.latitude!!, it.longitude!!) }
            ok("result" to mapOf(*paged(all, all.size, 1) { mapItem(it, u) }))
        },
        "getActivityByUID" to {
            val a = act(s("UID", "uid"))
            if (a == null) res("0500", "查無此活動", "Event not found")
            else ok("result" to mapOf("area" to a.area, "city" to a.city, "ecPcode" to a.ecPcode, "imageUrl" to a.imageUrl,
                "favorite" to fav(u, a), "appDeal" to a.appDeal, "used" to used(u, a), "shareUrl" to a.shareUrl, "btnCtrl" to 1,
                "title" to listOf(a.title, "活動日期", "活動地點", "活動說明"),
                "body" to listOf(listOf(""), listOf("${a.startDate}~${a.endDate}"), listOf(a.locationName, a.address).filter { it.isNotEmpty() },
                    listOf(a.description)).map { mapOf("value" to listOf(it.joinToString(" "))) },
                "buttons" to a.buttons.map { b ->
                    mapOf("displayname" to buttonNames[b], "buttonid" to b,
                        "url" to when (b) { "SHARE" -> a.shareUrl; "WEBLINK" -> a.webUrl; "T_COUPON" -> a.ticketUrl; else -> "" },
                        "history" to if (b in setOf("COUPON", "CHECK_IN", "T_COUPON"))
                            usesOf(u, a.uid, b).map { "${it.time.take(16)} ${store(it.storeId)?.culName.orEmpty()}".trim() } else null)
                }))
        },
        "getStoreActivities" to { storeActs(store(s("storeId")?.toDoubleOrNull()?.toInt())) },
        "getStoreActivitiesByTwqr" to { // the app sends the scanned TWQR text Base64-encoded
            storeActs(db.accounts.find { it.role == "S" && it.twqr != null && java.util.Base64.getEncoder().encodeToString(it.twqr!!.toByteArray()) == s("twqr") }) },
        "getActivitiesFavorite" to {
            val t = s("type").orEmpty()
            val l = db.activities.filter { it.uid in me.favorites && (t.isEmpty() || it.type == t) }.map { item(it, u) }
            ok("result" to mapOf("activity" to l, "voucher" to l, "isEfun" to "N", "storeName" to "", "storeId" to "0"))
        },
        "addFavorite" to {
            val ids = list("UID")
            if (ids.isEmpty() || ids.any { act(it) == null }) res("0500", "查無此活動", "Event not found")
            else if (ids.any { it in me.favorites }) res("0500", "已在收藏清單中", "Already in your favourites")
            else { me.favorites += ids; ok("result" to mapOf<String, Any>()) }
        },
        "removeFavorite" to { me.favorites -= list("UID").toSet(); ok("result" to mapOf<String, Any>()) },
        "userActivitiesUseRequest" to {
            val a = act(s("uid")); val btn = s("buttonid")?.takeIf { it.isNotEmpty() } ?: "COUPON"
            val sid = s("storeId")?.toDoubleOrNull()?.toInt()
            val last = usesOf(me, a?.uid ?: "", btn).lastOrNull()?.time
            val cool = last != null && Duration.between(LocalDateTime.parse(last, DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")),
                LocalDateTime.now(zone)).seconds < db.checkinCoolTimeInSec
            when {
                a == null || btn !in buttonNames -> res("0500", "查無此活動", "Event not found")
                btn in setOf("COUPON", "CHECK_IN") && today() !in a.startDate..a.endDate -> res("0500", "活動不在期間內", "Event is not running")
                btn in setOf("COUPON", "CHECK_IN") && sid != null && a.storeIds.isNotEmpty() && sid !in a.storeIds ->
                    res("0500", "此店家未參加本活動", "Store does not take part")
                btn == "COUPON" && last != null -> res("0500", "此優惠已使用過", "Offer already used")
                btn == "CHECK_IN" && cool -> res("0500", "打卡過於頻繁，請稍後再試", "Checked in too recently")
                else -> {
                    db.uses += Use(me.id, a.uid, btn, sid, now())
                    ok("msg" to "${buttonNames[btn]}成功", "result" to mapOf("checkinCoolTimeInSec" to db.checkinCoolTimeInSec))
                }
            }
        },
        "getActivitiesFavoriteUsed" to {
            val btn = s("buttonid").orEmpty()
            val rows = if (btn == "FAVORITE") me.favorites.mapNotNull { act(it) }.map { record(it, u, null) }
            else db.uses.filter { it.userId == me.id && (btn.isEmpty() || it.buttonid == btn) }.reversed()
                .mapNotNull { x -> act(x.uid)?.let { record(it, u, x) } }
            ok("result" to mapOf("voucherUsedCount" to db.uses.count { it.userId == me.id && it.buttonid == "COUPON" },
                "voucherUsedTotal" to rows.size, "voucherUsed" to rows))
        },
        "myNextAccount" to { nextAccount(me) },
        "myNextAccount_02" to { nextAccount(me) },
        "getMarcomAmount" to {
            ok("result" to mapOf("instruction" to "藝FUN點數說明", "instructionUrl" to "https://art.example/points", "marcomRecords" to me.marcom))
        },
        // ---- stores ----
        "getGeoInfo" to { storeSearch() },
        "getTVGeoInfo" to {
            val lat = s("latitude", "lat")?.toDoubleOrNull() ?: 0.0; val lon = s("longitude", "lon")?.toDoubleOrNull() ?: 0.0
            ok("result" to db.accounts.filter { it.role == "S" && it.latitude != null && km(lat, lon, it.latitude!!, it.longitude!!) <= db.nearbyKm }
                .sortedBy { km(lat, lon, it.latitude!!, it.longitude!!) }.map { storeItem(it) })
        },
    )

    private fun Req.storeSearch(): Map<String, Any?> {
        val city = s("city").orEmpty(); val area = s("area").orEmpty(); val kw = s("queryString", "keyword").orEmpty()
        return ok("result" to db.accounts.filter {
            it.role == "S" && (city.isEmpty() || it.city == city) && (area.isEmpty() || it.area == area) &&
                (kw.isEmpty() || listOf(it.culName, it.address).any { x -> x?.contains(kw, true) == true })
        }.map { storeItem(it) })
    }

    private fun Req.storeActs(st: Account?): Map<String, Any?> {
        if (st == null) return res("1001", "查無此店家", "Store not found")
        val btn = s("buttonid")?.takeIf { it.isNotEmpty() && it != "null" } ?: "COUPON"
        val l = db.activities.filter { st.id in it.storeIds && btn in it.buttons && today() <= it.endDate }.map { item(it, u) }
        return ok("result" to mapOf("activity" to l, "voucher" to l, "isEfun" to if (st.verified == "Y") "Y" else "N",
            "storeName" to st.culName, "storeId" to st.id.toString()))
    }

    private fun nextAccount(u: Account): Map<String, Any?> {
        val favs = db.activities.filter { it.uid in u.favorites }
        val names = db.activeEvents.values.flatten().associate { it["type"] to it["name"] }
        fun special(k: String) = db.activities.filter { it.special == k }
            .map { mapOf("title" to it.title, "UID" to it.uid, "favorite" to if (it.uid in u.favorites) "1" else "0", "used" to used(u, it)) }
        return ok("result" to mapOf("activityCount" to favs.count { it.type == "00" }, "voucherCount" to favs.count { it.type == "10" },
            "voucherExpoCount" to favs.count { it.type == "30" }, "voucherUsedCount" to db.uses.count { it.userId == u.id && it.buttonid == "COUPON" },
            "voucherTypeGroups" to favs.filter { it.type != "00" }.groupBy { it.type }
                .map { (t, l) -> mapOf("type" to t, "count" to l.size, "typeName" to (names[t] ?: t)) },
            "expoSpecial" to special("EXPO"), "ecSpecial" to special("EC")))
    }

    companion object {
        fun defaultSeed(): String = BackendServer::class.java.classLoader.getResourceAsStream("backend/seed.json")
            ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: error("backend/seed.json is not on the classpath")

        @JvmStatic
        fun main(args: Array<String>) {
            val s = BackendServer()
            s.start(args.firstOrNull()?.toIntOrNull() ?: 0)
            println("Backend replacement at ${s.baseUrl} (run the app with -Dprec.server=${s.baseUrl})")
            Thread.currentThread().join()
        }
    }
}
