/*
 * Drives a combined login and registration screen. onCreate requests a server config; the result
 * either stops at a forced-update dialog or builds the screen through handleServerConfig and
 * initLoginScreen. initLoginScreen either forwards a user who already has a stored authorization,
 * or restores the saved role, account and password and wires every click listener. The handlers
 * sit in the companion object, take the activity explicitly, and read and write its private flags
 * and views. The submit button's label decides whether onSubmitClick registers or logs in, so the
 * tab handlers that set that label must run first.
 */
package com.dalverix.prec.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.account.login.AccountLengthWatcher
import app.account.login.CheckAccountCallback
import app.account.login.LoginCallback
import app.account.login.MaxLengthWatcher
import app.api.ApiRequests
import app.config.AppConfig
import app.config.model.CommonUtil
import app.config.model.MessageCategory
import app.config.model.PartyType
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.gson.Gson
import com.dalverix.prec.R
import com.dalverix.prec.network.dataModule.ConsumerCheckAccountData
import com.dalverix.prec.network.dataModule.LoginData
import com.dalverix.prec.network.dataModule.ServerConfigResult
import com.dalverix.prec.ui.BaseActivity
import com.dalverix.prec.ui.activity.consumer.ConsumerMessageActivity
import com.dalverix.prec.ui.activity.consumer.FavoriteActivity
import com.dalverix.prec.ui.activity.store.StoreIncomeActivity
import com.dalverix.prec.ui.activity.store.StoreRegisterActivity

class MainActivity : BaseActivity(){

    /**
     * Functions here take the activity as a parameter rather than using this. Being inside the
     * class's companion, they can still read and write its private fields and call private methods
     * such as setSubmitEnabled and refreshSubmitState.
     */
    companion object {
        fun logInfo(activity: MainActivity, string: String) {
            activity.logMessage(string)
        }

        /**
         * Cancel and dismiss both close the dialog through dismissDialogHelper; onTermsTitleClick
         * hands one or the other to its dialog depending on isDateChecked.
         */
        fun onCancelClick(activity: MainActivity, view: View){
            activity.dismissDialogHelper()
        }
        fun onDismissClick(activity: MainActivity, view: View){
            activity.dismissDialogHelper()
        }
        /**
         * The branch tests the value from before the tap. If terms were agreed, the icon is
         * swapped and submit is disabled; otherwise the other icon is set and submit is enabled.
         * The flag flips last so the branch and the new state stay consistent.
         */
        fun onTermsCheckClick(activity: MainActivity, view: View){
            if (activity.termsAgreed) {
                activity.findViewById<ImageView>(R.id.btn_terms_of_Use).setImageDrawable(ContextCompat.getDrawable(activity, 2131165306))
                activity.setSubmitEnabled(false)
            } else {
                activity.findViewById<ImageView>(R.id.btn_terms_of_Use).setImageDrawable(ContextCompat.getDrawable(activity, 2131165304))
                activity.setSubmitEnabled(true)
            }
            activity.termsAgreed = !activity.termsAgreed
        }

        /**
         * ACTION_DIAL only fills in the dialer and the user still places the call; a failed start
         * is caught and logged instead of crashing the screen.
         */
        fun onServiceCallClick(activity: MainActivity, view: View){
            /** 電話客服 **/
            try {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:0200000000")
                activity.startActivity(intent)
            } catch (e: Exception) {
                activity.logException(e, "電話客服 跳轉失敗")
            }
        }
        /**
         * Selects consumer registration. It records the role that onSubmitClick checks, writes the
         * API path to both AppConfig and preferences, swaps the two role icons, shows the consumer
         * fields and makes the submit button visible.
         */
        fun onConsumerRegisterTabClick(activity: MainActivity, view: View){
            activity.registerRole  = PartyType.CONSUMER
            AppConfig.apiPath = "promote"
            activity.savePrefString("roleUrl", "promote")
            activity.findViewById<ImageView>(R.id.register_check_consumer).setImageDrawable(ContextCompat.getDrawable(activity, 2131165500))
            activity.findViewById<ImageView>(R.id.register_check_store).setImageDrawable(ContextCompat.getDrawable(activity, 2131165499))
            activity.findViewById<LinearLayout>(R.id.consumer_info_area).visibility = View.VISIBLE
            activity.findViewById<LinearLayout>(R.id.store_info_area).visibility = View.GONE
            activity.findViewById<Button>(R.id.btn_send).visibility = View.VISIBLE
        }
        /**
         * Store counterpart of the consumer registration tab. It leaves btn_send's visibility as
         * it is, and onSubmitClick will open StoreRegisterActivity for this role instead of
         * validating here.
         */
        fun onStoreRegisterTabClick(activity: MainActivity, view: View) {
            activity.registerRole = PartyType.STORE
            AppConfig.apiPath = "promote"
            activity.savePrefString("roleUrl", "promote")
            activity.findViewById<ImageView>(R.id.register_check_consumer).setImageDrawable(ContextCompat.getDrawable(activity, 2131165499))
            activity.findViewById<ImageView>(R.id.register_check_store).setImageDrawable(ContextCompat.getDrawable(activity, 2131165500))
            activity.findViewById<LinearLayout>(R.id.consumer_info_area).visibility = View.GONE
            activity.findViewById<LinearLayout>(R.id.store_info_area).visibility = View.VISIBLE
        }
        /**
         * Flips rememberMeChecked and its icon. If the password field still holds a password
         * restored from storage, the field is also cleared and its eye shown again; this happens
         * only once, because savedRememberMe is reset. initLoginScreen hides the eye while a
         * restored password is shown.
         */
        fun onRememberMeClick(activity: MainActivity, view: View){
            if (activity.rememberMeChecked) {
                activity.rememberMeChecked = false
                activity.findViewById<ImageView>(R.id.btn_remember_me).setImageDrawable(ContextCompat.getDrawable(activity, 2131165306))
            } else {
                activity.rememberMeChecked = true
                activity.findViewById<ImageView>(R.id.btn_remember_me).setImageDrawable(ContextCompat.getDrawable(activity, 2131165439))
            }
            if (activity.savedRememberMe) {
                activity.savedRememberMe = false
                activity.findViewById<EditText>(R.id.login_password).setText("")
                activity.findViewById<ImageView>(R.id.login_password_eye).visibility = View.VISIBLE
            }
        }
        /**
         * The label, written by onLoginTabClick or showRegisterTab, chooses the branch; a label
         * matching neither resource makes the tap do nothing.
         */
        fun onSubmitClick(activity: MainActivity, view: View) {
            val text = activity.findViewById<Button>(R.id.btn_send).text
            // Register branch: the compared resource is the label that showRegisterTab writes.
            if (text == activity.getString(2131689899)) {
                var isDataReady = false
                // Consumer input is checked in this order, and only the first failing rule is
                // shown: empty account, account rejected by isMobileNumber, empty password,
                // password rejected by isValidPassword, a repeat that differs, terms not agreed.
                // Example: a valid number with "abc123" and "abc124" stops at the mismatch
                // message. Both passwords are trimmed, so "abc123 " equals "abc123".
                if (activity.registerRole == PartyType.CONSUMER) {
                    activity.logMessage("checkRegisterConsumerData")
                    val account = activity.findViewById<EditText>(R.id.register_account).text.toString().trim()
                    val RegisterPassword = activity.findViewById<EditText>(R.id.register_password).text.toString().trim()
                    var RegisterPasswordAgain = activity.findViewById<EditText>(R.id.register_password_again).text.toString()
                    RegisterPasswordAgain = RegisterPasswordAgain.trim()
                    if (account.isEmpty()) {
                        activity.alterMsg(activity.getString(R.string.login_account_empty))
                    } else if (!CommonUtil.isMobileNumber(account)) {
                        activity.alterMsg(activity.getString(R.string.phone_error))
                    } else if (RegisterPassword.isEmpty()) {
                        activity.alterMsg(activity.getString(R.string.login_password_empty))
                    }else if (!activity.isValidPassword(RegisterPassword)){
                        activity.alterMsg(activity.getString(R.string.password_error))
                    } else if (!(RegisterPassword == RegisterPasswordAgain)){
                        activity.alterMsg(activity.getString(R.string.password_unMatch))
                    } else if (!activity.termsAgreed){
                        activity.alterMsg(activity.getString(R.string.disagree_rule))
                    } else {
                        isDataReady = true
                    }
                    if (isDataReady) {
                        // The fields are read again here; nothing runs in between, so the values
                        // equal those just validated.
                        val registerAccount = activity.findViewById<EditText>(R.id.register_account).text.toString().trim()
                        val registerPassword = activity.findViewById<EditText>(R.id.register_password).text.toString().trim()
                        // The account check sends only the account with user type "C";
                        // CheckAccountCallback also receives the password for its next step.
                        val encrptedDataObj = ConsumerCheckAccountData(registerAccount, "C")
                        val encrptedData = Gson().toJson(encrptedDataObj)// 序列化：物件轉JSON

                        val msg = activity.getString(R.string.register_loading)
                        activity.showLoading(activity, msg)
                        ApiRequests.checkAccount(encrptedData, CheckAccountCallback(activity, registerAccount, registerPassword))

                    }
                } else {
                    // For store registration no field is checked on this screen. The trimmed store
                    // number is passed to StoreRegisterActivity and this screen closes.
                    val intent = Intent(activity, StoreRegisterActivity::class.java)
                    intent.putExtra("storeNumber", activity.findViewById<EditText>(R.id.idCard_store).text.toString().trim())
                    activity.startActivity(intent)
                    activity.finish()
                }
                // Logged for both roles, including when consumer validation failed and nothing was
                // sent.
                activity.firebaseAnalytics.logEvent("註冊", null)
            } else if (text == activity.getString(2131689769)) {
                val type = if (activity.loginRole == PartyType.CONSUMER) "消費者" else "店家"
                val bundle = Bundle().apply { putString("login_type", type) }
                // This runs before validation, so an unticked remember-me clears the stored flag
                // and password even when the login is then refused for an empty field.
                if (!activity.rememberMeChecked) {
                    activity.savePrefValue("rememberMe", "N")
                    activity.saveUserPassword("")
                }
                // The event likewise fires before validation, with the role passed as
                // "login_type".
                activity.firebaseAnalytics.logEvent("登入", bundle)
                var isDataReady = false
                var loginAccount = ""
                val loginPassword = activity.findViewById<EditText>(R.id.login_password).text.toString().trim()
                // The account is read from whichever account field belongs to the current role;
                // the role switch handlers keep only that field visible.
                if (activity.loginRole == PartyType.CONSUMER) {
                    loginAccount = activity.findViewById<EditText>(R.id.consumer_login_account).text.toString().trim()
                } else {
                    loginAccount = activity.findViewById<EditText>(R.id.store_login_account).text.toString().trim()
                }
                if (loginAccount.isEmpty()) {
                    activity.alterMsg(activity.getString(R.string.login_account_empty))
                } else if (loginPassword.isEmpty()) {
                    activity.alterMsg(activity.getString(R.string.login_password_empty))
                } else {
                    isDataReady = true
                }

                if (isDataReady) {
                    var account = ""
                    if (activity.loginRole == PartyType.CONSUMER) {
                        account = activity.findViewById<EditText>(R.id.consumer_login_account).text.toString().trim()
                    } else {
                        account = activity.findViewById<EditText>(R.id.store_login_account).text.toString().trim()
                    }
                    val password = activity.findViewById<EditText>(R.id.login_password).text.toString().trim()
                    // The token is stored by onFcmTokenComplete. If that fetch has not finished or
                    // has failed, the default empty string is sent.
                    val fcmToken: String = activity.getPref("fcmToken", "")
                    // Store logins send "S" and consumer logins "C"; "C" is the same code that
                    // consumer registration uses.
                    val userType = if (activity.loginRole == PartyType.CONSUMER) "C" else "S"
                    val encrptedDataObj = LoginData(account, password, fcmToken, userType)
                    val encrptedData = Gson().toJson(encrptedDataObj)// 序列化：物件轉JSON
                    val msg = activity.getString(R.string.login_loading)
                    activity.showLoading(activity, msg)
                    ApiRequests.login(encrptedData, LoginCallback(activity, account, password, userType))
                }
            }
        }

        fun onForgetPasswordClick(activity: MainActivity, view: View){
            activity.startActivity(Intent(activity, ForgetPasswordActivity::class.java))
        }
        fun onServiceTextClick(activity: MainActivity, view: View){
            activity.startActivity(Intent(activity, ServiceTextActivity::class.java))
        }

        /**
         * Acts only when coming from the register tab. isLoginTab is set before
         * refreshSubmitState, so the button is enabled regardless of termsAgreed. The terms area
         * is hidden and the password is masked again with the matching eye icon.
         */
        fun onLoginTabClick(activity: MainActivity, view: View) {
            if (!activity.isLoginTab) {
                activity.isLoginTab = true
                activity.findViewById<ImageView>(R.id.image_login).alpha = 1F
                activity.findViewById<TextView>(R.id.text_login).alpha = 1F
                activity.findViewById<ImageView>(R.id.image_register).alpha = 0.5F
                activity.findViewById<TextView>(R.id.text_register).alpha = 0.5F
                activity.findViewById<Button>(R.id.btn_send).text = activity.getString(2131689769)
                activity.findViewById<Button>(R.id.btn_send).visibility = View.VISIBLE
                activity.refreshSubmitState()
                activity.findViewById<ImageView>(R.id.tab_login).visibility = View.VISIBLE
                activity.findViewById<LinearLayout>(R.id.login_area).visibility = View.VISIBLE
                activity.findViewById<ImageView>(R.id.tab_register).visibility = View.INVISIBLE
                activity.findViewById<LinearLayout>(R.id.register_area).visibility = View.GONE
                activity.findViewById<ConstraintLayout>(R.id.terms_of_Use_area).visibility = View.GONE
                activity.findViewById<EditText>(R.id.login_password).transformationMethod = PasswordTransformationMethod.getInstance()
                activity.findViewById<ImageView>(R.id.login_password_eye).setImageDrawable(ContextCompat.getDrawable(activity, 2131165401))
                activity.findViewById<Button>(R.id.password_forget).visibility = View.VISIBLE
                activity.findViewById<LinearLayout>(R.id.register_user_type).visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.pwd_tips).visibility = View.VISIBLE
            }
        }
        /**
         * Guarded so that a tap on the already visible register tab does nothing;
         * onRegisterTabSelected calls showRegisterTab without this guard.
         */
        fun onRegisterTabClick(activity: MainActivity, view: View) {
            if(activity.isLoginTab){
                activity.showRegisterTab()
            }
        }
        /**
         * The revealed state is detected by identity with the shared
         * HideReturnsTransformationMethod instance. Any other method, including the one the field
         * starts with, counts as masked, so the first tap reveals. The two register eye handlers
         * below work the same way on their own fields.
         */
        fun onLoginPasswordEyeClick(activity: MainActivity, view: View){
            if (activity.findViewById<EditText>(R.id.login_password).transformationMethod == HideReturnsTransformationMethod.getInstance()) {
                activity.findViewById<EditText>(R.id.login_password).transformationMethod = PasswordTransformationMethod.getInstance()
                activity.findViewById<ImageView>(R.id.login_password_eye).setImageDrawable(ContextCompat.getDrawable(activity, 2131165401))
            } else {
                activity.findViewById<EditText>(R.id.login_password).transformationMethod = HideReturnsTransformationMethod.getInstance()
                activity.findViewById<ImageView>(R.id.login_password_eye).setImageDrawable(ContextCompat.getDrawable(activity, 2131165400))
            }
        }
        fun onRegisterPasswordEyeClick(activity: MainActivity, view: View){
            if (activity.findViewById<EditText>(R.id.register_password).transformationMethod == HideReturnsTransformationMethod.getInstance()) {
                activity.findViewById<EditText>(R.id.register_password).transformationMethod = PasswordTransformationMethod.getInstance()
                activity.findViewById<ImageView>(R.id.register_password_eye).setImageDrawable(ContextCompat.getDrawable(activity, 2131165401))
            } else {
                activity.findViewById<EditText>(R.id.register_password).transformationMethod = HideReturnsTransformationMethod.getInstance()
                activity.findViewById<ImageView>(R.id.register_password_eye).setImageDrawable(ContextCompat.getDrawable(activity, 2131165400))
            }
        }
        fun onRegisterPasswordAgainEyeClick(activity: MainActivity, view: View){
            if (activity.findViewById<EditText>(R.id.register_password_again).transformationMethod == HideReturnsTransformationMethod.getInstance()) {

                activity.findViewById<EditText>(R.id.register_password_again).transformationMethod = PasswordTransformationMethod.getInstance()
                activity.findViewById<ImageView>(R.id.register_password_again_eye).setImageDrawable(ContextCompat.getDrawable(activity, 2131165401))
            } else {
                activity.findViewById<EditText>(R.id.register_password_again).transformationMethod = HideReturnsTransformationMethod.getInstance()
                activity.findViewById<ImageView>(R.id.register_password_again_eye).setImageDrawable(ContextCompat.getDrawable(activity, 2131165400))
            }
        }
        /**
         * Switching the login role empties both account fields and the password, and resets
         * savedRememberMe, so a password restored for the stored account does not remain.
         * rememberMeChecked is not changed here.
         */
        fun onLoginConsumerRoleClick(activity: MainActivity, view: View){
            activity.loginRole = PartyType.CONSUMER
            AppConfig.apiPath = "promote"
            activity.savePrefString("roleUrl", "promote")
            activity.findViewById<ImageView>(R.id.login_check_consumer).setImageDrawable(ContextCompat.getDrawable(activity, 2131165500))
            activity.findViewById<ImageView>(R.id.login_check_store).setImageDrawable(ContextCompat.getDrawable(activity, 2131165499))
            activity.findViewById<EditText>(R.id.consumer_login_account).setText("")
            activity.findViewById<EditText>(R.id.consumer_login_account).visibility = View.VISIBLE
            activity.findViewById<EditText>(R.id.store_login_account).setText("")
            activity.findViewById<EditText>(R.id.store_login_account).visibility = View.GONE
            activity.savedRememberMe = false
            activity.findViewById<EditText>(R.id.login_password).setText("")
            activity.findViewById<ImageView>(R.id.login_password_eye).visibility = View.VISIBLE
        }
        /**
         * Store counterpart of the consumer role switch: it shows store_login_account and hides
         * the consumer field.
         */
        fun onLoginStoreRoleClick(activity: MainActivity, view: View){
            activity.loginRole = PartyType.STORE
            AppConfig.apiPath = "promote"
            activity.savePrefString("roleUrl", "promote")
            activity.findViewById<ImageView>(R.id.login_check_consumer).setImageDrawable(ContextCompat.getDrawable(activity, 2131165499))
            activity.findViewById<ImageView>(R.id.login_check_store).setImageDrawable(ContextCompat.getDrawable(activity, 2131165500))
            activity.findViewById<EditText>(R.id.consumer_login_account).setText("")
            activity.findViewById<EditText>(R.id.consumer_login_account).visibility = View.GONE
            activity.findViewById<EditText>(R.id.store_login_account).setText("")
            activity.findViewById<EditText>(R.id.store_login_account).visibility = View.VISIBLE
            activity.savedRememberMe = false
            activity.findViewById<EditText>(R.id.login_password).setText("")
            activity.findViewById<ImageView>(R.id.login_password_eye).visibility = View.VISIBLE

        }
        /**
         * Closes the server popup the same way the terms dialogs are closed.
         */
        fun onPopupDismissClick(activity: MainActivity, view: View){
            activity.dismissDialogHelper()
        }
        /**
         * isDateChecked selects which title and text pair the shared dialog layout shows, and
         * which close handler it gets; both handlers call dismissDialogHelper.
         */
        fun onTermsTitleClick(activity: MainActivity, view: View){
            if(!activity.isDateChecked()){
                val type = activity.getString(2131689891)
                val text = activity.getString(R.string.app_rule2)
                activity.showCustomDialog(activity, 2131427472, type, text){v -> onCancelClick(activity, v)}
            }else{
                val type = activity.getString(2131689890)
                val text = activity.getString(R.string.app_rule0501)
                activity.showCustomDialog(activity, 2131427472, type, text){v -> onDismissClick(activity, v)}
            }
        }

        /**
         * Runs as the forced-update dialog action. The market URI is tried first; if starting it
         * throws, the same intent is offered through a chooser. The activity then finishes, so the
         * outdated screen cannot be used.
         */
        fun openMarketAndFinish(activity: MainActivity, dialog: MaterialDialog, action: DialogAction){
            dialog.dismiss()
            val goMarket = Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("market://details?id=com.dalverix.prec"))
            try {
                activity.startActivity(goMarket)
            } catch (e: Exception) {
                activity.startActivity(Intent.createChooser(goMarket, ""))
            }
            activity.finish()
        }

        fun handleServerConfig(activity: MainActivity, it: ServerConfigResult?) {
            //param: OPENTIX_LOGIN_POPUP
            val param = (it?.result?.params ?: emptyMap())
            initLoginScreen(activity, param)
        }

        /**
         * There are two paths. With a non-empty stored authorization, the form is skipped: isStore
         * "Y" leads to StoreIncomeActivity, anything else to openHomePage. Only the other path
         * restores the form and attaches listeners, so in the first path no control here gets a
         * handler.
         */
        fun initLoginScreen(activity: MainActivity, param: Map<String, String>) {
            if (activity.getPref("authorization", "").isNotEmpty()) {
                if (activity.getPref("isStore", "N") == "Y") {
                    activity.startActivity(Intent(activity, StoreIncomeActivity::class.java))
                    activity.finish()
                } else {
                    activity.openHomePage()
                }
            } else {
                // Remember-me counts only when the stored value is exactly "Y"; a missing value
                // reads as "N".
                activity.savedRememberMe = ("Y" == activity.getPrefOrDefault("rememberMe", "N"))
                activity.logMessage("isRememberMe: ${activity.savedRememberMe}")

                val isStore = activity.getPref("isStore", "N")
                activity.logMessage(isStore)
                val userAccount = activity.getPref("userAccount", "")
                // Only exactly "N", which is also the default when unset, selects consumer; any
                // other stored value selects store. The stored account goes into the chosen role's
                // field, and the other field is emptied.
                if (isStore == "N") {
                    //是消費者
                    activity.loginRole = PartyType.CONSUMER
                    AppConfig.apiPath = "promote"
                    activity.savePrefString("roleUrl", "promote")
                    activity.findViewById<ImageView>(R.id.login_check_consumer).setImageDrawable(ContextCompat.getDrawable(activity, 2131165500))
                    activity.findViewById<ImageView>(R.id.login_check_store).setImageDrawable(ContextCompat.getDrawable(activity, 2131165499))

                    activity.findViewById<EditText>(R.id.consumer_login_account).setText(userAccount)
                    activity.findViewById<EditText>(R.id.consumer_login_account).visibility = View.VISIBLE
                    activity.findViewById<EditText>(R.id.store_login_account).setText("")
                    activity.findViewById<EditText>(R.id.store_login_account).visibility = View.GONE
                } else {
                    activity.loginRole = PartyType.STORE
                    AppConfig.apiPath = "promote"
                    activity.savePrefString("roleUrl", "promote")
                    activity.findViewById<ImageView>(R.id.login_check_consumer).setImageDrawable(ContextCompat.getDrawable(activity, 2131165499))
                    activity.findViewById<ImageView>(R.id.login_check_store).setImageDrawable(ContextCompat.getDrawable(activity, 2131165500))
                    activity.findViewById<EditText>(R.id.consumer_login_account).setText("")
                    activity.findViewById<EditText>(R.id.consumer_login_account).visibility = View.GONE
                    activity.findViewById<EditText>(R.id.store_login_account).setText(userAccount)
                    activity.findViewById<EditText>(R.id.store_login_account).visibility = View.VISIBLE
                }

                // A restored password is filled in with its eye hidden, so it cannot be revealed.
                // onRememberMeClick and the role switches clear it and bring the eye back.
                if (activity.savedRememberMe) {
                    val savedPassword = activity.getSavedPassword()
                    activity.findViewById<EditText>(R.id.login_password).setText(savedPassword)
                    activity.findViewById<ImageView>(R.id.login_password_eye).visibility = View.GONE
                    activity.rememberMeChecked = true
                    activity.findViewById<ImageView>(R.id.btn_remember_me).setImageDrawable(ContextCompat.getDrawable(activity, 2131165439))
                } else {
                    activity.findViewById<EditText>(R.id.login_password).setText("")
                    activity.findViewById<ImageView>(R.id.login_password_eye).visibility = View.VISIBLE
                    activity.rememberMeChecked = false
                    activity.findViewById<ImageView>(R.id.btn_remember_me).setImageDrawable(ContextCompat.getDrawable(activity, 2131165306))
                }

                // Listeners are attached here, not in onCreate. They exist only once the config
                // request has returned without a forced update and no authorization is stored.
                activity.findViewById<LinearLayout>(R.id.service_talk).setOnClickListener { onServiceCallClick(activity, it) }
                activity.findViewById<LinearLayout>(R.id.service_text).setOnClickListener { onServiceTextClick(activity, it) }
                activity.findViewById<LinearLayout>(R.id.login).setOnClickListener { onLoginTabClick(activity, it) }
                activity.findViewById<LinearLayout>(R.id.register).setOnClickListener { onRegisterTabClick(activity, it) }
                activity.findViewById<ImageView>(R.id.login_password_eye).setOnClickListener{onLoginPasswordEyeClick(activity, it)}
                activity.findViewById<ImageView>(R.id.register_password_eye).setOnClickListener{onRegisterPasswordEyeClick(activity, it)}
                activity.findViewById<ImageView>(R.id.register_password_again_eye).setOnClickListener{onRegisterPasswordAgainEyeClick(activity, it)}
                activity.findViewById<ImageView>(R.id.login_check_consumer).setOnClickListener{onLoginConsumerRoleClick(activity, it)}
                activity.findViewById<ImageView>(R.id.login_check_store).setOnClickListener{onLoginStoreRoleClick(activity, it)}
                activity.findViewById<ImageView>(R.id.register_check_consumer).setOnClickListener { onConsumerRegisterTabClick(activity, it) }
                activity.findViewById<ImageView>(R.id.register_check_store).setOnClickListener{onStoreRegisterTabClick(activity, it)}
                activity.findViewById<ImageView>(R.id.btn_remember_me).setOnClickListener{onRememberMeClick(activity, it)}
                activity.findViewById<TextView>(R.id.terms_of_Use_title).setOnClickListener { onTermsTitleClick(activity, it) }
                activity.findViewById<ImageView>(R.id.btn_terms_of_Use).setOnClickListener { onTermsCheckClick(activity, it) }
                activity.findViewById<Button>(R.id.btn_send).setOnClickListener{ onSubmitClick(activity, it) }
                activity.findViewById<Button>(R.id.password_forget).setOnClickListener { onForgetPasswordClick(activity, it) }
                // The two account fields get different watchers: AccountLengthWatcher for
                // consumers and MaxLengthWatcher for stores.
                activity.findViewById<EditText>(R.id.consumer_login_account).addTextChangedListener(AccountLengthWatcher(activity))
                activity.findViewById<EditText>(R.id.store_login_account).addTextChangedListener(MaxLengthWatcher(activity))

                //show POPUP_DIALOG after load it...
                if (param.isNotEmpty()) {
                    if (param["OPENTIX_LOGIN_POPUP"] == "Y") {
                        val title = param["OPENTIX_LOGIN_TITLE"] ?: ""
                        val text = param["OPENTIX_LOGIN_BODY"] ?: ""
                        val link = param["OPENTIX_LOGIN_BODY_LINK"] ?: ""
                        val linkableText = text.replace("OPENTIX_LOGIN_BODY_LINK", link, false)
                        activity.showCustomDialog(activity, 2131427491, title, linkableText){view ->  onPopupDismissClick(activity, view)}
                    }
                }
            }
        }

        /**
         * Entry point that shows the register tab without checking isLoginTab; running
         * showRegisterTab again gives the same screen.
         */
        fun onRegisterTabSelected(activity: MainActivity) {
            activity.showRegisterTab()
        }

        /**
         * On failure, only a log line is written, and any token saved earlier stays in
         * preferences. On success, the token is saved only when non-null, replacing the old one
         * that login reads.
         */
        fun onFcmTokenComplete(activity: MainActivity, task: Task<InstanceIdResult>) {
            if (!task.isSuccessful) {
                activity.logMessage("(initialFCMToken) failed: ${task.exception?.message}")
                return
            } else {
                val newToken = task.result?.token
                if (newToken != null) {
                    activity.savePrefString("fcmToken", newToken)
                    activity.logMessage("(initialFCMToken)new token : $newToken")
                }
            }
        }
    }

    /**
     * Assigned in onCreate. onSubmitClick logs to it, and the submit listener is attached only
     * later in initLoginScreen.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * True only while the password field holds a password restored from storage; onRememberMeClick
     * and both login role switches set it false.
     */
    private var savedRememberMe = false
    /**
     * Whether the remember-me box is ticked. When it is false at submit, onSubmitClick clears the
     * stored flag and password.
     */
    internal var rememberMeChecked =false
    /**
     * Login and registration roles are kept separately, so choosing a role on one tab does not
     * change the other.
     */
    private var loginRole = PartyType.CONSUMER
    private var registerRole = PartyType.CONSUMER
    /**
     * Tracks which tab is visible; refreshSubmitState and the tab click guards read it.
     */
    private var isLoginTab = true
    /**
     * Also decides whether submit is enabled on the register tab, through refreshSubmitState.
     */
    private var termsAgreed = false  //submit button

    /**
     * Sets AppConfig.loggedIn from whether dataComplete is "1", then navigates only inside the
     * requestStoreActiveEvent callback. A non-empty result turns on CommonUtil.debugEnabled. The
     * target is FavoriteActivity when the selected filter is FAVORITE, and ConsumerMessageActivity
     * otherwise; it is started with isMain=true, and this activity then finishes.
     */
    internal fun openHomePage() {
        AppConfig.loggedIn = getPref("dataComplete", "") == "1"
        requestStoreActiveEvent("1") {
            CommonUtil.debugEnabled = it.isNotEmpty()

            val startIntent = when (AppConfig.selectedFilter) {
                MessageCategory.FAVORITE -> Intent(this, FavoriteActivity::class.java)
                else -> Intent(this, ConsumerMessageActivity::class.java)
            }
            startIntent.putExtra("isMain",true)
            startActivity(startIntent)
            finish()
        }
    }

    /**
     * Only defers to the base class; no state is refreshed on resume.
     */
    override fun onResume() {
        super.onResume()
    }

    /**
     * Rule: on the login tab submit is enabled; on the register tab it is enabled only when
     * termsAgreed is true.
     */
    private fun refreshSubmitState() {
        if(!isLoginTab){
            if (termsAgreed) {
                setSubmitEnabled(true)
            } else {
                setSubmitEnabled(false)
            }
        }else{//isLoginTab
            setSubmitEnabled(true)
        }
    }

    /**
     * The disabled state dims the button to half opacity as well as refusing clicks, so the two
     * always change together.
     */
    private fun setSubmitEnabled(enabled: Boolean) {
        if (enabled) {
            findViewById<Button>(R.id.btn_send).alpha = 1F
            findViewById<Button>(R.id.btn_send).setEnabled(true)
        } else {
            findViewById<Button>(R.id.btn_send).alpha = 0.5F
            findViewById<Button>(R.id.btn_send).isEnabled = false
        }
    }

    /**
     * isLoginTab is cleared first, so refreshSubmitState applies the terms rule. The label written
     * here is what onSubmitClick compares to choose registration. The login password is masked
     * again so that returning to login shows it hidden.
     */
    fun showRegisterTab() {
        isLoginTab = false
        findViewById<ImageView>(R.id.image_login).alpha = 0.5F
        findViewById<TextView>(R.id.text_login).alpha = 0.5F
        findViewById<ImageView>(R.id.image_register).alpha = 1F
        findViewById<TextView>(R.id.text_register).alpha = 1F

        findViewById<Button>(R.id.btn_send).text = getString(2131689899)
        refreshSubmitState()
        findViewById<ImageView>(R.id.tab_login).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.login_area).visibility = View.GONE
        findViewById<ImageView>(R.id.tab_register).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.register_area).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.terms_of_Use_area).visibility = View.VISIBLE
        findViewById<EditText>(R.id.login_password).transformationMethod = PasswordTransformationMethod.getInstance()
        findViewById<ImageView>(R.id.login_password_eye).setImageDrawable(ContextCompat.getDrawable(this, 2131165401))
        findViewById<Button>(R.id.password_forget).visibility = View.GONE
        findViewById<LinearLayout>(R.id.register_user_type).visibility = View.GONE
        // Only consumer registration forces the button visible; for store registration its current
        // visibility is kept.
        if (registerRole == PartyType.CONSUMER) {
            findViewById<Button>(R.id.btn_send).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.pwd_tips).visibility = View.GONE
    }

    /**
     * Runs in this order: layout, analytics, token fetch, loading indicator, then the config
     * request. The token result arrives later through onFcmTokenComplete, so it may not be saved
     * before the first login.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131427384)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this) //Google Analytics
        /**initialFCMToken **/
        logMessage("(initialFCMToken)token : ${getPref("fcmToken","")}")
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener {
            onFcmTokenComplete(this, it)
        }
        findViewById<TextView>(R.id.version).text = "v2.2.15"
        logMessage("version: 2.2.15")
        logMessage("versionCode: 20220426")
        showLoading(this, getString(R.string.loading))
        requestConfig(1, "OPENTIX_LOGIN") {
            // The indicator is hidden before either branch. forceUpdate "Y" only shows the update
            // dialog and never builds the form. Any other value, or a null result, builds the
            // screen on the UI thread.
            hideLoading()
            when (it?.result?.forceUpdate) {
                "Y" -> {
                    val text = getString(
                        R.string.force_update,
                        getString(R.string.app_name)
                    )
                    showMessageDialog(text) { dialog, action ->
                        openMarketAndFinish(this, dialog, action)
                    }
                }
                else -> runOnUiThread { handleServerConfig(this, it) }
            }
        }
    }

    /**
     * Forwards to showMessage; every validation message in onSubmitClick is shown through here.
     */
    fun alterMsg(message: String) {
        showMessage(message)
    }
}
