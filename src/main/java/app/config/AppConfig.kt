/*
 * Holds app-wide mutable session state and builds the endpoint URLs the app calls. Everything sits
 * in a companion object, so callers reach it statically and share one copy of each flag and
 * string. Most getters join a server base, the current apiPath segment and a fixed endpoint name,
 * so changing apiPath redirects every later call that uses it. The bases are read from JVM system
 * properties on each access, so setting a property at runtime affects the next URL built. A few
 * getters return fixed absolute addresses that ignore both the properties and apiPath.
 */
package app.config

import app.config.model.MessageCategory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppConfig {
    companion object {
        var loggedIn: Boolean = false
        var privacyAccepted: Boolean = false
        /**
         * Starts on the FAVORITE category until a caller reassigns it.
         */
        var selectedFilter: MessageCategory = MessageCategory.FAVORITE

        /**
         * Formatted once, when the companion object is first initialized, so it keeps that day's
         * value for the life of the process unless reassigned; it uses the same yyyy-MM-dd layout
         * as cutoffDate.
         */
        var currentDate: String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        var cutoffDate: String = "2022-04-30"

        /**
         * Read at call time by the getters, so a reassignment changes every URL built afterwards,
         * but not strings already built.
         */
        var apiPath : String = "promote"

        /**
         * A getter with no backing field, so each access calls getEfunCr01Url and returns its
         * fixed address.
         */
        val HOST_ACTION_ENTERPRISE_DISCOUNT: String get() = getEfunCr01Url()

        // Server URL
        private val SERVER_URL: String get() = System.getProperty("prec.server", "https://api.service.example/")
        /**
         * When the property is unset, the default base is used. It must end with a slash, because
         * the getters concatenate with no separator; for example, getSsoUrl appends promote_s/sso/
         * directly.
         */
        private val PORTAL_URL: String get() = System.getProperty("prec.portal", "https://portal.service.example/")

        // Config API
        fun getAppConfUrl(): String {
            // Always the "promote" path, independent of apiPath
            return "${SERVER_URL}promote/getAppConf"
        }
        /**
         * Unlike getAppConfUrl, this follows apiPath: with the default value it yields the server
         * base plus promote/common/healthCheck.
         */
        fun getHealthCheckUrl(): String {
            return "${SERVER_URL}${apiPath}/common/healthCheck"
        }

        // Login API
        fun getLoginUrl(): String {
            // If apiPath is set to "x", this becomes the server base plus x/common/login.
            return "${SERVER_URL}${apiPath}/common/login"
        }
        fun getLogoutUrl(): String {
            return "${SERVER_URL}${apiPath}/common/logout"
        }
        fun getAccountInfoUpdateUrl(): String {
            return "${SERVER_URL}${apiPath}/common/accountInfoUpdate_01"
        }
        fun getUpdateProfileUrl(): String {
            // Has no common segment; the path is just the server base, apiPath and updateProfile.
            return "${SERVER_URL}${apiPath}/updateProfile"
        }
        fun getTryBindingUrl(): String {
            return "${SERVER_URL}${apiPath}/common/tryBinding"
        }
        fun getUserProfileUrl(): String {
            return "${SERVER_URL}${apiPath}/getUserProfile"
        }
        fun getCheckAccountUrl(): String {
            return "${SERVER_URL}${apiPath}/common/checkAccount_01"
        }
        fun getPhoneVeriCheckUrl(): String {
            return "${SERVER_URL}${apiPath}/common/accountPhoneVeriCheck_01"
        }
        fun getPhoneVeriSendUrl(): String {
            return "${SERVER_URL}${apiPath}/common/accountPhoneVeriSend_01"
        }
        fun getSsoUrl(): String {
            // Built from the portal base rather than the server base, and it does not use apiPath;
            // the trailing slash lets callers append a further segment.
            return "${PORTAL_URL}promote_s/sso/"
        }
        fun getWebLoginUrl(): String {
            // A fixed absolute string, so the prec.portal property does not change it, unlike
            // getSsoUrl.
            return "https://portal.service.example/promote_s/login"
        }
        fun getResetPasswordUrl(): String {
            return "https://portal.service.example/promote_s/resetPwd/app"
        }
        fun getEfunNextSiteUrl(): String {
            return "https://sites.google.com/view/sample-site/"
        }
        fun getMuseumDayShopsUrl(): String {
            return "https://web.service.example/MuseumDay/shops.html"
        }

        // Coupon API
        fun getUnusedCouponUrl(): String {
            return "${SERVER_URL}${apiPath}/coupon/getUnusedCoupon"
        }
        fun getCouponConsumeUrl(): String {
            // Goes to the store segment even though it sits among the coupon endpoints.
            return "${SERVER_URL}${apiPath}/store/couponConsume"
        }
        fun getEfunCr01Url(): String {
            // Also returned by HOST_ACTION_ENTERPRISE_DISCOUNT, so both give the same fixed
            // string.
            return "https://portal.service.example/promote_s/efun/cr01"
        }
        fun getCouponOverviewUrl(): String {
            return "${SERVER_URL}${apiPath}/coupon/getCouponOverview"
        }
        fun getCouponMergeUrl(): String {
            return "${SERVER_URL}${apiPath}/coupon/couponMerge"
        }
        fun getAcquireCouponUrl(): String {
            return "${SERVER_URL}${apiPath}/coupon/acquireCoupon"
        }
        fun getRefundUrl(): String {
            return "${SERVER_URL}${apiPath}/coupon/refund"
        }
        fun getPositiveScanUrl(): String {
            return "${SERVER_URL}${apiPath}/coupon/postiveScan"
        }

        // Activity API
        fun getNewsUrl(): String {
            return "${SERVER_URL}${apiPath}/common/news"
        }
        fun getArtsFunNextNewsUrl(): String {
            return "${SERVER_URL}${apiPath}/common/artsFunNextNewsV2"
        }
        fun getActiveEventsUrl(): String {
            return "${SERVER_URL}${apiPath}/activity/getActiveEvents"
        }
        fun getQuery1Url(): String {
            return "${SERVER_URL}${apiPath}/activity/getQuery1"
        }
        fun getQuery2Url(): String {
            return "${SERVER_URL}${apiPath}/activity/getQuery2"
        }
        fun getActivitiesUrl(): String {
            return "${SERVER_URL}${apiPath}/activity/getActivities"
        }
        fun getActivityByUidUrl(): String {
            return "${SERVER_URL}${apiPath}/activity/getActivityByUID"
        }
        fun getActivitiesNearByUrl(): String {
            return "${SERVER_URL}${apiPath}/activity/getActivitiesNearBy"
        }
        fun getActivitiesByConditionUrl(): String {
            return "${SERVER_URL}${apiPath}/activity/getActivitiesByCondition"
        }
        fun getICultureCategoryUrl(): String {
            return "${SERVER_URL}${apiPath}/activity/getICultureCategory"
        }
        fun getStoreActivitiesByTwqrUrl(): String {
            return "${SERVER_URL}${apiPath}/activity/getStoreActivitiesByTwqr"
        }
        fun getStoreActivitiesUrl(): String {
            return "${SERVER_URL}${apiPath}/activity/getStoreActivities"
        }
        fun getActivitiesFavoriteUrl(): String {
            return "${SERVER_URL}${apiPath}/activity/getActivitiesFavorite"
        }
        fun getActivitiesFavoriteUsedUrl(): String {
            return "${SERVER_URL}${apiPath}/activity/getActivitiesFavoriteUsed"
        }
        fun getUserActivitiesUseUrl(): String {
            return "${SERVER_URL}${apiPath}/activity/userActivitiesUseRequest"
        }
        fun getAddFavoriteUrl(): String {
            return "${SERVER_URL}${apiPath}/activity/addFavorite"
        }
        fun getRemoveFavoriteUrl(): String {
            return "${SERVER_URL}${apiPath}/activity/removeFavorite"
        }
        fun getGeoInfoUrl(): String {
            // Like getTvGeoInfoUrl, this sits directly under apiPath with no activity segment.
            return "${SERVER_URL}${apiPath}/getGeoInfo"
        }
        fun getTvGeoInfoUrl(): String {
            return "${SERVER_URL}${apiPath}/getTVGeoInfo"
        }
        fun getMyNextAccountUrl(): String {
            return "${SERVER_URL}${apiPath}/activity/myNextAccount"
        }
        fun getMyNextAccount02Url(): String {
            return "${SERVER_URL}${apiPath}/activity/myNextAccount_02"
        }
        fun getMarcomAmountUrl(): String {
            return "${SERVER_URL}${apiPath}/activity/getMarcomAmount"
        }
        fun getFeedbackMocStatusUrl(): String {
            return "${SERVER_URL}${apiPath}/feedbackMocStatus"
        }

        // Store API
        fun getWeeklyTxUrl(): String {
            // Uses the payment segment, as getWeeklyTxConfirmUrl does, while the scan and history
            // endpoints below go through store.
            return "${SERVER_URL}${apiPath}/payment/weeklyTx"
        }
        fun getBarcodeScanUrl(): String {
            return "${SERVER_URL}${apiPath}/store/barcodeScan"
        }
        fun getVoucherScanUrl(): String {
            return "${SERVER_URL}${apiPath}/store/paperBarcodeScan"
        }
        fun getMailTxHistoryUrl(): String {
            return "${SERVER_URL}${apiPath}/store/mailTxHistory"
        }
        fun getWeeklyTxConfirmUrl(): String {
            return "${SERVER_URL}${apiPath}/payment/weeklyTxConfirm"
        }
    }
}
