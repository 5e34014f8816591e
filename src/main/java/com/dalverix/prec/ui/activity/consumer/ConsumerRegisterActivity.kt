/*
 * Collects a consumer's email, national ID, name, birthday and city and district of residence,
 * checks them, asks for confirmation, and then posts them with the stored account and password as
 * JSON. Taps on the register button pass through onClickRegister, then applyRegister, then
 * submitRegister. The birthday also passes through the city, district and date pickers, which fill
 * the shared city, district and selected* fields. The district picker starts disabled and is
 * enabled only by choosing a city, and every city choice clears the district.
 */
package com.dalverix.prec.ui.activity.consumer

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.TextView

import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ConsumerAccountInfoData
import com.dalverix.prec.ui.BaseActivity

import app.api.ApiRequests
import app.config.model.CommonUtil
import app.consumer.coupon.IdCardUpperCaseWatcher
import app.consumer.coupon.UpdateAccountInfoCallback

import com.google.gson.Gson

import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import java.util.Calendar
import java.util.Locale

class ConsumerRegisterActivity : BaseActivity() {
    /**
     * Each view getter calls findViewById again on every access rather than caching, so these are
     * only usable after setContentView in onCreate.
     */
    private val phone get() = findViewById<TextView>(R.id.phone)
    private val apply_tips get() = findViewById<TextView>(R.id.apply_tips)
    private val image_live_dist get() = findViewById<ImageView>(R.id.image_live_dist)
    private val image_live_city get() = findViewById<ImageView>(R.id.image_live_city)
    private val image_birthday get() = findViewById<ImageView>(R.id.image_birthday)
    private val btn_register get() = findViewById<Button>(R.id.btn_register)
    private val idCard get() = findViewById<EditText>(R.id.idCard)
    private val name get() = findViewById<EditText>(R.id.name)
    private val birthday get() = findViewById<TextView>(R.id.birthday)
    private val email get() = findViewById<EditText>(R.id.email)
    private val text_live_city get() = findViewById<TextView>(R.id.text_live_city)
    private val text_live_dist get() = findViewById<TextView>(R.id.text_live_dist)
    /**
     * Overridden with an empty body and no call to super, so a back press does nothing on this
     * screen.
     */
    override fun onBackPressed() {
    }

    /**
     * Both are filled in onCreate from preferences; reading either before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var account: String
    lateinit var pwd: String
    /**
     * An empty string means nothing has been picked yet; validation in onClickRegister and the
     * null mapping in submitRegister both rely on this.
     */
    var city = ""
    var district = ""
    /**
     * -1 means no date has been picked; month follows the zero-based Calendar and DatePicker
     * convention, so January is 0.
     */
    var selectedYear = -1
    var selectedMonth = -1
    var selectedDay = -1

    // Time of the last birthday picker opening, used to ignore repeated taps
    var lastClickTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_consumer_register_personal_info)

        // Both are read with an empty-string default, so a missing preference leaves account and
        // pwd as "" rather than failing lateinit.
        account = getPref("userAccount", "")
        pwd = getPref("userPwd", "")

        // The phone field shows the account and is disabled, so the account cannot be edited here.
        phone.text = account
        phone.isEnabled = false
        apply_tips.text = CommonUtil.toSpanned(getString(R.string.unNeed_tips))

        // The district list is looked up by city, so the district icon stays disabled until
        // onClickSelectCity enables it.
        image_live_dist.isEnabled = false

        btn_register.setOnClickListener { onClickRegister(it) }
        image_live_city.setOnClickListener { onClickSelectCity(it) }
        image_live_dist.setOnClickListener { onClickSelectDistrict(it) }
        image_birthday.setOnClickListener { onClickSelectBirthday(it) }

        // IdCardUpperCaseWatcher is attached as a text watcher on the ID field, so it sees every
        // edit to that field.
        idCard.addTextChangedListener(
            IdCardUpperCaseWatcher(
                this
            )
        )
    }

    private fun onClickRegister(view: View) {
        logMessage("checkRegisterConsumerData")

        val fixName = name.text.toString().trim()
        val startDate = birthday.text.toString().trim()
        // A blank ID or email becomes null rather than "", so the checks below see null for an
        // empty field.
        val idCardNo = idCard.text.toString().let { if (it.trim().isEmpty()) null else it.trim() }
        val emailValue = email.text.toString().let { if (it.trim().isEmpty()) null else it.trim() }

        // The checks run in a fixed order, and the first failure shows its message and yields
        // false. With a blank email and a blank name, for example, only email_error is shown.
        val isInputValidate = let {
            if (emailValue.isNullOrEmpty() || !CommonUtil.isValidEmail(emailValue)) {
                showMessage(getString(R.string.email_error))
                false
            } else if (!CommonUtil.isValidNationalId(idCardNo)) {
                showMessage(getString(R.string.idCard_error))
                false
            } else if (fixName.isEmpty()) {
                showMessage(getString(R.string.name_empty))
                false
            } else if (startDate.isEmpty()) {
                showMessage(getString(R.string.birthday_empty))
                false
            } else if (city.isEmpty() || district.isEmpty()) {
                showMessage(getString(R.string.live_empty))
                false
            } else true
        }

        // applyRegister is reached only when every check passed.
        if (isInputValidate) applyRegister(view)
    }

    private fun applyRegister(view: View) {
        // The form is read again here. This method is called only after validation, so the
        // birthday text is non-blank and the startDate!! below does not throw. The address shown
        // is city + district joined with no separator, for example "台北市" + "中正區" gives "台北市中正區".
        val fixName = name.text.toString().let { if (it.trim().isEmpty()) null else it.trim() }
        val startDate =
            birthday.text.toString().let { if (it.trim().isEmpty()) null else it.trim() }
        val idCardNo = idCard.text.toString().let { if (it.trim().isEmpty()) null else it.trim() }
        val emailValue = email.text.toString().trim()

        // The account is only sent once the user confirms the entered data
        showPersonalInfoDialog(
            fixName,
            idCardNo,
            startDate!!,
            city + district,
            emailValue
        ) {
            submitRegister()
        }
    }

    // Reads the form again and sends the account data to the server
    private fun submitRegister() {
        // The fields are read again when the user confirms. A blank name, birthday or ID is sent
        // as null, while the email stays a trimmed string.
        val fixName = name.text.toString().let { if (it.trim().isEmpty()) null else it.trim() }
        val startDate =
            birthday.text.toString().let { if (it.trim().isEmpty()) null else it.trim() }
        val idCardNo = idCard.text.toString().let { if (it.trim().isEmpty()) null else it.trim() }
        val emailValue = email.text.toString().trim()

        // An unset city or district goes out as null instead of an empty string.
        val attachCity = if (city.isEmpty()) null else city
        val attachDist = if (district.isEmpty()) null else district
        // The stored FCM token is read with an empty-string default, so a missing token is sent as
        // "".
        val fcm = getPref("fcmToken", "")

        // The arguments are positional, so their order must match the ConsumerAccountInfoData
        // constructor; swapping two String arguments would still compile but send the wrong
        // values.
        val cda = ConsumerAccountInfoData(
            account,
            pwd,
            fcm,
            emailValue,
            idCardNo,
            fixName,
            startDate,
            attachCity,
            attachDist
        )
        // Gson serializes the data object, so the JSON keys come from that class's field names.
        val jsonAccountData = Gson().let { it.toJson(cda) }

        // The loading indicator is shown before the request is posted, and
        // UpdateAccountInfoCallback receives this activity and the email that was sent.
        showLoading(this, getString(R.string.loading))
        ApiRequests.shared.postJsonOnlyM(jsonAccountData,
            UpdateAccountInfoCallback(this, emailValue)
        )
    }

    private fun onClickSelectCity(view: View) {
        // The dialog shows the entries in this order, and the click position indexes back into
        // this same array.
        val cityList = arrayOf(
            "台北市", "新北市", "基隆市", "桃園市", "新竹縣", "新竹市",
            "苗栗縣", "台中市", "南投縣", "彰化縣", "雲林縣", "嘉義縣",
            "嘉義市", "台南市", "高雄市", "屏東縣", "宜蘭縣", "花蓮縣",
            "台東縣", "澎湖縣", "金門縣", "連江縣"
        )

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.city_select))

        // Picking a city enables the district picker and resets district, its text and its hint.
        // After picking 台北市 and 中正區 and then switching to 新北市, district is "" again, so validation
        // fails until a new district is chosen.
        builder.setItems(cityList) { di: DialogInterface, position: Int ->
            di.dismiss()
            text_live_city.text = cityList[position]
            city = cityList[position]
            logMessage("city: $city")
            image_live_dist.isEnabled = true
            text_live_dist.text = ""
            text_live_dist.hint = getString(R.string.dist_select)
            district = ""
        }

        builder.show()
    }

    private fun onClickSelectDistrict(view: View) {
        // The map is rebuilt on every tap. Its keys must match the cityList strings exactly, or
        // districtMap[city] returns null.
        val districtMap = mutableMapOf<String, Array<String>>()
        districtMap.put(
            "台北市",
            arrayOf(
                "中正區", "大同區", "中山區", "萬華區", "信義區", "松山區",
                "大安區", "南港區", "北投區", "內湖區", "士林區", "文山區"
            )
        )
        districtMap.put(
            "新北市",
            arrayOf(
                "板橋區", "新莊區", "泰山區", "林口區", "淡水區", "金山區",
                "八里區", "萬里區", "石門區", "三芝區", "瑞芳區", "汐止區",
                "平溪區", "貢寮區", "雙溪區", "深坑區", "石碇區", "新店區",
                "坪林區", "烏來區", "中和區", "永和區", "土城區", "三峽區",
                "樹林區", "鶯歌區", "三重區", "蘆洲區", "五股區"
            )
        )
        districtMap.put("基隆市", arrayOf("仁愛區", "中正區", "信義區", "中山區", "安樂區", "暖暖區", "七堵區"))
        districtMap.put(
            "桃園市",
            arrayOf(
                "桃園區", "中壢區", "平鎮區", "八德區", "楊梅區", "蘆竹區",
                "龜山區", "龍潭區", "大溪區", "大園區", "觀音區", "新屋區",
                "復興區"
            )
        )
        districtMap.put("新竹縣", arrayOf("竹北市", "竹東鎮", "新埔鎮", "關西鎮", "峨眉鄉", "寶山鄉", "北埔鄉", "橫山鄉", "芎林鄉", "湖口鄉", "新豐鄉", "尖石鄉", "五峰鄉"))
        districtMap.put("新竹市", arrayOf("東區", "北區", "香山區"))
        districtMap.put(
            "苗栗縣",
            arrayOf(
                "苗栗市", "通霄鎮", "苑裡鎮", "竹南鎮", "頭份市", "後龍鎮",
                "卓蘭鎮", "西湖鄉", "頭屋鄉", "公館鄉", "銅鑼鄉", "三義鄉",
                "造橋鄉", "三灣鄉", "南庄鄉", "大湖鄉", "獅潭鄉", "泰安鄉"
            )
        )
        districtMap.put(
            "台中市",
            arrayOf(
                "中區", "東區", "南區", "西區", "北區", "北屯區", "西屯區",
                "南屯區", "太平區", "大里區", "霧峰區", "烏日區", "豐原區",
                "后里區", "東勢區", "石岡區", "新社區", "和平區", "神岡區",
                "潭子區", "大雅區", "大肚區", "龍井區", "沙鹿區", "梧棲區",
                "清水區", "大甲區", "外埔區", "大安區"
            )
        )
        districtMap.put(
            "南投縣",
            arrayOf("南投市", "埔里鎮", "草屯鎮", "竹山鎮", "集集鎮", "名間鄉", "鹿谷鄉", "中寮鄉", "魚池鄉", "國姓鄉", "水里鄉", "信義鄉", "仁愛鄉")
        )
        districtMap.put(
            "彰化縣",
            arrayOf(
                "彰化市", "員林鎮", "和美鎮", "鹿港鎮", "溪湖鎮", "二林鎮",
                "田中鎮", "北斗鎮", "花壇鄉", "芬園鄉", "大村鄉", "永靖鄉",
                "伸港鄉", "線西鄉", "福興鄉", "秀水鄉", "埔心鄉", "埔鹽鄉",
                "大城鄉", "芳苑鄉", "竹塘鄉", "社頭鄉", "二水鄉", "田尾鄉",
                "埤頭鄉", "溪州鄉"
            )
        )
        districtMap.put(
            "雲林縣",
            arrayOf(
                "斗六市", "斗南鎮", "虎尾鎮", "西螺鎮", "土庫鎮", "北港鎮",
                "莿桐鄉", "林內鄉", "古坑鄉", "大埤鄉", "崙背鄉", "二崙鄉",
                "麥寮鄉", "台西鄉", "東勢鄉", "褒忠鄉", "四湖鄉", "口湖鄉",
                "水林鄉", "元長鄉"
            )
        )
        districtMap.put(
            "嘉義縣",
            arrayOf(
                "太保市", "朴子市", "布袋鎮", "大林鎮", "民雄鄉", "溪口鄉",
                "新港鄉", "六腳鄉", "東石鄉", "義竹鄉", "鹿草鄉", "水上鄉",
                "中埔鄉", "竹崎鄉", "梅山鄉", "番路鄉", "大埔鄉", "阿里山鄉"
            )
        )
        districtMap.put("嘉義市", arrayOf("東區", "西區"))
        districtMap.put(
            "台南市",
            arrayOf(
                "中西區", "東區", "南區", "北區", "安平區", "安南區", "永康區",
                "歸仁區", "新化區", "左鎮區", "玉井區", "楠西區", "南化區",
                "仁德區", "關廟區", "龍崎區", "官田區", "麻豆區", "佳里區",
                "西港區", "七股區", "將軍區", "學甲區", "北門區", "新營區",
                "後壁區", "白河區", "東山區", "六甲區", "下營區", "柳營區",
                "鹽水區", "善化區", "大內區", "山上區", "新市區", "安定區"
            )
        )
        districtMap.put(
            "高雄市",
            arrayOf(
                "楠梓區", "左營區", "鼓山區", "三民區", "鹽埕區", "前金區",
                "新興區", "苓雅區", "前鎮區", "小港區", "旗津區", "鳳山區",
                "大寮區", "鳥松區", "林園區", "仁武區", "大樹區", "大社區",
                "岡山區", "路竹區", "橋頭區", "梓官區", "彌陀區", "永安區",
                "燕巢區", "田寮區", "阿蓮區", "茄萣區", "湖內區", "旗山區",
                "美濃區", "內門區", "杉林區", "甲仙區", "六龜區", "茂林區",
                "桃源區", "那瑪夏區"
            )
        )
        districtMap.put(
            "屏東縣",
            arrayOf(
                "屏東市", "潮州鎮", "東港鎮", "恆春鎮", "萬丹鄉", "長治鄉",
                "麟洛鄉", "九如鄉", "里港鄉", "鹽埔鄉", "高樹鄉", "萬巒鄉",
                "內埔鄉", "竹田鄉", "新埤鄉", "枋寮鄉", "新園鄉", "崁頂鄉",
                "林邊鄉", "南州鄉", "佳冬鄉", "琉球鄉", "車城鄉", "滿州鄉",
                "枋山鄉", "霧台鄉", "瑪家鄉", "泰武鄉", "來義鄉", "春日鄉",
                "獅子鄉", "牡丹鄉", "三地門鄉"
            )
        )
        districtMap.put(
            "宜蘭縣",
            arrayOf(
                "宜蘭市", "羅東鎮", "蘇澳鎮", "頭城鎮", "礁溪鄉",
                "壯圍鄉", "員山鄉", "冬山鄉", "五結鄉", "三星鄉", "大同鄉",
                "南澳鄉"
            )
        )
        districtMap.put(
            "花蓮縣",
            arrayOf(
                "花蓮市", "鳳林鎮", "玉里鎮", "新城鄉", "吉安鄉", "壽豐鄉",
                "秀林鄉", "光復鄉", "豐濱鄉", "瑞穗鄉", "萬榮鄉", "富里鄉",
                "卓溪鄉"
            )
        )
        districtMap.put(
            "台東縣",
            arrayOf(
                "台東市", "成功鎮", "關山鎮", "長濱鄉", "海端鄉", "池上鄉",
                "東河鄉", "鹿野鄉", "延平鄉", "卑南鄉", "金峰鄉", "大武鄉",
                "達仁鄉", "綠島鄉", "蘭嶼鄉", "太麻里鄉"
            )
        )
        districtMap.put("澎湖縣", arrayOf("馬公市", "湖西鄉", "白沙鄉", "西嶼鄉", "望安鄉", "七美鄉"))
        districtMap.put(
            "金門縣",
            arrayOf("金城鎮", "金湖鎮", "金沙鎮", "金寧鄉", "烈嶼鄉", "烏坵鄉")
        )
        districtMap.put("連江縣", arrayOf("南竿鄉", "北竿鄉", "莒光鄉", "東引鄉"))

        // The lookup uses the current city. The district icon is enabled only after a city is
        // chosen, and that city is always one of the map's keys.
        val districtList = districtMap[city]

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.dist_select))

        builder.setItems(districtList) { di: DialogInterface, position: Int ->
            run {
                di.dismiss()
                // districtList!! matches the array given to setItems, so position indexes the same
                // entry that was tapped.
                text_live_dist.text = districtList!![position]
                district = districtList[position]
                logMessage("dist: $district")
            }
        }

        builder.show()
    }

    private fun onClickSelectBirthday(view: View) {
        // Taps that come within 1000 ms of the last opening are ignored. If the picker opened at
        // 5000 ms, a tap at 5600 ms gives 600, which is not above 1000, so nothing happens.
        if (System.currentTimeMillis() - lastClickTime > 1000) {
            val mcurrentDate = Calendar.getInstance()
            val mYear = mcurrentDate.get(Calendar.YEAR)
            val mMonth = mcurrentDate.get(Calendar.MONTH)
            val mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH)
            // The listener stores the zero-based month and writes year/MM/dd with month + 1 and
            // zero padding, so 1990, 0, 5 becomes "1990/01/05".
            val listener = DatePickerDialog.OnDateSetListener { view: DatePicker, year: Int, month: Int, dayOfMonth: Int ->
                run {
                    selectedYear = year
                    selectedMonth = month
                    selectedDay = dayOfMonth
                    findViewById<TextView>(R.id.birthday).text =
                        String.format(Locale.getDefault(), "%d/%02d/%02d", year, (month + 1), dayOfMonth)
                }
            }
            val theme = R.style.DatePickerDialogTheme
            // The dialog is created on today's date, and updateDate below replaces that.
            val datePickerDlg =
                DatePickerDialog(this, theme, listener, mYear, mMonth, mDay)
            // Capping the picker at the current time keeps a future date from being chosen as a
            // birthday.
            datePickerDlg.datePicker.maxDate = System.currentTimeMillis()

            // Start from the last picked date, else from the shown "y/MM/dd" text, else 1990-01-01
            val existingDate = findViewById<TextView>(R.id.birthday).text.toString()
            // The last picked date is used first; the parsed text and then the fixed default are
            // used only when it is absent.
            if (selectedYear != -1 && selectedMonth != -1 && selectedDay != -1) {
                datePickerDlg.datePicker.updateDate(
                    selectedYear,
                    selectedMonth,
                    selectedDay
                )
            } else if (existingDate.isNotEmpty()) {
                // The text is split at the first and last slash. For "1990/01/05", s is 4 and l is
                // 7, giving year 1990, month 1 - 1 = 0 and day 5, and these are also saved into
                // the selected fields.
                val s = existingDate.indexOf("/")
                val l = existingDate.lastIndexOf("/")
                selectedYear = existingDate.substring(0, s).toInt()
                selectedMonth = existingDate.substring(s + 1, l).toInt() - 1
                selectedDay = existingDate.substring(l + 1, existingDate.length).toInt()
                datePickerDlg.datePicker.updateDate(
                    selectedYear,
                    selectedMonth,
                    selectedDay
                )
            } else {
                // Month 0 is January, so the default start is 1 January 1990.
                datePickerDlg.datePicker.updateDate(
                    1990,
                    0,
                    1
                )
            }

            datePickerDlg.show()
            // The timestamp is taken after show, so the 1000 ms window starts from this opening.
            lastClickTime = System.currentTimeMillis()
        }
    }
}
