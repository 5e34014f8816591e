/*
 * Shows the signed-in consumer's account profile, lets the user edit name, birthday, city and
 * district, email and password, and sends the changes to the server. fetchConsumerInfo loads the
 * profile asynchronously, fills the views, shows masked forms of name, birthday, identity and
 * phone, and stores the unmasked originals in fields. updateSubmitState compares what the views
 * hold now against those stored values and sets isFormValid. The send button reads that flag: when
 * it is false the button just closes the screen, and when it is true the button validates the
 * form, builds consumerUpdateInfoData, asks for confirmation and then calls submitConsumerUpdate.
 * The original and masked fields are therefore shared state that the loader writes and the
 * comparison and submit logic read.
 */
package com.dalverix.prec.ui.activity.consumer

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ConsumerInfoResult
import com.dalverix.prec.network.dataModule.ConsumerUpdateInfoData
import com.dalverix.prec.ui.BaseActivity

import app.config.AppConfig
import app.api.ApiRequests
import app.config.model.CommonUtil
import app.consumer.coupon.AccountInfoUpdateCallback
import app.consumer.coupon.EmailWatcher
import app.consumer.coupon.IdCardTextWatcher
import app.consumer.coupon.NameWatcher
import app.consumer.coupon.PasswordAgainWatcher
import app.consumer.coupon.PasswordWatcher

import com.google.gson.reflect.TypeToken
import com.google.gson.Gson

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException
import java.util.Calendar
import java.util.Locale

/**
 * Before the profile response arrives, every original and masked field is empty, so comparisons
 * made that early work against empty strings.
 */
class AccountInfoActivity : BaseActivity() {
    /**
     * True when at least one field differs from the loaded profile or a password has been typed;
     * the send button submits when true and finishes the activity when false.
     */
    var isFormValid = false
    /**
     * Set from the profile's idnBound value being "1"; when true the identity is left out of the
     * update request and the ID binding button is disabled.
     */
    var idBound: Boolean = false

    /**
     * Time in milliseconds of the last birthday picker opening; starting at 0 means the first tap
     * always passes the one-second check.
     */
    var lastPickerOpenTime: Long = 0
    /**
     * Assigned only by the send handler after validation passes; submitConsumerUpdate reads it, so
     * calling that method before an assignment throws UninitializedPropertyAccessException.
     */
    lateinit var consumerUpdateInfoData: ConsumerUpdateInfoData
    /**
     * The unmasked name from the server; it stands in for the field text whenever the field still
     * shows maskedName or contains an asterisk.
     */
    var originalName = ""
    /**
     * The masked name written into the name field, used to tell whether the user has left the
     * field untouched.
     */
    var maskedName = ""
    var originalEmail = ""
    /**
     * Updated only when the server birthday has a "/" after its first character; otherwise it
     * keeps its earlier value.
     */
    var originalBirthday = ""
    /**
     * Masked birthday shown in the view; cleared when a date is picked, so a picked date is
     * compared as typed text rather than mapped back to the original.
     */
    var maskedBirthday = ""
    /**
     * The city and district currently selected, written by the loader and by the two selection
     * dialogs and checked by the submit validation.
     */
    var city = ""
    var district = ""
    /**
     * Snapshot of city plus district taken at load time, compared against the live concatenation
     * to detect a location change.
     */
    var location = ""
    /**
     * Kept only when the server identity is exactly 10 characters; passed to the ID binding
     * dialog, so it stays empty for any other length.
     */
    var originalIdCard = ""
    /**
     * The identity value sent in the update request when the ID is not yet bound.
     */
    var idCard = ""

    /**
     * -1 in all three means no date has been picked in this session; the month uses the 0-based
     * numbering of DatePicker.
     */
    var pickedYear = -1
    var pickedMonth = -1
    var pickedDay = -1

    /**
     * Recomputes isFormValid by turning each view's text back into a comparable value and checking
     * it against the loaded values, then relabels the send button to match. Blank name or birthday
     * text becomes null, which never equals a stored String, so clearing a field counts as a
     * change.
     */
    fun updateSubmitState() {
        val currentPassword: String = findViewById<EditText>(R.id.password).text.toString().trim()
        val passwordAgain: String = findViewById<EditText>(R.id.password_again).text.toString().trim()
        val name: String = findViewById<EditText>(R.id.name).text.toString()
        // Example: originalName "Abc" is shown as maskedName "A**"; if the field still reads "A**"
        // the next step maps it back to "Abc" and the name counts as unchanged.
        var currentName = if (name.trim().isNotEmpty()) findViewById<EditText>(R.id.name).text.toString().trim() else null
        if (maskedName != "" && currentName == maskedName) {
            currentName = originalName
        }
        // Any name that still contains an asterisk, for example a partly edited "Ax*", is treated
        // as unchanged because it cannot be told apart from masked text.
        if (currentName != null && currentName!!.contains("*")) currentName = originalName

        val birthday: String = findViewById<TextView>(R.id.birthday).text.toString()
        var currentBirthday = if (birthday.trim().isNotEmpty()) findViewById<TextView>(R.id.birthday).text.toString().trim() else null
        if (maskedBirthday != "" && currentBirthday == maskedBirthday) {
            currentBirthday = originalBirthday
        }
        val email: String = findViewById<EditText>(R.id.email).text.toString()
        val currentEmail = email.trim()

        // Location is compared as one concatenated string, so a change to either the city or the
        // district shows up here.
        val currentLocation = city + district

        // The form counts as valid when any one of these comparisons fails, so typing into just
        // one password field is enough.
        isFormValid = !(currentName == originalName
                && currentBirthday == originalBirthday
                && currentEmail == originalEmail
                && currentLocation == location
                && currentPassword.isEmpty()
                && passwordAgain.isEmpty())

        val btnSend = findViewById<Button>(R.id.btn_send)
        // The confirm label means the button will submit; the other label matches its
        // close-the-screen behaviour when nothing has changed.
        if (isFormValid) {
            btnSend.text = getString(R.string.confirm_btn)
        } else {
            btnSend.text = getString(R.string.btn_signup_1_back)
        }
    }

    /**
     * Clears both password fields and the identity text, and returns both password fields to
     * hidden input with the closed-eye icon, so a reload never keeps typed secrets on screen. The
     * identity hint set by the loader still shows the masked value.
     */
    fun resetOnUiThread() {
        runOnUiThread {
            findViewById<EditText>(R.id.password).setText("")
            findViewById<EditText>(R.id.password_again).setText("")
            findViewById<EditText>(R.id.idCard).setText("")
            findViewById<EditText>(R.id.password).transformationMethod = PasswordTransformationMethod.getInstance()
            findViewById<ImageView>(R.id.password_eye).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_password_eye_invisible))
            findViewById<EditText>(R.id.password_again).transformationMethod = PasswordTransformationMethod.getInstance()
            findViewById<ImageView>(R.id.password_again_eye).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_password_eye_invisible))
        }
    }

    /**
     * Requests the profile with the stored authorization token while a loading view is shown. The
     * callback hides the loading view first on both failure and response. View work for a
     * successful result is posted with runOnUiThread.
     */
    fun fetchConsumerInfo() {
        val authorization = getPref("authorization", "")
        val strLoading = getString(R.string.loading)
        showLoading(this, strLoading)

        ApiRequests
            .postAuthorizationOnlyN(authorization, object : Callback {
                override fun onFailure(
                    call: Call,
                    e: IOException
                ) {
                    // A transport failure (an IOException) only shows the network error message;
                    // no stored field changes.
                    hideLoading()
                    val msg = getString(R.string.network_error)
                    showMessage(msg)
                    printLog("(getAccountInfo)fail :" + e.message)
                }

                override fun onResponse(
                    call: Call,
                    response: Response
                ) {
                    hideLoading()
                    // A non-2xx status shows a generic error, and its body is read only for the
                    // log.
                    if (!response.isSuccessful) {
                        val msg = getString(R.string.response_error)
                        showMessage(msg)
                        printLog("(getAccountInfo)response: " + response.body?.string())
                    } else {
                        // The body string is read once and reused for both the log line and the
                        // JSON parse.
                        val result = response.body?.string()
                        printLog("(getAccountInfo)success response: $result")

                        val gson = Gson()
                        val typeToken = object : TypeToken<ConsumerInfoResult>() {}
                        // The response is parsed into ConsumerInfoResult; msg is the Chinese text
                        // when the language code is "CN", and otherwise the English text, falling
                        // back to the Chinese text when the English one is null or empty.
                        val data = gson.fromJson(result, typeToken.type) as ConsumerInfoResult
                        val msg =
                            if ((CommonUtil.getLanguageCode() == "CN")) data.msg else (if((data.msgEn.isNullOrEmpty())) data.msg else data.msgEn)

                        // "0000" fills the form; "0004" and "4004" both log out; "9999" shows the
                        // generic response error; any other code shows the server's own message
                        // chosen above.
                        when (data.code) {
                            // Success
                            "0000" -> {
                                runOnUiThread(Runnable {
                                    val consumer = data.result.consumer
                                    // AppConfig.loggedIn is set true only when identity, name,
                                    // birthday, area and city are all present; missing any of them
                                    // sets it false.
                                    if(!consumer.identity.isNullOrEmpty()
                                        && !consumer.name.isNullOrEmpty()
                                        && !consumer.birthday.isNullOrEmpty()
                                        && !consumer.area.isNullOrEmpty()
                                        && !consumer.city.isNullOrEmpty()
                                    ){
                                        printLog("consumerInfoOk true")
                                        AppConfig.loggedIn = true
                                    }
                                    else{
                                        AppConfig.loggedIn = false
                                    }

                                    idBound = (consumer.idnBound == "1")

                                    // A bound ID turns the binding button into a grey, disabled
                                    // confirmation state; nothing here re-enables it when idBound
                                    // is false.
                                    if(idBound){
                                        findViewById<Button>(R.id.btn_idCard_edit).text = getString(R.string.idBind_btn_confirm)
                                        findViewById<Button>(R.id.btn_idCard_edit).background = ContextCompat.getDrawable(this@AccountInfoActivity, R.drawable.bg_gray_rec24)
                                        findViewById<Button>(R.id.btn_idCard_edit).isEnabled = false
                                    }

                                    // account
                                    findViewById<TextView>(R.id.account).text = maskText(consumer.username.substring(0,10), 4, 3)

                                    // identity
                                    if(!consumer.identity.isNullOrEmpty()) {
                                        // The identity is shown only as a masked hint and the
                                        // field is disabled, so it cannot be edited once the
                                        // server holds a value. Example: "ABCD123XYZ" masked with
                                        // 4 and 3 becomes "ABCD***XYZ".
                                        idCard = consumer.identity
                                        if(idCard.length == 10) {
                                            originalIdCard = idCard
                                        }
                                        findViewById<EditText>(R.id.idCard).setHint(maskText(idCard, 4, 3))
                                        findViewById<EditText>(R.id.idCard).isEnabled = false
                                    }

                                    // Only the first character of the name is left visible: "Abc"
                                    // becomes "A**", and an empty name gives an empty mask.
                                    originalName = if(consumer.name.isNullOrEmpty()) "" else consumer.name
                                    maskedName = maskText(originalName, 1, 0)
                                    findViewById<EditText>(R.id.name).setText(maskedName)

                                    // The phone hint falls back to the username when no mobile
                                    // number is stored.
                                    val phone = if(consumer.mobile.isNullOrEmpty()) {
                                        consumer.username
                                    }
                                    else{
                                        consumer.mobile
                                    }
                                    findViewById<EditText>(R.id.phone).setHint(maskText(phone, 4, 3))

                                    if(!consumer.birthday.isNullOrEmpty()) {
                                        // The raw birthday is written first, so it stays visible
                                        // unmasked when it has no usable "/".
                                        findViewById<TextView>(R.id.birthday).setText(consumer.birthday)

                                        val lastPos = consumer.birthday.lastIndexOf("/")
                                        if(lastPos > 0) {
                                            originalBirthday = consumer.birthday
                                            maskedBirthday = consumer.birthday.substring(0, lastPos + 1) + "**"
                                            findViewById<TextView>(R.id.birthday).setText(maskedBirthday)
                                        }
                                    }

                                    // An empty city or district clears the stored value and shows
                                    // a hint instead of text.
                                    if (consumer.city.isNullOrEmpty()) {
                                        city = ""
                                        findViewById<TextView>(R.id.text_live_city).setHint(
                                            getString(R.string.city)
                                        )
                                    } else {
                                        city = consumer.city
                                        findViewById<TextView>(R.id.text_live_city).setText(consumer.city)
                                    }
                                    if (consumer.area.isNullOrEmpty()) {
                                        district = ""
                                        findViewById<TextView>(R.id.text_live_dist).setHint(
                                            getString(R.string.district)
                                        )
                                    } else {
                                        district = consumer.area
                                        findViewById<TextView>(R.id.text_live_dist).setText(consumer.area)
                                    }
                                    // Taken only after both parts are set, so the snapshot matches
                                    // what updateSubmitState builds from city and district.
                                    location = city + district

                                    originalEmail = if(consumer.email.isNullOrEmpty()) "" else consumer.email
                                    findViewById<EditText>(R.id.email).setText(originalEmail)

                                    // Clears the password and identity inputs after every
                                    // successful load, including reloads that follow ID binding.
                                    resetOnUiThread()
                                })
                            }

                            "0004" -> {
                                logout(true)
                            }

                            "4004" -> {
                                logout(true)
                            }

                            "9999" -> {
                                val msg = getString(R.string.response_error)
                                showMessage(msg)
                            }

                            else -> {
                                showMessage(msg)
                            }
                        }
                    }
                }
            })
    }

    /**
     * Starts the asynchronous profile load before attaching the watchers and listeners, so the
     * response can arrive at any point after this. The first updateSubmitState call sets the
     * button label before any data has loaded.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_info)

        findViewById<LinearLayout>(R.id.info_bg).setBackgroundColor(Color.argb(230, 0, 38, 102))

        findViewById<ConstraintLayout>(R.id.terms_of_Use_area).visibility = View.GONE

        fetchConsumerInfo()

        // Each watcher is given this activity, which lets it reach the activity's state and
        // methods.
        findViewById<EditText>(R.id.name).addTextChangedListener(NameWatcher(this))
        findViewById<EditText>(R.id.email).addTextChangedListener(EmailWatcher(this))
        findViewById<EditText>(R.id.password).addTextChangedListener(PasswordWatcher(this))
        findViewById<EditText>(R.id.password_again).addTextChangedListener(PasswordAgainWatcher(this))
        updateSubmitState()

        // close
        findViewById<ImageView>(R.id.close).setOnClickListener {
            finish()
        }

        // password eye
        findViewById<ImageView>(R.id.password_eye).setOnClickListener {
            // The eye icon flips between visible and hidden input by comparing against the shared
            // HideReturnsTransformationMethod instance and swaps the icon to match.
            if (findViewById<EditText>(R.id.password).transformationMethod == HideReturnsTransformationMethod.getInstance()) {
                findViewById<EditText>(R.id.password).transformationMethod = PasswordTransformationMethod.getInstance()
                findViewById<ImageView>(R.id.password_eye).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_password_eye_invisible))
            } else {
                findViewById<EditText>(R.id.password).transformationMethod = HideReturnsTransformationMethod.getInstance()
                findViewById<ImageView>(R.id.password_eye).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_password_eye_visible))
            }
        }

        // passwordAgain eye
        findViewById<ImageView>(R.id.password_again_eye).setOnClickListener {
            if (findViewById<EditText>(R.id.password_again).transformationMethod == HideReturnsTransformationMethod.getInstance()) {
                findViewById<EditText>(R.id.password_again).transformationMethod = PasswordTransformationMethod.getInstance()
                findViewById<ImageView>(R.id.password_again_eye).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_password_eye_invisible))
            } else {
                findViewById<EditText>(R.id.password_again).transformationMethod = HideReturnsTransformationMethod.getInstance()
                findViewById<ImageView>(R.id.password_again_eye).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_password_eye_visible))
            }
        }

        // idCard(the editText)
        findViewById<EditText>(R.id.idCard).addTextChangedListener(IdCardTextWatcher(this))

        // city
        findViewById<ImageView>(R.id.image_live_city).setOnClickListener {
            // Choosing a city stores it, clears the district and its text, and enables the
            // district picker, so a district from the previous city can never remain selected.
            val cities = arrayOf(
                "台北市",
                "新北市",
                "基隆市",
                "桃園市",
                "新竹縣",
                "新竹市",
                "苗栗縣",
                "台中市",
                "南投縣",
                "彰化縣",
                "雲林縣",
                "嘉義縣",
                "嘉義市",
                "台南市",
                "高雄市",
                "屏東縣",
                "宜蘭縣",
                "花蓮縣",
                "台東縣",
                "澎湖縣",
                "金門縣",
                "連江縣"
            )
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.city))
            builder.setItems(cities) { dialog, which ->
                dialog.dismiss()
                findViewById<TextView>(R.id.text_live_city).text = cities[which]
                city = cities[which]
                printLog("city: $city")

                findViewById<ImageView>(R.id.image_live_dist).isEnabled = true
                findViewById<TextView>(R.id.text_live_dist).text = ""
                findViewById<TextView>(R.id.text_live_dist).hint = getString(R.string.district)
                district = ""

                // A new city with an empty district still counts as a change here; the submit
                // checks then require a district.
                updateSubmitState()
            }
            builder.show()
        }

        // district
        findViewById<ImageView>(R.id.image_live_dist).setOnClickListener {
            // District lists for each city; every name in the city list above has a matching key
            // in the map below.
            val taipeiDistricts = arrayOf(
                "中正區",
                "大同區",
                "中山區",
                "萬華區",
                "信義區",
                "松山區",
                "大安區",
                "南港區",
                "北投區",
                "內湖區",
                "士林區",
                "文山區"
            )
            val newTaipeiDistricts = arrayOf(
                "板橋區",
                "新莊區",
                "泰山區",
                "林口區",
                "淡水區",
                "金山區",
                "八里區",
                "萬里區",
                "石門區",
                "三芝區",
                "瑞芳區",
                "汐止區",
                "平溪區",
                "貢寮區",
                "雙溪區",
                "深坑區",
                "石碇區",
                "新店區",
                "坪林區",
                "烏來區",
                "中和區",
                "永和區",
                "土城區",
                "三峽區",
                "樹林區",
                "鶯歌區",
                "三重區",
                "蘆洲區",
                "五股區"
            )
            val keelungDistricts = arrayOf(
                "仁愛區",
                "中正區",
                "信義區",
                "中山區",
                "安樂區",
                "暖暖區",
                "七堵區"
            )
            val taoyuanDistricts = arrayOf(
                "桃園區",
                "中壢區",
                "平鎮區",
                "八德區",
                "楊梅區",
                "蘆竹區",
                "龜山區",
                "龍潭區",
                "大溪區",
                "大園區",
                "觀音區",
                "新屋區",
                "復興區"
            )
            val hsinchuCountyDistricts = arrayOf(
                "竹北市",
                "竹東鎮",
                "新埔鎮",
                "關西鎮",
                "峨眉鄉",
                "寶山鄉",
                "北埔鄉",
                "橫山鄉",
                "芎林鄉",
                "湖口鄉",
                "新豐鄉",
                "尖石鄉",
                "五峰鄉"
            )
            val hsinchuCityDistricts = arrayOf(
                "東區",
                "北區",
                "香山區"
            )
            val miaoliDistricts = arrayOf(
                "苗栗市",
                "通霄鎮",
                "苑裡鎮",
                "竹南鎮",
                "頭份市",
                "後龍鎮",
                "卓蘭鎮",
                "西湖鄉",
                "頭屋鄉",
                "公館鄉",
                "銅鑼鄉",
                "三義鄉",
                "造橋鄉",
                "三灣鄉",
                "南庄鄉",
                "大湖鄉",
                "獅潭鄉",
                "泰安鄉"
            )
            val taichungDistricts = arrayOf(
                "中區",
                "東區",
                "南區",
                "西區",
                "北區",
                "北屯區",
                "西屯區",
                "南屯區",
                "太平區",
                "大里區",
                "霧峰區",
                "烏日區",
                "豐原區",
                "后里區",
                "東勢區",
                "石岡區",
                "新社區",
                "和平區",
                "神岡區",
                "潭子區",
                "大雅區",
                "大肚區",
                "龍井區",
                "沙鹿區",
                "梧棲區",
                "清水區",
                "大甲區",
                "外埔區",
                "大安區"
            )
            val nantouDistricts = arrayOf(
                "南投市",
                "埔里鎮",
                "草屯鎮",
                "竹山鎮",
                "集集鎮",
                "名間鄉",
                "鹿谷鄉",
                "中寮鄉",
                "魚池鄉",
                "國姓鄉",
                "水里鄉",
                "信義鄉",
                "仁愛鄉"
            )
            val changhuaDistricts = arrayOf(
                "彰化市",
                "員林市",
                "和美鎮",
                "鹿港鎮",
                "溪湖鎮",
                "二林鎮",
                "田中鎮",
                "北斗鎮",
                "花壇鄉",
                "芬園鄉",
                "大村鄉",
                "永靖鄉",
                "伸港鄉",
                "線西鄉",
                "福興鄉",
                "秀水鄉",
                "埔心鄉",
                "埔鹽鄉",
                "大城鄉",
                "芳苑鄉",
                "竹塘鄉",
                "社頭鄉",
                "二水鄉",
                "田尾鄉",
                "埤頭鄉",
                "溪州鄉"
            )
            val yunlinDistricts = arrayOf(
                "斗六市",
                "斗南鎮",
                "虎尾鎮",
                "西螺鎮",
                "土庫鎮",
                "北港鎮",
                "莿桐鄉",
                "林內鄉",
                "古坑鄉",
                "大埤鄉",
                "崙背鄉",
                "二崙鄉",
                "麥寮鄉",
                "台西鄉",
                "東勢鄉",
                "褒忠鄉",
                "四湖鄉",
                "口湖鄉",
                "水林鄉",
                "元長鄉"
            )
            val chiayiCountyDistricts = arrayOf(
                "太保市",
                "朴子市",
                "布袋鎮",
                "大林鎮",
                "民雄鄉",
                "溪口鄉",
                "新港鄉",
                "六腳鄉",
                "東石鄉",
                "義竹鄉",
                "鹿草鄉",
                "水上鄉",
                "中埔鄉",
                "竹崎鄉",
                "梅山鄉",
                "番路鄉",
                "大埔鄉",
                "阿里山鄉"
            )
            val chiayiCityDistricts = arrayOf(
                "東區",
                "西區"
            )
            val tainanDistricts = arrayOf(
                "中西區",
                "東區",
                "南區",
                "北區",
                "安平區",
                "安南區",
                "永康區",
                "歸仁區",
                "新化區",
                "左鎮區",
                "玉井區",
                "楠西區",
                "南化區",
                "仁德區",
                "關廟區",
                "龍崎區",
                "官田區",
                "麻豆區",
                "佳里區",
                "西港區",
                "七股區",
                "將軍區",
                "學甲區",
                "北門區",
                "新營區",
                "後壁區",
                "白河區",
                "東山區",
                "六甲區",
                "下營區",
                "柳營區",
                "鹽水區",
                "善化區",
                "大內區",
                "山上區",
                "新市區",
                "安定區"
            )
            val kaohsiungDistricts = arrayOf(
                "楠梓區",
                "左營區",
                "鼓山區",
                "三民區",
                "鹽埕區",
                "前金區",
                "新興區",
                "苓雅區",
                "前鎮區",
                "小港區",
                "旗津區",
                "鳳山區",
                "大寮區",
                "鳥松區",
                "林園區",
                "仁武區",
                "大樹區",
                "大社區",
                "岡山區",
                "路竹區",
                "橋頭區",
                "梓官區",
                "彌陀區",
                "永安區",
                "燕巢區",
                "田寮區",
                "阿蓮區",
                "茄萣區",
                "湖內區",
                "旗山區",
                "美濃區",
                "內門區",
                "杉林區",
                "甲仙區",
                "六龜區",
                "茂林區",
                "桃源區",
                "那瑪夏區"
            )
            val pingtungDistricts = arrayOf(
                "屏東市",
                "潮州鎮",
                "東港鎮",
                "恆春鎮",
                "萬丹鄉",
                "長治鄉",
                "麟洛鄉",
                "九如鄉",
                "里港鄉",
                "鹽埔鄉",
                "高樹鄉",
                "萬巒鄉",
                "內埔鄉",
                "竹田鄉",
                "新埤鄉",
                "枋寮鄉",
                "新園鄉",
                "崁頂鄉",
                "林邊鄉",
                "南州鄉",
                "佳冬鄉",
                "琉球鄉",
                "車城鄉",
                "滿州鄉",
                "枋山鄉",
                "霧台鄉",
                "瑪家鄉",
                "泰武鄉",
                "來義鄉",
                "春日鄉",
                "獅子鄉",
                "牡丹鄉",
                "三地門鄉"
            )
            val yilanDistricts = arrayOf(
                "宜蘭市",
                "羅東鎮",
                "蘇澳鎮",
                "頭城鎮",
                "礁溪鄉",
                "壯圍鄉",
                "員山鄉",
                "冬山鄉",
                "五結鄉",
                "三星鄉",
                "大同鄉",
                "南澳鄉"
            )
            val hualienDistricts = arrayOf(
                "花蓮市",
                "鳳林鎮",
                "玉里鎮",
                "新城鄉",
                "吉安鄉",
                "壽豐鄉",
                "秀林鄉",
                "光復鄉",
                "豐濱鄉",
                "瑞穗鄉",
                "萬榮鄉",
                "富里鄉",
                "卓溪鄉"
            )
            val taitungDistricts = arrayOf(
                "台東市",
                "成功鎮",
                "關山鎮",
                "長濱鄉",
                "海端鄉",
                "池上鄉",
                "東河鄉",
                "鹿野鄉",
                "延平鄉",
                "卑南鄉",
                "金峰鄉",
                "大武鄉",
                "達仁鄉",
                "綠島鄉",
                "蘭嶼鄉",
                "太麻里鄉"
            )
            val penghuDistricts = arrayOf(
                "馬公市",
                "湖西鄉",
                "白沙鄉",
                "西嶼鄉",
                "望安鄉",
                "七美鄉"
            )
            val kinmenDistricts = arrayOf(
                "金城鎮",
                "金湖鎮",
                "金沙鎮",
                "金寧鄉",
                "烈嶼鄉",
                "烏坵鄉"
            )
            val lienchiangDistricts = arrayOf(
                "南竿鄉",
                "北竿鄉",
                "莒光鄉",
                "東引鄉"
            )

            val cityDistricts =
                mapOf(
                    "台北市" to taipeiDistricts,
                    "新北市" to newTaipeiDistricts,
                    "基隆市" to keelungDistricts,
                    "桃園市" to taoyuanDistricts,
                    "新竹縣" to hsinchuCountyDistricts,
                    "新竹市" to hsinchuCityDistricts,
                    "苗栗縣" to miaoliDistricts,
                    "台中市" to taichungDistricts,
                    "南投縣" to nantouDistricts,
                    "彰化縣" to changhuaDistricts,
                    "雲林縣" to yunlinDistricts,
                    "嘉義縣" to chiayiCountyDistricts,
                    "嘉義市" to chiayiCityDistricts,
                    "台南市" to tainanDistricts,
                    "高雄市" to kaohsiungDistricts,
                    "屏東縣" to pingtungDistricts,
                    "宜蘭縣" to yilanDistricts,
                    "花蓮縣" to hualienDistricts,
                    "台東縣" to taitungDistricts,
                    "澎湖縣" to penghuDistricts,
                    "金門縣" to kinmenDistricts,
                    "連江縣" to lienchiangDistricts
                )

            // Looks up the districts for the current city; the result is null when city is empty
            // or not a key.
            val districts = cityDistricts[city]

            val builder2 = AlertDialog.Builder(this)
            builder2.setTitle(getString(R.string.district))
            builder2.setItems(districts) { dialog, which ->
                dialog.dismiss()
                // which is the index the user tapped in the districts array shown by this dialog.
                findViewById<TextView>(R.id.text_live_dist).text = districts!![which]
                district = districts!![which]
                printLog("dist: $district")
                updateSubmitState()
            }
            builder2.show()
        }

        // birthday
        findViewById<ImageView>(R.id.image_birthday).setOnClickListener {
            // 防止連點兩次快速開啟第二次
            val currentTime = System.currentTimeMillis()
            // A tap within 1000 ms of the last opening is ignored, so a double tap cannot open two
            // pickers.
            if (currentTime - lastPickerOpenTime <= 1000L) {
                return@setOnClickListener
            }

            // Today's date only seeds the constructor; each branch below resets the shown date
            // with updateDate.
            val calendar = Calendar.getInstance()
            val year: Int = calendar.get(Calendar.YEAR)
            val month: Int = calendar.get(Calendar.MONTH)
            val day: Int = calendar.get(Calendar.DAY_OF_MONTH)
            val datePickerDialog = DatePickerDialog(this, R.style.DatePickerStyle, { view, pickedYear2, pickedMonth2, pickedDay2 ->
                pickedYear = pickedYear2
                pickedMonth = pickedMonth2
                pickedDay = pickedDay2
                findViewById<TextView>(R.id.birthday).text =
                    String.format(Locale.getDefault(), "%d/%02d/%02d", pickedYear, pickedMonth + 1, pickedDay)
                // Clearing the mask makes the picked text compare directly with originalBirthday,
                // both here and at submit.
                maskedBirthday = ""
                updateSubmitState()
            }, year, month, day)
            val now = System.currentTimeMillis()
            // Dates after the current moment cannot be picked.
            datePickerDialog.datePicker.maxDate = now
            var currentText: String = findViewById<TextView>(R.id.birthday).text.toString()
            // A masked birthday is swapped for the full original, so its day can be parsed below.
            if(maskedBirthday != "" && maskedBirthday == currentText) {
                currentText = originalBirthday
            }
            // A date picked earlier in the session wins over the text in the view.
            if (pickedYear != -1 && pickedMonth != -1 && pickedDay != -1) {
                datePickerDialog.datePicker.updateDate(pickedYear, pickedMonth, pickedDay)
            } else {
                // Runs only when the text has two different "/" positions; "1990/05/17" gives t1 4
                // and t2 7, so year 1990, month 4 (0-based) and day 17.
                if (currentText.indexOf("/") < currentText.lastIndexOf("/")) {
                    val t1 = currentText.indexOf("/")
                    val t2 = currentText.lastIndexOf("/")
                    pickedYear = currentText.substring(0, t1).toInt()
                    pickedMonth = currentText.substring(t1 + 1, t2).toInt() - 1
                    pickedDay = currentText.substring(t2 + 1, currentText.length).toInt()
                    datePickerDialog.datePicker.updateDate(pickedYear, pickedMonth, pickedDay)
                } else {
                    // With no picked date and no parsable text, the picker opens at 1 January 1990
                    // (month 0).
                    datePickerDialog.datePicker.updateDate(1990, 0, 1)
                }
            }
            datePickerDialog.show()
            // Recorded after show, so the one-second window starts when the dialog opens.
            lastPickerOpenTime = System.currentTimeMillis();
        }

        // submit
        findViewById<Button>(R.id.btn_send).setOnClickListener {
            // 先隱藏键盘
            val view = this.currentFocus
            // Hides the soft keyboard for the focused view first, so it does not cover the dialogs
            // that follow.
            view?.run {
                val inputManager: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(this.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }

            // When nothing has changed, the send button just closes the screen.
            if(isFormValid) {
                // 檢查輸入格式是否正確
                var allow = true

                // Blank text becomes null; a birthday still in masked form is mapped back to the
                // full original, just as updateSubmitState does.
                val birthdayFromPicker = if(findViewById<TextView>(R.id.birthday).text.toString().trim().isEmpty()) {
                    null
                }
                else{
                    findViewById<TextView>(R.id.birthday).text.toString().trim()
                }
                var needUpdateBirthday = birthdayFromPicker
                if(maskedBirthday != "" && birthdayFromPicker == maskedBirthday) {
                    needUpdateBirthday = originalBirthday
                }

                val nameFromEditText = if(findViewById<EditText>(R.id.name).text.toString().trim().isEmpty()) {
                    null
                }
                else{
                    findViewById<EditText>(R.id.name).text.toString().trim()
                }
                // The same rules as updateSubmitState apply: the masked text or any text with an
                // asterisk falls back to originalName.
                var needUpdateName = nameFromEditText
                if(maskedName != "" && nameFromEditText == maskedName) {
                    needUpdateName = originalName
                }

                if(needUpdateName != null && needUpdateName.contains("*")){
                    needUpdateName = originalName
                }

                val emailFromEditText = if(findViewById<EditText>(R.id.email).text.toString().trim().isEmpty()) {
                    null
                }
                else{
                    findViewById<EditText>(R.id.email).text.toString().trim()
                }

                // Blank password fields become null, so two empty fields count as matching in the
                // check below.
                val passwordFromEditText = if(findViewById<EditText>(R.id.password).text.toString().trim().isEmpty()) {
                    null
                }
                else{
                    findViewById<EditText>(R.id.password).text.toString().trim()
                }

                val passwordAgainFromEditText = if(findViewById<EditText>(R.id.password_again).text.toString().trim().isEmpty()) {
                    null
                }
                else{
                    findViewById<EditText>(R.id.password_again).text.toString().trim()
                }

                // The checks run in order and only the first failure shows a dialog: password
                // format (only when one was typed), password match, name, birthday, city and
                // district, email present, email format.
                if (!passwordFromEditText.isNullOrEmpty() && !isValidPassword(passwordFromEditText)) {
                    allow = false
                    val info = getString(R.string.popup_info)
                    val msg = getString(R.string.password_error)
                    showCustomDialogOnUi(this, R.layout.dialog_center_button, info, msg) {
                        dismissDialogHelper()
                    }
                } else if (passwordAgainFromEditText != passwordFromEditText) {
                    allow = false
                    val info = getString(R.string.popup_info)
                    val msg = getString(R.string.password_unMatch)
                    showCustomDialogOnUi(this, R.layout.dialog_center_button, info, msg) {
                        dismissDialogHelper()
                    }
                } else if (needUpdateName.isNullOrEmpty()) {
                    allow = false
                    val info = getString(R.string.popup_info)
                    val msg = getString(R.string.name_empty)
                    showCustomDialogOnUi(this, R.layout.dialog_center_button, info, msg) {
                        dismissDialogHelper()
                    }
                } else if (needUpdateBirthday.isNullOrEmpty()) {
                    allow = false
                    val info = getString(R.string.popup_info)
                    val msg = getString(R.string.birthday_empty)
                    showCustomDialogOnUi(this, R.layout.dialog_center_button, info, msg) {
                        dismissDialogHelper()
                    }
                } else if (city.isEmpty() || district.isEmpty()) {
                    allow = false
                    val info = getString(R.string.popup_info)
                    val msg = getString(R.string.live_empty)
                    showCustomDialogOnUi(this, R.layout.dialog_center_button, info, msg) {
                        dismissDialogHelper()
                    }
                } else if (emailFromEditText.isNullOrEmpty()) {
                    allow = false
                    val info = getString(R.string.popup_info)
                    val msg = getString(R.string.email_empty)
                    showCustomDialogOnUi(this, R.layout.dialog_center_button, info, msg) {
                        dismissDialogHelper()
                    }
                } else if (!CommonUtil.isValidEmail(emailFromEditText)) {
                    allow = false
                    val info = getString(R.string.popup_info)
                    val msg = getString(R.string.email_error)
                    showCustomDialogOnUi(this, R.layout.dialog_center_button, info, msg) {
                        dismissDialogHelper()
                    }
                }

                // The request is built only when every check passed; otherwise the handler returns
                // after the error dialog.
                if(allow) {
                    // The identity is sent only while the ID is unbound; a bound ID sends null.
                    val identity = if(!idBound) idCard else null

                    // township holds the city and city2 holds the district; they go into
                    // ConsumerInfo in that order as the fifth and sixth arguments.
                    val township = if (city.isEmpty()) null else city
                    val city2 = if (district.isEmpty()) null else district

                    val consumerInfo = ConsumerUpdateInfoData.ConsumerInfo(
                        emailFromEditText,
                        null,
                        passwordFromEditText,
                        passwordAgainFromEditText,
                        township,
                        city2,
                        identity,
                        needUpdateName,
                        needUpdateBirthday
                    )

                    // Stored in the field so that submitConsumerUpdate, which runs later from the
                    // confirm dialog, serializes this exact request.
                    consumerUpdateInfoData = ConsumerUpdateInfoData("C", consumerInfo)
                }
                else{
                    return@setOnClickListener
                }

                // 顯示確認彈窗 後打api
                val name = consumerUpdateInfoData.consumer.name
                val phone = null
                val birthday = consumerUpdateInfoData.consumer.birthday
                val location = consumerUpdateInfoData.consumer.city + consumerUpdateInfoData.consumer.area
                val email = consumerUpdateInfoData.consumer.email
                showPersonalInfoDialog(name, phone, birthday!!, location, email) {
                    submitConsumerUpdate(this)
                }
            }
            else {
                // 返回
                finish()
            }
        }

        // id card binding, reloads the account info when done
        findViewById<Button>(R.id.btn_idCard_edit).setOnClickListener {
            // Passes the 10-character identity, or an empty string when none was kept, and reloads
            // the profile when binding completes so idBound and the button state refresh.
            showIdBindingDialog(originalIdCard) {
                fetchConsumerInfo()
            }
        }

        // Paired with clearSecureFlag in onDestroy.
        setSecureFlag()
    }

    /**
     * Serializes consumerUpdateInfoData to JSON with Gson, shows the loading view on the given
     * context, and posts the body with the stored authorization token. The response is handled by
     * AccountInfoUpdateCallback, which is given this activity.
     */
    fun submitConsumerUpdate(activityContext: Context) {
        /** arguments*/
        val authorization = getPref("authorization", "")
        val requestInfo = Gson().toJson(consumerUpdateInfoData)

        /** showLoadingView*/
        val strLoading: String = getString(R.string.loading)
        showLoading(activityContext, strLoading)

        /** call*/
        ApiRequests
            .postAuthorizedBodyY(authorization, requestInfo, AccountInfoUpdateCallback(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        clearSecureFlag()
    }

    override fun onPause() {
        super.onPause()
        // Runs the same zoom animation for both the entering and the exiting side of the
        // transition.
        overridePendingTransition(R.anim.pix_zoom_in, R.anim.pix_zoom_in)
    }

    /**
     * Keeps the first prefixToShow and the last suffixToShow characters and replaces every other
     * one with "*", so the output always has the same length as the input. If the two counts cover
     * the whole string, nothing is masked; an empty string gives an empty result, and a null
     * target throws because of the !! assertion. Example: "0912345678" with 4 and 3 gives
     * "0912***678".
     */
    fun maskText(target: String?, prefixToShow: Int, suffixToShow: Int): String {
        val masked = StringBuilder()
        for (i in target!!.indices) {
            when {
                i < prefixToShow -> {
                    masked.append(target[i])
                }

                // For length 10 with suffixToShow 3 the bound is 6, so indices 7 to 9 are kept.
                i > target.length - 1 - suffixToShow -> {
                    masked.append(target[i])
                }

                else -> {
                    masked.append("*")
                }
            }
        }
        return masked.toString()
    }

    companion object {
        /** callback 記錄 API 回應用 */
        fun logMessage(activity: AccountInfoActivity, message: String) {
            activity.logMessage(message)
        }
    }
}
