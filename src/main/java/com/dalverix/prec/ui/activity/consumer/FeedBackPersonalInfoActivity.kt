/*
 * Drives a screen where a consumer reviews and edits personal details (name, ID number, birthday,
 * city and district, email) and submits them to the server. On creation it reads text extras from
 * the intent, wires the pickers and the submit button, and starts an account-info request whose
 * callback receives the activity. Pickers and form checks write their results into the activity's
 * fields, which the submit handler then combines with the current field text. After validation and
 * a confirmation dialog, the data is serialized with Gson and sent with the stored authorization
 * token.
 */
package com.dalverix.prec.ui.activity.consumer

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ConsumerUpdateInfoData
import com.dalverix.prec.ui.BaseActivity
import app.api.ApiRequests
import app.config.model.CommonUtil
import app.consumer.coupon.AccountInfoCallback
import app.consumer.coupon.IdCardUpperCaseWatcher2
import app.consumer.coupon.UpdateAccountInfoCallback2
import java.util.Calendar
import java.util.Locale

class FeedBackPersonalInfoActivity : BaseActivity() {

    /**
     * Assigned only by the submit handler, just before the confirmation dialog opens, and read
     * again when the user confirms; reading it before the first successful validation throws.
     */
    lateinit var consumerUpdateInfoData: ConsumerUpdateInfoData
    /**
     * When true, submitting requires a non-blank ID number that passes the resident-certificate
     * check before any other field is checked.
     */
    var checkIdCard: Boolean = false
    var authToken: String? = null
    /**
     * Timestamp of the last birthday-picker opening, used to ignore taps that come within one
     * second of it.
     */
    var lastClickTime = 0L

    var notice = ""
    var finishMessage = ""
    var version = ""

    /**
     * City and district chosen in the pickers; an empty string means nothing is chosen yet, and
     * choosing a city always clears the district.
     */
    var liveCity = ""
    var liveDistrict = ""
    var idCard = ""
    /**
     * The -1 values mean no date is known yet. The month is zero-based, as the date picker
     * expects.
     */
    var birthYear = -1
    var birthMonth = -1
    var birthDay = -1
    var name = ""
    /**
     * A masked value is compared with the on-screen text. When they match, the user has not edited
     * the field, so the stored real value is used.
     */
    var maskedName = ""
    var birthday = ""
    var maskedBirthday = ""

    // Keeps the first leftKeep and the last rightKeep characters and masks the rest with '*'
    fun maskMiddle(input: String?, leftKeep: Int, rightKeep: Int): String {
        // Worked example: input "ABCDEF" with leftKeep 1 and rightKeep 2. Indices below 1 are
        // kept, and so are indices above 6-1-2=3, which gives "A***EF". If leftKeep plus rightKeep
        // covers the whole length, nothing is masked.
        val sb = StringBuilder()
        for (i in input!!.indices) {
            sb.append(if (i < leftKeep || i > input.length - 1 - rightKeep) input[i] else '*')
        }
        return sb.toString()
    }

    /**
     * Does not call super, so pressing back only shows the notice text taken from the intent and
     * does not close the screen by itself.
     */
    override fun onBackPressed() {
        showMessage(notice)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131427381)
        // Missing extras become empty strings, so later code never sees null for these three
        // values.
        notice = intent.getStringExtra("notice") ?: ""
        version = intent.getStringExtra("ver") ?: ""
        finishMessage = intent.getStringExtra("finishMsg") ?: ""

        // The watcher gets the activity so it can act on the ID field's text while the user types.
        findViewById<EditText>(R.id.idCard).addTextChangedListener(IdCardUpperCaseWatcher2(this))

        // Each listener passes the activity into a companion function explicitly, because those
        // functions are static and keep no state of their own.
        findViewById<ImageView>(R.id.image_live_city).setOnClickListener { view -> onCityPickClick(this, view) }
        findViewById<ImageView>(R.id.image_live_dist).setOnClickListener { view -> onDistrictPickClick(this, view) }
        findViewById<ImageView>(R.id.image_birthday).setOnClickListener { view -> onBirthdayPickClick(this, view) }
        findViewById<Button>(R.id.btn_send).setOnClickListener { view -> onSubmitClick(this, view) }

        // This local token shadows the authToken field, which stays null here. The loading
        // indicator is shown before the request starts so it covers the wait for the account-info
        // callback.
        val authToken = getPref("authorization", "")
        showLoading(this, getString(R.string.loading))
        ApiRequests.getAccountInfo(authToken, AccountInfoCallback(this))
    }

    companion object {
        /**
         * Choosing a city resets the district text, hint and field, and enables the district
         * picker. This keeps a district from one city from staying paired with another city.
         */
        private fun onCityPickClick(activity: FeedBackPersonalInfoActivity, view: View) {
            val cities = arrayOf(
                "台北市", "新北市", "基隆市", "桃園市", "新竹縣", "新竹市", "苗栗縣", "台中市",
                "南投縣", "彰化縣", "雲林縣", "嘉義縣", "嘉義市", "台南市", "高雄市", "屏東縣",
                "宜蘭縣", "花蓮縣", "台東縣", "澎湖縣", "金門縣", "連江縣"
            )
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(activity.getString(2131689765))
                .setItems(cities) { dialog, which ->
                    dialog.dismiss()
                    activity.findViewById<TextView>(R.id.text_live_city).text = cities[which]
                    activity.liveCity = cities[which]
                    activity.logMessage("city: ${activity.liveCity}")
                    activity.findViewById<ImageView>(R.id.image_live_dist).isEnabled = true
                    activity.findViewById<TextView>(R.id.text_live_dist).text = ""
                    activity.findViewById<TextView>(R.id.text_live_dist).hint = activity.getString(2131689766)
                    activity.liveDistrict = ""
                }
                .show()
        }

        private fun onDistrictPickClick(activity: FeedBackPersonalInfoActivity, view: View) {
            val districtsMap = mapOf(
                "台北市" to arrayOf("中正區", "大同區", "中山區", "萬華區", "信義區", "松山區", "大安區", "南港區", "北投區", "內湖區", "士林區", "文山區"),
                "新北市" to arrayOf("板橋區", "新莊區", "泰山區", "林口區", "淡水區", "金山區", "八里區", "萬里區", "石門區", "三芝區", "瑞芳區", "汐止區", "平溪區", "貢寮區", "雙溪區", "深坑區", "石碇區", "新店區", "坪林區", "烏來區", "中和區", "永和區", "土城區", "三峽區", "樹林區", "鶯歌區", "三重區", "蘆洲區", "五股區"),
                "基隆市" to arrayOf("仁愛區", "中正區", "信義區", "中山區", "安樂區", "暖暖區", "七堵區"),
                "桃園市" to arrayOf("桃園區", "中壢區", "平鎮區", "八德區", "楊梅區", "蘆竹區", "龜山區", "龍潭區", "大溪區", "大園區", "觀音區", "新屋區", "復興區"),
                "新竹縣" to arrayOf("竹北市", "竹東鎮", "新埔鎮", "關西鎮", "峨眉鄉", "寶山鄉", "北埔鄉", "橫山鄉", "芎林鄉", "湖口鄉", "新豐鄉", "尖石鄉", "五峰鄉"),
                "新竹市" to arrayOf("東區", "北區", "香山區"),
                "苗栗縣" to arrayOf("苗栗市", "通霄鎮", "苑裡鎮", "竹南鎮", "頭份市", "後龍鎮", "卓蘭鎮", "西湖鄉", "頭屋鄉", "公館鄉", "銅鑼鄉", "三義鄉", "造橋鄉", "三灣鄉", "南庄鄉", "大湖鄉", "獅潭鄉", "泰安鄉"),
                "台中市" to arrayOf("中區", "東區", "南區", "西區", "北區", "北屯區", "西屯區", "南屯區", "太平區", "大里區", "霧峰區", "烏日區", "豐原區", "后里區", "東勢區", "石岡區", "新社區", "和平區", "神岡區", "潭子區", "大雅區", "大肚區", "龍井區", "沙鹿區", "梧棲區", "清水區", "大甲區", "外埔區", "大安區"),
                "南投縣" to arrayOf("南投市", "埔里鎮", "草屯鎮", "竹山鎮", "集集鎮", "名間鄉", "鹿谷鄉", "中寮鄉", "魚池鄉", "國姓鄉", "水里鄉", "信義鄉", "仁愛鄉"),
                "彰化縣" to arrayOf("彰化市", "員林市", "和美鎮", "鹿港鎮", "溪湖鎮", "二林鎮", "田中鎮", "北斗鎮", "花壇鄉", "芬園鄉", "大村鄉", "永靖鄉", "伸港鄉", "線西鄉", "福興鄉", "秀水鄉", "埔心鄉", "埔鹽鄉", "大城鄉", "芳苑鄉", "竹塘鄉", "社頭鄉", "二水鄉", "田尾鄉", "埤頭鄉", "溪州鄉"),
                "雲林縣" to arrayOf("斗六市", "斗南鎮", "虎尾鎮", "西螺鎮", "土庫鎮", "北港鎮", "莿桐鄉", "林內鄉", "古坑鄉", "大埤鄉", "崙背鄉", "二崙鄉", "麥寮鄉", "台西鄉", "東勢鄉", "褒忠鄉", "四湖鄉", "口湖鄉", "水林鄉", "元長鄉"),
                "嘉義縣" to arrayOf("太保市", "朴子市", "布袋鎮", "大林鎮", "民雄鄉", "溪口鄉", "新港鄉", "六腳鄉", "東石鄉", "義竹鄉", "鹿草鄉", "水上鄉", "中埔鄉", "竹崎鄉", "梅山鄉", "番路鄉", "大埔鄉", "阿里山鄉"),
                "嘉義市" to arrayOf("東區", "西區"),
                "台南市" to arrayOf("中西區", "東區", "南區", "北區", "安平區", "安南區", "永康區", "歸仁區", "新化區", "左鎮區", "玉井區", "楠西區", "南化區", "仁德區", "關廟區", "龍崎區", "官田區", "麻豆區", "佳里區", "西港區", "七股區", "將軍區", "學甲區", "北門區", "新營區", "後壁區", "白河區", "東山區", "六甲區", "下營區", "柳營區", "鹽水區", "善化區", "大內區", "山上區", "新市區", "安定區"),
                "高雄市" to arrayOf("楠梓區", "左營區", "鼓山區", "三民區", "鹽埕區", "前金區", "新興區", "苓雅區", "前鎮區", "小港區", "旗津區", "鳳山區", "大寮區", "鳥松區", "林園區", "仁武區", "大樹區", "大社區", "岡山區", "路竹區", "橋頭區", "梓官區", "彌陀區", "永安區", "燕巢區", "田寮區", "阿蓮區", "茄萣區", "湖內區", "旗山區", "美濃區", "內門區", "杉林區", "甲仙區", "六龜區", "茂林區", "桃源區", "那瑪夏區"),
                "屏東縣" to arrayOf("屏東市", "潮州鎮", "東港鎮", "恆春鎮", "萬丹鄉", "長治鄉", "麟洛鄉", "九如鄉", "里港鄉", "鹽埔鄉", "高樹鄉", "萬巒鄉", "內埔鄉", "竹田鄉", "新埤鄉", "枋寮鄉", "新園鄉", "崁頂鄉", "林邊鄉", "南州鄉", "佳冬鄉", "琉球鄉", "車城鄉", "滿州鄉", "枋山鄉", "霧台鄉", "瑪家鄉", "泰武鄉", "來義鄉", "春日鄉", "獅子鄉", "牡丹鄉", "三地門鄉"),
                "宜蘭縣" to arrayOf("宜蘭市", "羅東鎮", "蘇澳鎮", "頭城鎮", "礁溪鄉", "壯圍鄉", "員山鄉", "冬山鄉", "五結鄉", "三星鄉", "大同鄉", "南澳鄉"),
                "花蓮縣" to arrayOf("花蓮市", "鳳林鎮", "玉里鎮", "新城鄉", "吉安鄉", "壽豐鄉", "秀林鄉", "光復鄉", "豐濱鄉", "瑞穗鄉", "萬榮鄉", "富里鄉", "卓溪鄉"),
                "台東縣" to arrayOf("台東市", "成功鎮", "關山鎮", "長濱鄉", "海端鄉", "池上鄉", "東河鄉", "鹿野鄉", "延平鄉", "卑南鄉", "金峰鄉", "大武鄉", "達仁鄉", "綠島鄉", "蘭嶼鄉", "太麻里鄉"),
                "澎湖縣" to arrayOf("馬公市", "湖西鄉", "白沙鄉", "西嶼鄉", "望安鄉", "七美鄉"),
                "金門縣" to arrayOf("金城鎮", "金湖鎮", "金沙鎮", "金寧鄉", "烈嶼鄉", "烏坵鄉"),
                "連江縣" to arrayOf("南竿鄉", "北竿鄉", "莒光鄉", "東引鄉")
            )
            // The district list is looked up by the exact city string stored by the city picker,
            // so the map keys must match the city array's entries character for character.
            val districts = districtsMap[activity.liveCity]
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(activity.getString(2131689766))
                .setItems(districts) { dialog, which ->
                    dialog.dismiss()
                    // The selected index comes from the same array the dialog displayed, so it
                    // always falls inside that array.
                    activity.findViewById<TextView>(R.id.text_live_dist).text = districts!![which]
                    activity.liveDistrict = districts[which]
                    activity.logMessage("dist: ${activity.liveDistrict}")
                }
                .show()
        }

        private fun onBirthdayPickClick(activity: FeedBackPersonalInfoActivity, view: View) {
            // Taps within 1000 ms of the previous opening are ignored, which keeps rapid taps from
            // stacking several date dialogs.
            if (System.currentTimeMillis() - activity.lastClickTime > 1000L) {
                val calendar = Calendar.getInstance()
                val datePickerDialog = DatePickerDialog(
                    activity,
                    2131755230,
                    { datePicker, year, month, day -> onDateSet(activity, datePicker, year, month, day) },
                    calendar[Calendar.YEAR],
                    calendar[Calendar.MONTH],
                    calendar[Calendar.DAY_OF_MONTH]
                )
                val today = System.currentTimeMillis()
                // The latest selectable date is set to now, so a birthday in the future cannot be
                // picked.
                datePickerDialog.datePicker.maxDate = today
                // If the field still shows the masked birthday, the real stored birthday is parsed
                // instead, so the picker opens on the actual date rather than failing on mask
                // characters.
                var existingBirthday = activity.findViewById<TextView>(R.id.birthday).text.toString()
                if (activity.maskedBirthday != "" && activity.maskedBirthday == existingBirthday) {
                    existingBirthday = activity.birthday
                }
                // The initial date is chosen in priority order: a date already held in the fields,
                // then the date parsed from the field text, then 1 January 1990.
                if (activity.birthYear != -1 && activity.birthMonth != -1 && activity.birthDay != -1) {
                    datePickerDialog.datePicker.updateDate(activity.birthYear, activity.birthMonth, activity.birthDay)
                } else if (existingBirthday.indexOf("/") < existingBirthday.lastIndexOf("/")) {
                    val idx1 = existingBirthday.indexOf("/")
                    val idx2 = existingBirthday.lastIndexOf("/")
                    activity.birthYear = Integer.parseInt(existingBirthday.substring(0, idx1))
                    activity.birthMonth = Integer.parseInt(existingBirthday.substring(idx1 + 1, idx2)) - 1
                    activity.birthDay = Integer.parseInt(existingBirthday.substring(idx2 + 1, existingBirthday.length))
                    datePickerDialog.datePicker.updateDate(activity.birthYear, activity.birthMonth, activity.birthDay)
                } else {
                    datePickerDialog.datePicker.updateDate(1990, 0, 1)
                }
                datePickerDialog.show()
                // The timestamp is updated only after the dialog is shown, so the one-second
                // window starts from each actual opening.
                activity.lastClickTime = System.currentTimeMillis()
            }
        }

        /**
         * The picker's month is zero-based, so 1990, 4, 12 is displayed as "1990/05/12". Clearing
         * birthday and maskedBirthday makes submit send the newly picked text as it is, instead of
         * swapping in the stored value.
         */
        private fun onDateSet(activity: FeedBackPersonalInfoActivity, datePicker: DatePicker, year: Int, month: Int, day: Int) {
            activity.birthYear = year
            activity.birthMonth = month
            activity.birthDay = day
            activity.findViewById<TextView>(R.id.birthday).text =
                String.format(Locale.getDefault(), "%d/%02d/%02d", year, month + 1, day)
            activity.birthday = ""
            activity.maskedBirthday = ""
        }

        private fun onSubmitClick(activity: FeedBackPersonalInfoActivity, view: View) {
            // Hides the soft keyboard from whichever view has focus so the dialogs that follow are
            // not covered; nothing happens if no view is focused.
            val viewInput = activity.currentFocus
            if (viewInput != null) {
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(viewInput.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }

            var onePass = true
            // A blank or whitespace-only field becomes null, so the emptiness checks below treat
            // it as missing.
            val idCard = if (activity.findViewById<EditText>(R.id.idCard).text.toString().trim().isEmpty()) {
                null
            } else {
                activity.findViewById<EditText>(R.id.idCard).text.toString().trim()
            }
            val birthday = if (activity.findViewById<TextView>(R.id.birthday).text.toString().trim().isEmpty()) {
                null
            } else {
                var birthdayText: String? = activity.findViewById<TextView>(R.id.birthday).text.toString().trim()
                // An untouched masked birthday is replaced by the stored real birthday before it
                // is validated and sent.
                if (activity.maskedBirthday != "" && birthdayText == activity.maskedBirthday) {
                    birthdayText = activity.birthday
                }
                birthdayText
            }

            var name: String? = if (activity.findViewById<EditText>(R.id.name).text.toString().trim().isEmpty()) {
                null
            } else {
                activity.findViewById<EditText>(R.id.name).text.toString().trim()
            }
            // Same unmasking as for the birthday. A name equal to the stored masked name is
            // swapped for the stored real name.
            if (activity.maskedName != "" && name == activity.maskedName) {
                name = activity.name
            }

            // A name that still contains the mask falls back to the stored one
            if (name != null && name.contains("*")) {
                name = activity.name
            }

            // An ID failure returns at once, so none of the later checks runs. When the ID passes,
            // it is stored on the activity, and that stored value is the one placed in the
            // request.
            if (activity.checkIdCard) {
                if (idCard.isNullOrEmpty()) {
                    val title = activity.getString(2131689915)
                    val msg = activity.getString(R.string.idCard_empty)
                    activity.showCustomDialog(activity, 2131427488, title, msg) { view -> onIdCardEmptyConfirm(activity, view) }
                    return
                } else if (!CommonUtil.isValidResidentCertificate(idCard)) {
                    val title = activity.getString(2131689915)
                    val msg = activity.getString(R.string.idCard_ROC_error)
                    activity.showCustomDialog(activity, 2131427488, title, msg) { view -> onRocErrorConfirm(activity, view) }
                    return
                } else {
                    activity.idCard = idCard
                }
            }

            val email = if (activity.findViewById<EditText>(R.id.email).text.toString().trim().isEmpty()) {
                null
            } else {
                activity.findViewById<EditText>(R.id.email).text.toString().trim()
            }

            // Only the first failing check shows a dialog, in this order: name, birthday, city and
            // district together, email empty, email format. Any failure sets onePass to false, so
            // nothing is sent.
            if (name.isNullOrEmpty()) {
                val title = activity.getString(2131689915)
                val msg = activity.getString(R.string.name_empty)
                activity.showCustomDialog(activity, 2131427488, title, msg) { view -> onNameEmptyConfirm(activity, view) }
                onePass = false
            } else if (birthday.isNullOrEmpty()) {
                val title = activity.getString(2131689915)
                val msg = activity.getString(R.string.birthday_empty)
                activity.showCustomDialog(activity, 2131427488, title, msg) { view -> onBirthdayErrorConfirm(activity, view) }
                onePass = false
            } else if (!(activity.liveCity.isNotEmpty() && activity.liveDistrict.isNotEmpty())) {
                val title = activity.getString(2131689915)
                val msg = activity.getString(R.string.live_empty)
                activity.showCustomDialog(activity, 2131427488, title, msg) { view -> onLiveErrorConfirm(activity, view) }
                onePass = false
            } else if (email.isNullOrEmpty()) {
                val title = activity.getString(2131689915)
                val msg = activity.getString(R.string.email_empty)
                activity.showCustomDialog(activity, 2131427488, title, msg) { view -> onEmailEmptyConfirm(activity, view) }
                onePass = false
            } else if (!CommonUtil.isValidEmail(email)) {
                val title = activity.getString(2131689915)
                val msg = activity.getString(R.string.email_error)
                activity.showCustomDialog(activity, 2131427488, title, msg) { view -> onEmailErrorConfirm(activity, view) }
                onePass = false
            }

            if (onePass) {
                val idCardEditText = if (activity.findViewById<EditText>(R.id.idCard).text.toString().trim().isEmpty()) "" else activity.findViewById<EditText>(R.id.idCard).text.toString().trim()
                // Empty city or district becomes null in the request. The name and birthday passed
                // here are the unmasked values worked out above.
                val info = ConsumerUpdateInfoData.ConsumerInfo(
                    email,
                    null,
                    "",
                    "",
                    if (activity.liveCity.isEmpty()) null else activity.liveCity,
                    if (activity.liveDistrict.isEmpty()) null else activity.liveDistrict,
                    activity.idCard,
                    name,
                    birthday
                )
                // The finished object is kept on the activity because the confirm action runs
                // later and reads it from there.
                activity.consumerUpdateInfoData = ConsumerUpdateInfoData("C", info)
                val city = activity.consumerUpdateInfoData.consumer.city
                val area = activity.consumerUpdateInfoData.consumer.area
                // The location shown in the dialog is city and district joined with no separator,
                // for example "台北市" followed by "中正區".
                val address = "$city$area"
                val emailDisplay = activity.consumerUpdateInfoData.consumer.email
                // The birthday is force-unwrapped here, which holds because validation has already
                // rejected a null or empty birthday. Data is sent only when the user confirms this
                // dialog.
                activity.showPersonalInfoDialog(
                    activity.consumerUpdateInfoData.consumer.name,
                    null,
                    activity.consumerUpdateInfoData.consumer.birthday!!,
                    address,
                    emailDisplay
                ) { submitToServer(activity) }
            }
        }

        /**
         * This handler and each confirm handler below only dismiss the error dialog, so the user
         * returns to the form with all entries kept.
         */
        private fun onNameEmptyConfirm(activity: FeedBackPersonalInfoActivity, view: View) {
            activity.dismissDialogHelper()
        }

        private fun onBirthdayErrorConfirm(activity: FeedBackPersonalInfoActivity, view: View) {
            activity.dismissDialogHelper()
        }

        private fun onLiveErrorConfirm(activity: FeedBackPersonalInfoActivity, view: View) {
            activity.dismissDialogHelper()
        }

        private fun onEmailEmptyConfirm(activity: FeedBackPersonalInfoActivity, view: View) {
            activity.dismissDialogHelper()
        }

        private fun onEmailErrorConfirm(activity: FeedBackPersonalInfoActivity, view: View) {
            activity.dismissDialogHelper()
        }

        private fun onIdCardEmptyConfirm(activity: FeedBackPersonalInfoActivity, view: View) {
            activity.dismissDialogHelper()
        }

        private fun onRocErrorConfirm(activity: FeedBackPersonalInfoActivity, view: View) {
            activity.dismissDialogHelper()
        }

        /**
         * Serializes the entire object built at submit time and sends it with the token stored
         * under "authorization", which defaults to an empty string. The loading indicator is shown
         * before the call, and the response goes to the callback, which holds the activity.
         */
        private fun submitToServer(activity: FeedBackPersonalInfoActivity) {
            val authToken = activity.getPref("authorization", "")
            val gson = Gson()
            val json = gson.toJson(activity.consumerUpdateInfoData)

            activity.showLoading(activity, activity.getString(R.string.loading))
            ApiRequests.updateAccountInfo(authToken, json, UpdateAccountInfoCallback2(activity))
        }
    }
}
