/*
 * Runs a two-screen coupon sign-up flow inside one activity. The first screen shows a title, a tip
 * and an image, chosen by the stored "pwState" preference and by isDateChecked. Tapping register
 * swaps in the second layout, wires its controls and fetches the consumer's profile. The profile
 * is pre-filled into the form with masking, and the real values are kept in fields so they can be
 * put back at submit time. onSendClick validates the form, builds consumerUpdateInfoData, asks the
 * user to confirm, and then posts it through submitConsumerUpdate, whose reply goes to
 * UpdateAccountCallback.
 */
package com.dalverix.prec.ui.activity.consumer

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ConsumerInfoResult
import com.dalverix.prec.network.dataModule.ConsumerUpdateInfoData
import com.dalverix.prec.ui.BaseActivity

import app.api.ApiRequests
import app.config.AppConfig
import app.config.model.CommonUtil
import app.consumer.coupon.CouponIdCardUpperCaseWatcher
import app.consumer.coupon.UpdateAccountCallback
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException
import java.util.Calendar
import java.util.Locale

class Register5CouponActivity: BaseActivity() {

    /**
     * Static forwarders that take the activity as a parameter, so code holding only a reference
     * can log, move to the next step, or reload the profile.
     */
    companion object {
        fun logMessage(activity: Register5CouponActivity, message: String) {
            activity.logMessage(message)
        }

        fun openNextStep(activity: Register5CouponActivity) {
            activity.checkActivityAndOpenFavorite()
        }

        fun openRetryStep(activity: Register5CouponActivity) {
            activity.loadConsumerInfo()
        }
    }

    /**
     * Mirrors the terms checkbox image; onTermsToggle flips it, and the send button is enabled
     * exactly when it is true.
     */
    private var termsChecked = false
    /**
     * Set from the profile's idnBound flag ("1" means true); when true, submit sends a null id
     * card and the id card edit button is disabled.
     */
    var idnBound = false
    /**
     * Time of the last date picker opening, used for the one-second guard; it starts at 0, so the
     * first tap always passes.
     */
    private var lastPickerClickMillis: Long = 0
    /**
     * Assigned only in the last branch of onSendClick, which is the only place that then reads it
     * or leads to submitConsumerUpdate.
     */
    internal lateinit var consumerUpdateInfoData: ConsumerUpdateInfoData
    /**
     * When true, an empty password fails validation and the required markers on the password
     * fields are shown.
     */
    var passwordRequired = true
    /**
     * realName holds the server's name while maskedName is what the name field shows; onSendClick
     * swaps the real value back in if the field still shows the mask.
     */
    private var realName = ""
    private var maskedName = ""
    /**
     * Same real/masked pairing for the birthday; both are cleared once the user picks a new date.
     */
    var realBirthday = ""
    private var maskedBirthday = ""

    /**
     * The selected county/city and district. Empty means not chosen, and validation rejects an
     * empty value in either.
     */
    var city = ""
    var district = ""
    /**
     * savedIdCard is set only when the loaded identity is exactly 10 characters; idCardRaw holds
     * the loaded identity whatever its length.
     */
    var savedIdCard = ""
    var idCardRaw = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_first)

        // A missing preference defaults to "Y", so the password is required unless "pwState" is
        // stored with another value.
        passwordRequired = getPref("pwState", "Y") == "Y"

        if (passwordRequired) {
            findViewById<TextView>(R.id.add_5member_title).text = getString(R.string.add_5member_prompt_title)
            // isDateChecked picks between two versions of the tip text; the same choice decides
            // which terms text onTermsClick shows.
            if (!isDateChecked())
                findViewById<TextView>(R.id.add_5member_tips).text =
                    CommonUtil.toSpanned(getString(R.string.add_5member_tips))
            else
                findViewById<TextView>(R.id.add_5member_tips).text =
                    CommonUtil.toSpanned(getString(R.string.add_5member_tips_0501))
            findViewById<ImageView>(R.id.add_5member_image).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.coupon_image_exvip))
        }
        else {
            findViewById<TextView>(R.id.add_5member_title).text = getString(R.string.add_5member_prompt_title_n)
            if (!isDateChecked())
                findViewById<TextView>(R.id.add_5member_tips).text =
                    CommonUtil.toSpanned(getString(R.string.add_5member_tips2))
            else
                findViewById<TextView>(R.id.add_5member_tips).text =
                    CommonUtil.toSpanned(getString(R.string.add_5member_tips2_0501))
            findViewById<ImageView>(R.id.add_5member_image).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.coupon_image1_blue))
        }
        // Everything on the second screen is wired only after this click, because those views
        // exist only once its layout is set.
        findViewById<Button>(R.id.btn_register).setOnClickListener {
            onRegisterClick(it)
        }
    }

    private fun onRegisterClick(view: View) {
        // Replaces the whole content view, so every findViewById below resolves against the second
        // layout rather than the first.
        setContentView(R.layout.activity_register_second)

        if (passwordRequired) {
            findViewById<TextView>(R.id.password_must).visibility = View.VISIBLE
            findViewById<TextView>(R.id.password_again_must).visibility = View.VISIBLE
        }
        findViewById<ImageView>(R.id.close).setOnClickListener {
            onCloseClick(it)
        }

        findViewById<ImageView>(R.id.password_eye).setOnClickListener {
            onPasswordEyeClick(it)
        }

        findViewById<ImageView>(R.id.password_again_eye).setOnClickListener {
            onPasswordAgainEyeClick(it)
        }

        // The watcher gets the activity itself; its effect on the id card text is defined in that
        // class.
        findViewById<EditText>(R.id.idCard).addTextChangedListener(CouponIdCardUpperCaseWatcher(this))

        findViewById<ImageView>(R.id.image_live_city).setOnClickListener {
            onCityClick(it)
        }
        findViewById<ImageView>(R.id.image_live_dist).setOnClickListener {
            onDistrictClick(it)
        }
        findViewById<ImageView>(R.id.image_birthday).setOnClickListener {
            onBirthdayClick(it)
        }
        findViewById<Button>(R.id.btn_send).setOnClickListener {
            onSendClick(it)
        }
        findViewById<Button>(R.id.btn_idCard_edit).setOnClickListener {
            onIdCardEditClick(it)
        }

        // Send starts disabled and stays that way until the terms checkbox is ticked through
        // onTermsToggle.
        setSendEnabled(false)

        findViewById<TextView>(R.id.terms_of_Use_title).setOnClickListener {
            onTermsClick(it)
        }
        findViewById<ImageView>(R.id.btn_terms_of_Use).setOnClickListener {
            onTermsToggle(it)
        }

        // The profile fetch runs only after all listeners are in place, so onConsumerInfoLoaded
        // can fill the fields right away.
        loadConsumerInfo()
    }

    private fun onIdCardEditClick(view: View) {
        // Passes the 10-character id card, or an empty string if none was stored, and reloads the
        // profile once the dialog's completion lambda runs.
        showIdBindingDialog(savedIdCard) {
            loadConsumerInfo()
        }
    }

    private fun onCloseClick(view: View) {
        val message = getString(R.string.add_5member_data_empty)
        // Confirm logs out and cancel only dismisses the dialog; the shown message is a warning
        // string resource.
        showTwoButtonDialog(this, R.layout.dialog_two_btns, message, { view ->
            onConfirmLogoutClick(view)
        }, { view ->
            onCancelClick(view)
        })
    }

    /**
     * The logout argument true is passed through unchanged; its meaning is defined in
     * BaseActivity.
     */
    private fun onConfirmLogoutClick(@Suppress("UNUSED_PARAMETER") dialog: View) = logout(true)

    private fun onCancelClick(@Suppress("UNUSED_PARAMETER") dialog: View) = dismissDialogHelper()

    private fun onTermsClick(view: View) {
        // Shows one of two terms texts, following the same isDateChecked split as the tips on the
        // first screen; both dismiss handlers only close the dialog.
        if (!isDateChecked()) {
            val title = getString(R.string.terms_of_use_prompt0_title)
            val message = getString(R.string.app_rule2)
            showCustomDialog(this, R.layout.dialog_alert, title, message, {
                onTermsDismiss(it)
            })
        }
        else {
            val title = getString(R.string.terms_of_use_prompt_title)
            val message = getString(R.string.app_rule0501)
            showCustomDialog(this, R.layout.dialog_alert, title, message, {
                onTermsAgreeDismiss(it)
            })
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onTermsDismiss(dialog: View) = dismissDialogHelper()

    @Suppress("UNUSED_PARAMETER")
    private fun onTermsAgreeDismiss(dialog: View) = dismissDialogHelper()

    @Suppress("UNUSED_PARAMETER")
    private fun onTermsToggle(view: View) {
        // The image and button state are set from the old value before the flip, so unchecked
        // moves to checked with send enabled, and the reverse.
        if (termsChecked) {
            findViewById<ImageView>(R.id.btn_terms_of_Use).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.coupon_btn_checkbox_uncheck))
            setSendEnabled(false)
        }
        else {
            findViewById<ImageView>(R.id.btn_terms_of_Use).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.coupon_btn_checkbox_checked))
            setSendEnabled(true)
        }

        termsChecked = !termsChecked
    }

    private fun onBirthdayClick(view: View) {
        // 1秒保護，無論按鈕怎麼按都只會出現一次
        val currentMillis = System.currentTimeMillis()
        // Returns without opening when the last open was 1000 ms or less ago, and does not update
        // the timestamp in that case.
        if (currentMillis - lastPickerClickMillis <= 1000)
            return
        // 取得時間
        val calendar = Calendar.getInstance()
        // Starts at today's date; the updateDate calls below always replace this before show.
        val datePickerDialog = DatePickerDialog(this, R.style.DatePickerDialogStyle, { _, year, month, dayOfMonth ->
            pickedYear = year
            pickedMonth = month
            pickedDay = dayOfMonth
            // DatePicker months are zero-based, so month + 1 is written; for example picking May
            // 7, 1990 gives month 4 and the text "1990/05/07".
            findViewById<TextView>(R.id.birthday).text =
                String.format(Locale.getDefault(), "%d/%02d/%02d", year, month + 1, dayOfMonth)
            // Clears the real/masked pair so a newly picked date is never swapped for the server
            // birthday, neither here nor in onSendClick.
            realBirthday = ""
            maskedBirthday = ""
        }, calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH])
        // Limits the picker to today or earlier, so future birthdays cannot be chosen.
        datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
        var day = findViewById<TextView>(R.id.birthday).text.toString()
        if (maskedBirthday != "" && day == maskedBirthday)
            day = realBirthday
        // An earlier pick in this screen wins over whatever the field text says.
        if (pickedYear != -1 && pickedMonth != -1 && pickedDay != -1)
            datePickerDialog.datePicker.updateDate(pickedYear, pickedMonth, pickedDay)
        else if (day.indexOf("/") < day.lastIndexOf("/")) {
            val index1 = day.indexOf("/")
            val index2 = day.lastIndexOf("/")
            pickedYear = day.substring(0, index1).toInt()
            pickedMonth = day.substring(index1+1, index2).toInt() - 1
            pickedDay = day.substring(index2+1, day.length).toInt()
            datePickerDialog.datePicker.updateDate(pickedYear, pickedMonth, pickedDay)
        }
        else
            datePickerDialog.datePicker.updateDate(1990, 0, 1)
        datePickerDialog.show()
        // 紀錄按下時間
        lastPickerClickMillis = System.currentTimeMillis()
    }

    /**
     * -1 in any of these means no date has been picked or parsed yet; they are class properties
     * even though declared below the method that uses them.
     */
    private var pickedYear = -1
    private var pickedMonth = -1
    private var pickedDay = -1

    private fun onSendClick(view: View) {
        // Hides the soft keyboard before any validation dialog appears.
        currentFocus?.let { v ->
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).
            hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }

        // Each field is trimmed, and blank input becomes null, so the checks below treat empty and
        // missing the same way.
        var idCard = findViewById<EditText>(R.id.idCard).text.toString().let {
            if (it.trim().isEmpty())
                null
            else
                it.trim()
        }

        val birthday1 = findViewById<TextView>(R.id.birthday).text.toString().let {
            if (it.trim().isEmpty())
                null
            else
                it.trim()
        }

        var birthday: String? = birthday1
        var name = findViewById<EditText>(R.id.name).text.toString().let {
            if (it.trim().isEmpty())
                null
            else
                it.trim()
        }

        // A name still equal to the mask, or any name containing "*", is replaced by the real
        // server name; a name the user actually edited is sent as typed.
        if (maskedName != "" && name == maskedName)
            name = realName
        if (name != null && name.contains("*"))
            name = realName
        // Same rule for the birthday: it is replaced only when the field still shows the mask.
        if (maskedBirthday != "" && birthday == maskedBirthday)
            birthday = realBirthday

        val email = findViewById<EditText>(R.id.email).text.toString().let {
            if (it.trim().isEmpty())
                null
            else
                it.trim()
        }

        val password = findViewById<EditText>(R.id.password).text.toString().let {
            if (it.trim().isEmpty())
                null
            else
                it.trim()
        }

        val passwordAgain = findViewById<EditText>(R.id.password_again).text.toString().let {
            if (it.trim().isEmpty())
                null
            else
                it.trim()
        }

        var verifyOk = true

        // Checks run in order and only the first failure shows a dialog. The order is: required
        // password, password format, confirmation match, name, birthday, city and district, email
        // presence, then email format.
        if (passwordRequired && password.isNullOrEmpty()) {
            verifyOk = false
            val title = getString(R.string.specification_title)
            val message = getString(R.string.set_password_hint)
            showCustomDialog(this, R.layout.dialog_custom_alert, title, message,  {
                onPasswordHintDismiss(it)
            })
        }
        else if (!password.isNullOrEmpty() && !isValidPassword(password)) {
            verifyOk = false
            val title = getString(R.string.specification_title)
            val message = getString(R.string.password_error)
            showCustomDialog(this, R.layout.dialog_custom_alert, title, message,  {
                onPasswordErrorDismiss(it)
            })
        }
        else if (passwordAgain != password) {
            verifyOk = false
            val title = getString(R.string.specification_title)
            val message = getString(R.string.password_unMatch)
            showCustomDialog(this, R.layout.dialog_custom_alert, title, message,  {
                onPasswordMismatchDismiss(it)
            })
        }
        else if (name.isNullOrEmpty()) {
            verifyOk = false
            val title = getString(R.string.specification_title)
            val message = getString(R.string.name_empty)
            showCustomDialog(this, R.layout.dialog_custom_alert, title, message,  {
                onNameEmptyDismiss(it)
            })
        }
        else if (birthday.isNullOrEmpty()) {
            verifyOk = false
            val title = getString(R.string.specification_title)
            val message = getString(R.string.birthday_empty)
            showCustomDialog(this, R.layout.dialog_custom_alert, title, message,  {
                onBirthdayEmptyDismiss(it)
            })
        }
        else if (city.isEmpty() || district.isEmpty()) {
            verifyOk = false
            val title = getString(R.string.specification_title)
            val message = getString(R.string.live_empty)
            showCustomDialog(this, R.layout.dialog_custom_alert, title, message,  {
                onLiveEmptyDismiss(it)
            })
        }
        else if (email.isNullOrEmpty()) {
            verifyOk = false
            val title = getString(R.string.specification_title)
            val message = getString(R.string.email_empty)
            showCustomDialog(this, R.layout.dialog_custom_alert, title, message,  {
                onEmailEmptyDismiss(it)
            })
        }
        else if (!CommonUtil.isValidEmail(email)) {
            verifyOk = false
            val title = getString(R.string.specification_title)
            val message = getString(R.string.email_error)
            showCustomDialog(this, R.layout.dialog_custom_alert, title, message,  {
                onEmailErrorDismiss(it)
            })
        }
        else {
            // A bound identity is sent as null; otherwise idCardRaw, the identity loaded from the
            // server, is sent rather than the text in the id card field.
            if (idnBound)
                idCard = null
            else
                idCard = idCardRaw
            // City and district were already checked non-empty above, so these always give the
            // selected values.
            val liveCity = if (city.isEmpty()) null else city
            val liveDistrict = if (district.isEmpty()) null else district
            // Arguments are positional: email, null, password, confirmation, city, district, id
            // card, name, birthday.
            val consumer = ConsumerUpdateInfoData.ConsumerInfo(email, null, password, passwordAgain, liveCity, liveDistrict, idCard, name, birthday)
            consumerUpdateInfoData = ConsumerUpdateInfoData("C", consumer)
            verifyOk = true
        }
        // The birthday was checked non-empty in the chain above, so the !! holds. City and area
        // are joined with no separator for display, and submission happens only from the dialog's
        // confirm lambda.
        if (verifyOk) {
            showPersonalInfoDialog(consumerUpdateInfoData.consumer.name,
                    null,
                    consumerUpdateInfoData.consumer.birthday!!,
                    consumerUpdateInfoData.consumer.city + consumerUpdateInfoData.consumer.area,
                    consumerUpdateInfoData.consumer.email) {
                submitConsumerUpdate()
            }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onNameEmptyDismiss(dialog: View) = dismissDialogHelper()

    @Suppress("UNUSED_PARAMETER")
    private fun onBirthdayEmptyDismiss(dialog: View) = dismissDialogHelper()

    @Suppress("UNUSED_PARAMETER")
    private fun onLiveEmptyDismiss(dialog: View) = dismissDialogHelper()

    @Suppress("UNUSED_PARAMETER")
    private fun onEmailEmptyDismiss(dialog: View) = dismissDialogHelper()

    @Suppress("UNUSED_PARAMETER")
    private fun onEmailErrorDismiss(dialog: View) = dismissDialogHelper()

    /**
     * Serializes the whole consumerUpdateInfoData with Gson and posts it with the stored
     * authorization, which defaults to an empty string when none is stored. The loading indicator
     * shown here is left for the callback to handle.
     */
    internal fun submitConsumerUpdate() {
        val authorizationStr = getPref("authorization", "")
        val gson = Gson()
        val json = gson.toJson(consumerUpdateInfoData)
        val message = getString(R.string.loading)
        showLoading(this, message)
        ApiRequests.shared.postAuthorizedBodyY(authorizationStr, json, UpdateAccountCallback(this))
    }

    private fun onCityClick(view: View) {
        // These 22 names must match the keys of districtMap in onDistrictClick exactly, or the
        // district lookup for the chosen city finds nothing.
        val cityList = arrayOf("台北市", "新北市", "基隆市", "桃園市", "新竹縣",
            "新竹市", "苗栗縣", "台中市", "南投縣", "彰化縣", "雲林縣", "嘉義縣",
            "嘉義市", "台南市", "高雄市", "屏東縣", "宜蘭縣", "花蓮縣", "台東縣",
            "澎湖縣", "金門縣", "連江縣")
        // The chosen index is passed along with the same array, so onCityPicked reads the name
        // from the list that was shown.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.register_prompt_county_title))
            .setItems(cityList) { dialog, which -> onCityPicked(cityList, dialog, which) }
            .show()
    }
    @Suppress("UNUSED_PARAMETER")
    private fun onPasswordHintDismiss(dialog: View) = dismissDialogHelper()

    private fun onDistrictClick(view: View) {
        // The Taipei district list is declared separately and then reused as that city's entry in
        // the map.
        val districtArray = arrayOf("中正區","大同區","中山區","萬華區","信義區","松山區","大安區","南港區","北投區","內湖區","士林區","文山區")
        val districtMap = mapOf(
            "台北市" to districtArray,
            "新北市" to arrayOf("板橋區","新莊區","泰山區","林口區","淡水區","金山區","八里區","萬里區","石門區","三芝區","瑞芳區","汐止區","平溪區","貢寮區","雙溪區","深坑區","石碇區","新店區","坪林區","烏來區","中和區","永和區","土城區","三峽區","樹林區","鶯歌區","三重區","蘆洲區","五股區"),
            "基隆市" to arrayOf("仁愛區","中正區","信義區","中山區","安樂區","暖暖區","七堵區"),
            "桃園市" to arrayOf("桃園區","中壢區","平鎮區","八德區","楊梅區","蘆竹區","龜山區","龍潭區","大溪區","大園區","觀音區","新屋區","復興區"),
            "新竹縣" to arrayOf("竹北市","竹東鎮","新埔鎮","關西鎮","峨眉鄉","寶山鄉","北埔鄉","橫山鄉","芎林鄉","湖口鄉","新豐鄉","尖石鄉","五峰鄉"),
            "新竹市" to arrayOf("東區","北區","香山區"),
            "苗栗縣" to arrayOf("苗栗市","通霄鎮","苑裡鎮","竹南鎮","頭份市","後龍鎮","卓蘭鎮","西湖鄉","頭屋鄉","公館鄉","銅鑼鄉","三義鄉","造橋鄉","三灣鄉","南庄鄉","大湖鄉","獅潭鄉","泰安鄉"),
            "台中市" to arrayOf("中區","東區","南區","西區","北區","北屯區","西屯區","南屯區","太平區","大里區","霧峰區","烏日區","豐原區","后里區","東勢區","石岡區","新社區","和平區","神岡區","潭子區","大雅區","大肚區","龍井區","沙鹿區","梧棲區","清水區","大甲區","外埔區","大安區"),
            "南投縣" to arrayOf("南投市","埔里鎮","草屯鎮","竹山鎮","集集鎮","名間鄉","鹿谷鄉","中寮鄉","魚池鄉","國姓鄉","水里鄉","信義鄉","仁愛鄉"),
            "彰化縣" to arrayOf("彰化市","員林市","和美鎮","鹿港鎮","溪湖鎮","二林鎮","田中鎮","北斗鎮","花壇鄉","芬園鄉","大村鄉","永靖鄉","伸港鄉","線西鄉","福興鄉","秀水鄉","埔心鄉","埔鹽鄉","大城鄉","芳苑鄉","竹塘鄉","社頭鄉","二水鄉","田尾鄉","埤頭鄉","溪州鄉"),
            "雲林縣" to arrayOf("斗六市","斗南鎮","虎尾鎮","西螺鎮","土庫鎮","北港鎮","莿桐鄉","林內鄉","古坑鄉","大埤鄉","崙背鄉","二崙鄉","麥寮鄉","台西鄉","東勢鄉","褒忠鄉","四湖鄉","口湖鄉","水林鄉","元長鄉"),
            "嘉義縣" to arrayOf("太保市","朴子市","布袋鎮","大林鎮","民雄鄉","溪口鄉","新港鄉","六腳鄉","東石鄉","義竹鄉","鹿草鄉","水上鄉","中埔鄉","竹崎鄉","梅山鄉","番路鄉","大埔鄉","阿里山鄉"),
            "嘉義市" to arrayOf("東區","西區"),
            "台南市" to arrayOf("中西區","東區","南區","北區","安平區","安南區","永康區","歸仁區","新化區","左鎮區","玉井區","楠西區","南化區","仁德區","關廟區","龍崎區","官田區","麻豆區","佳里區","西港區","七股區","將軍區","學甲區","北門區","新營區","後壁區","白河區","東山區","六甲區","下營區","柳營區","鹽水區","善化區","大內區","山上區","新市區","安定區"),
            "高雄市" to arrayOf("楠梓區","左營區","鼓山區","三民區","鹽埕區","前金區","新興區","苓雅區","前鎮區","小港區","旗津區","鳳山區","大寮區","鳥松區","林園區","仁武區","大樹區","大社區","岡山區","路竹區","橋頭區","梓官區","彌陀區","永安區","燕巢區","田寮區","阿蓮區","茄萣區","湖內區","旗山區","美濃區","內門區","杉林區","甲仙區","六龜區","茂林區","桃源區","那瑪夏區"),
            "屏東縣" to arrayOf("屏東市","潮州鎮","東港鎮","恆春鎮","萬丹鄉","長治鄉","麟洛鄉","九如鄉","里港鄉","鹽埔鄉","高樹鄉","萬巒鄉","內埔鄉","竹田鄉","新埤鄉","枋寮鄉","新園鄉","崁頂鄉","林邊鄉","南州鄉","佳冬鄉","琉球鄉","車城鄉","滿州鄉","枋山鄉","霧台鄉","瑪家鄉","泰武鄉","來義鄉","春日鄉","獅子鄉","牡丹鄉","三地門鄉"),
            "宜蘭縣" to arrayOf("宜蘭市","羅東鎮","蘇澳鎮","頭城鎮","礁溪鄉","壯圍鄉","員山鄉","冬山鄉","五結鄉","三星鄉","大同鄉","南澳鄉"),
            "花蓮縣" to arrayOf("花蓮市","鳳林鎮","玉里鎮","新城鄉","吉安鄉","壽豐鄉","秀林鄉","光復鄉","豐濱鄉","瑞穗鄉","萬榮鄉","富里鄉","卓溪鄉"),
            "台東縣" to arrayOf("台東市","成功鎮","關山鎮","長濱鄉","海端鄉","池上鄉","東河鄉","鹿野鄉","延平鄉","卑南鄉","金峰鄉","大武鄉","達仁鄉","綠島鄉","蘭嶼鄉","太麻里鄉"),
            "澎湖縣" to arrayOf("馬公市","湖西鄉","白沙鄉","西嶼鄉","望安鄉","七美鄉"),
            "金門縣" to arrayOf("金城鎮","金湖鎮","金沙鎮","金寧鄉","烈嶼鄉","烏坵鄉"),
            "連江縣" to arrayOf("南竿鄉","北竿鄉","莒光鄉","東引鄉")
        )
        // The lookup uses the current city, which comes either from onCityPicked or from the
        // loaded profile, so a city typed in any other spelling has no entry.
        val districts = districtMap[city]
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.register_prompt_district_title))
            .setItems(districts) { dialog, which -> onDistrictPicked(districts, dialog, which) }
            .show()
    }
    /**
     * Shows and stores the district name at the tapped index of the array the dialog displayed.
     */
    private fun onDistrictPicked(districtArray: Array<String>?, dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        val textView = findViewById<TextView>(R.id.text_live_dist)
        textView.text = districtArray!![which]
        district = districtArray[which]
        logMessage("dist: $district")
    }

    /**
     * Picking a city clears the district text and value and re-enables the district button, so a
     * district from the previous city cannot be submitted; validation then requires a new
     * district.
     */
    private fun onCityPicked(cityList: Array<String>, dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        findViewById<TextView>(R.id.text_live_city).text = cityList[which]
        city = cityList[which]
        logMessage("city: $city")
        findViewById<ImageView>(R.id.image_live_dist).isEnabled = true
        findViewById<TextView>(R.id.text_live_dist).text = ""
        findViewById<TextView>(R.id.text_live_dist).hint =
            getString(R.string.register_prompt_district_title)
        district = ""
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onPasswordMismatchDismiss(dialog: View) = dismissDialogHelper()

    @Suppress("UNUSED_PARAMETER")
    private fun onPasswordErrorDismiss(dialog: View) = dismissDialogHelper()

    private fun onPasswordAgainEyeClick(view: View) {
        // The field counts as visible only when its transformation is exactly the HideReturns
        // singleton; any other state, the initial one included, switches it to visible with the
        // eye-on icon.
        if (findViewById<EditText>(R.id.password_again).transformationMethod == HideReturnsTransformationMethod.getInstance()) {
            findViewById<EditText>(R.id.password_again).transformationMethod = PasswordTransformationMethod.getInstance()
            findViewById<ImageView>(R.id.password_again_eye).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.password_eye_off))
        }
        else {
            findViewById<EditText>(R.id.password_again).transformationMethod = HideReturnsTransformationMethod.getInstance()
            findViewById<ImageView>(R.id.password_again_eye).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.password_eye_on))
        }
    }

    private fun onPasswordEyeClick(view: View) {
        // Same toggle as onPasswordAgainEyeClick, applied to the first password field and its
        // icon.
        if (findViewById<EditText>(R.id.password).transformationMethod == HideReturnsTransformationMethod.getInstance()) {
            findViewById<EditText>(R.id.password).transformationMethod = PasswordTransformationMethod.getInstance()
            findViewById<ImageView>(R.id.password_eye).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.password_eye_off))
        }
        else {
            findViewById<EditText>(R.id.password).transformationMethod = HideReturnsTransformationMethod.getInstance()
            findViewById<ImageView>(R.id.password_eye).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.password_eye_on))
        }
    }

    /**
     * Fetches the profile using the stored authorization. Every branch hides the loading indicator
     * first, and only the success branch switches to the UI thread before touching views.
     */
    internal fun loadConsumerInfo() {
        val authorizationStr = getPref("authorization", "")

        showLoading(this, getString(R.string.loading))

        ApiRequests.shared.postAuthorizationOnlyN(authorizationStr, object : Callback {
            override fun onFailure(call: Call, e: IOException) {

                hideLoading()

                showMessage(getString(R.string.network_error))

                logMessage("(getAccountInfo)fail :${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {

                hideLoading()

                // The body is read here only for the log; an OkHttp body can be read once, and the
                // method returns right after.
                if (!response.isSuccessful) {
                    showMessage(getString(R.string.response_error))
                    logMessage("(getAccountInfo)response: ${response.body?.string()}")
                    return
                }

                // The body is read exactly once on success; a null or malformed body here would
                // reach Gson as is.
                val responseText = response.body?.string()
                logMessage("(getAccountInfo)success response: $responseText")

                val gson = Gson()
                val listType = object : TypeToken<ConsumerInfoResult>() {}.type
                val consumerInfoResult: ConsumerInfoResult = gson.fromJson(responseText, listType)

                // With language code "CN" the server's msg is used; otherwise msgEn is used unless
                // it is null or empty, in which case msg is used.
                val successMessage = if (CommonUtil.getLanguageCode() == "CN")
                    consumerInfoResult.msg
                else
                    if (consumerInfoResult.msgEn.isNullOrEmpty())
                        consumerInfoResult.msg
                    else
                        consumerInfoResult.msgEn
                // "0000" fills the form, "0004" and "4004" log out, "9999" shows the generic
                // response error, and any other code shows the server's message.
                when (consumerInfoResult.code) {
                    "0000" -> {
                        runOnUiThread {
                            onConsumerInfoLoaded(consumerInfoResult, this@Register5CouponActivity)
                        }
                    }

                    "0004" -> logout(true)

                    "4004" -> logout(true)

                    "9999" -> showMessage(getString(R.string.response_error))

                    else -> showMessage(successMessage)
                }
            }
        })
    }

    /**
     * Fills the second screen from the profile and records the real values that onSendClick later
     * puts back behind the masks.
     */
    private fun onConsumerInfoLoaded(consumerInfoResult: ConsumerInfoResult, activity: Register5CouponActivity) {
        val consumerInfo = consumerInfoResult.result.consumer

        // Sets AppConfig.loggedIn to true only when identity, name, birthday, area and city are
        // all non-empty, and to false otherwise.
        if (!consumerInfo.identity.isNullOrEmpty() &&
            !consumerInfo.name.isNullOrEmpty() &&
            !consumerInfo.birthday.isNullOrEmpty() &&
            !consumerInfo.area.isNullOrEmpty() &&
            !consumerInfo.city.isNullOrEmpty()) {
            logMessage("consumerInfoOk true")
            AppConfig.loggedIn = true
        }
        else
            AppConfig.loggedIn = false

        idnBound = consumerInfo.idnBound == "1"

        // A bound id card locks the edit button and gives it a different label and background;
        // nothing here unlocks it once bound.
        if (idnBound) {
            findViewById<Button>(R.id.btn_idCard_edit).text = getString(R.string.profile_bound_id_card)
            findViewById<Button>(R.id.btn_idCard_edit).background =
                ContextCompat.getDrawable(activity, R.drawable.coupon_btn_bg_d)
            findViewById<Button>(R.id.btn_idCard_edit).isEnabled = false
        }

        // The account is shown with the first 4 and last 3 characters visible, for example
        // "0912345678" becomes "0912***678".
        findViewById<TextView>(R.id.account).text =
            activity.maskText(consumerInfo.username, 4, 3)

        // A loaded identity is shown masked and the field is disabled, so the masked text is never
        // edited or sent.
        if (!consumerInfo.identity.isNullOrEmpty()) {
            idCardRaw = consumerInfo.identity

            if (idCardRaw.length == 10)
                savedIdCard = idCardRaw
            findViewById<EditText>(R.id.idCard).setText(activity.maskText(idCardRaw, 4, 3))
            findViewById<EditText>(R.id.idCard).isEnabled = false
        }

        val name = if (consumerInfo.name.isNullOrEmpty())
            ""
        else
            consumerInfo.name
        realName = name
        // Only the first character stays visible and the rest become "*"; for example "abcde"
        // becomes "a****".
        maskedName = activity.maskText(name, 1, 0)
        findViewById<EditText>(R.id.name).setText(maskedName)

        // The mobile number is preferred and the username is the fallback; it is set only as a
        // hint, so it is never submitted.
        val phone = if (consumerInfo.mobile.isNullOrEmpty())
            consumerInfo.username
        else
            consumerInfo.mobile

        findViewById<EditText>(R.id.phone).hint = activity.maskText(phone, 4, 3)

        if (!consumerInfo.birthday.isNullOrEmpty()) {
            findViewById<TextView>(R.id.birthday).text = consumerInfo.birthday
            val index = consumerInfo.birthday.lastIndexOf("/")
            if (index > 0) {
                realBirthday = consumerInfo.birthday
                maskedBirthday = consumerInfo.birthday.substring(0, index + 1) + "**"
                findViewById<TextView>(R.id.birthday).text = maskedBirthday
            }
        }

        // An empty city or area clears the stored value and shows a prompt hint, so validation
        // will ask the user to choose one.
        if (consumerInfo.city.isNullOrEmpty()) {
            city = ""
            findViewById<TextView>(R.id.text_live_city).hint =
                getString(R.string.register_prompt_county_title)
        }
        else {
            city = consumerInfo.city
            findViewById<TextView>(R.id.text_live_city).text = consumerInfo.city
        }

        if (consumerInfo.area.isNullOrEmpty()) {
            district = ""
            findViewById<TextView>(R.id.text_live_dist).hint =
                getString(R.string.register_prompt_district_title)
        }
        else {
            district = consumerInfo.area
            findViewById<TextView>(R.id.text_live_dist).text = consumerInfo.area
        }

        val email = if (consumerInfo.email.isNullOrEmpty())
            ""
        else
            consumerInfo.email
        findViewById<EditText>(R.id.email).setText(email)
    }

    /**
     * Keeps the first startDisplayLength characters and the last endDisplayLength characters and
     * replaces every other one with "*". Visible ranges that overlap, for example a 5-character
     * text with 4 and 3, leave the text unchanged, and an empty text gives "".
     */
    fun maskText(text: String?, startDisplayLength: Int, endDisplayLength: Int): String {
        val nameMaskedBuilder = StringBuilder()
        for (i in text!!.indices) {
            when {
                i < startDisplayLength -> nameMaskedBuilder.append(text[i])
                // For a length of 10 and endDisplayLength 3, this keeps indices greater than 6,
                // which are 7, 8 and 9.
                i > text.length - 1 - endDisplayLength -> nameMaskedBuilder.append(text[i])
                else -> nameMaskedBuilder.append("*")
            }
        }
        return nameMaskedBuilder.toString()
    }

    /**
     * Disabling also dims the button to half opacity so its state is visible.
     */
    private fun setSendEnabled(enabled: Boolean) {
        if (enabled) {
            findViewById<Button>(R.id.btn_send).alpha = 1f
            findViewById<Button>(R.id.btn_send).isEnabled = true
        }
        else {
            findViewById<Button>(R.id.btn_send).alpha = 0.5f
            findViewById<Button>(R.id.btn_send).isEnabled = false
        }
    }

    /**
     * On the callback, sets CommonUtil.debugEnabled to whether the returned list is non-empty,
     * then opens FavoriteActivity and finishes this screen, so back does not return here.
     */
    internal fun checkActivityAndOpenFavorite() {
        requestStoreActiveEvent("1", { list ->
            CommonUtil.debugEnabled = list.isNotEmpty()
            startActivity(Intent(this, FavoriteActivity::class.java))
            finish()
        })
    }

    /**
     * Empty and without a super call, so the system back button does nothing on either screen;
     * leaving goes through the close dialog.
     */
    override fun onBackPressed() {
    }
}
