/*
 * Maps each backend operation to a URL read from AppConfig at call time and passes it, with the
 * caller's Callback, to one of four ApiClient calls. Those calls are post with an authorization
 * value and a JSON body, postWithHeaders with a fixed key string, an empty string and the body,
 * getAuthorized with only an authorization value, or get. Nothing is stored between calls, and no
 * request depends on another having run first. The one-line functions at the end only forward to
 * the requests above under the names callers use, so retargeting a request also retargets its
 * aliases.
 */
package app.api

import app.config.AppConfig
import okhttp3.Callback

/**
 * One entry point per backend endpoint; the URLs come from [AppConfig].
 */
class ApiRequests {
    /**
     * The companion is named, so a request can be reached as ApiRequests.login(...), as
     * ApiRequests.Requester.login(...) or through shared, and callers never need an ApiRequests
     * instance.
     */
    companion object Requester {
        /**
         * Goes through postWithHeaders with the fixed key string and an empty third argument. Only
         * this method, checkAccount, postJsonOnlyK and postJsonOnlyM take that path, and none of
         * the four takes an authorization.
         */
        fun postFixedIdBody(jsonData: String, callback: Callback) {
            val url = AppConfig.getPhoneVeriCheckUrl()
            ApiClient.postWithHeaders(url, "YOUR_API_KEY", "", jsonData, callback)
        }

        /**
         * Despite the post prefix, this uses getAuthorized, so no body is passed.
         * postAuthorizationOnlyN behaves the same way.
         */
        fun postAuthorizationOnly(authorization: String, callback: Callback) {
            val url = AppConfig.getUnusedCouponUrl()
            ApiClient.getAuthorized(url, authorization, callback)
        }

        /**
         * This is an authorized JSON post: the authorization string goes unchanged into
         * ApiClient.post's second argument. Most requests below have this same shape and differ
         * only in the AppConfig URL getter.
         */
        fun storeCouponConsume(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getCouponConsumeUrl()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun useStorePaperCoupon(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getVoucherScanUrl()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun checkAccount(jsonData: String, callback: Callback) {
            val url = AppConfig.getCheckAccountUrl()
            ApiClient.postWithHeaders(url, "YOUR_API_KEY", "", jsonData, callback)
        }

        fun postAuthorizedBodyH(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getMailTxHistoryUrl()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun useStoreCoupon(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getBarcodeScanUrl()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        /**
         * The request is unauthenticated, because an empty string fills the argument that other
         * posts fill with authorization. login, requestAppConfig and postJsonByFlag do the same.
         */
        fun searchStoreInfo(jsonData: String, callback: Callback) {
            val url = AppConfig.getGeoInfoUrl()
            ApiClient.post(url, "", jsonData, callback)
        }

        fun useCoupon(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getPositiveScanUrl()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun logout(authorization: String, callback: Callback) {
            val url = AppConfig.getLogoutUrl()
            ApiClient.getAuthorized(url, authorization, callback)
        }

        /**
         * A true flag selects getStoreActivitiesByTwqrUrl and a false flag selects
         * getStoreActivitiesUrl. The authorization and body are sent the same way in both cases.
         */
        fun postAuthorizedByFlag(flag: Boolean, authorization: String, jsonData: String, callback: Callback) {
            val url = if (flag) AppConfig.getStoreActivitiesByTwqrUrl() else AppConfig.getStoreActivitiesUrl()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun checkWeeklyIncome(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getWeeklyTxConfirmUrl()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        /**
         * The token is forwarded unchanged into the argument that other requests fill with
         * authorization. removeFavorite and refundCoupon do likewise.
         */
        fun requestStoreActiveEvent(token: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getActiveEventsUrl()
            ApiClient.post(url, token, jsonData, callback)
        }

        fun bindingIdn(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getTryBindingUrl()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postAuthorizedBodyV(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getUserActivitiesUseUrl()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        /**
         * Posts an empty string as the body, so only the authorization and the URL distinguish
         * this call.
         */
        fun postAuthorizationWithEmpty(authorization: String, callback: Callback) {
            val url = AppConfig.getICultureCategoryUrl()
            ApiClient.post(url, authorization, "", callback)
        }

        fun searchEventInfo(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getActivitiesByConditionUrl()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postAuthorizedBodyY(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getUpdateProfileUrl()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        /**
         * Despite the post prefix, this uses getAuthorized. The aliases getAccountInfo and
         * requestStoreAccountInfo both land here, so both reach the same user-profile URL.
         */
        fun postAuthorizationOnlyN(authorization: String, callback: Callback) {
            val url = AppConfig.getUserProfileUrl()
            ApiClient.getAuthorized(url, authorization, callback)
        }

        /**
         * The parameter order is body first and flag second, unlike postAuthorizedByFlag. A true
         * flag picks getNewsUrl, a false flag picks getArtsFunNextNewsUrl, and no authorization is
         * sent either way.
         */
        fun postJsonByFlag(jsonData: String, flag: Boolean, callback: Callback) {
            val url = if (flag) AppConfig.getNewsUrl() else AppConfig.getArtsFunNextNewsUrl()
            ApiClient.post(url, "", jsonData, callback)
        }

        fun tvStoreMap(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getTvGeoInfoUrl()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postAuthorizedBodyP(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getActivityByUidUrl()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun requestMyNextAccount(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getMyNextAccountUrl()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun requestAppConfig(jsonData: String, callback: Callback) {
            val url = AppConfig.getAppConfUrl()
            ApiClient.post(url, "", jsonData, callback)
        }

        fun postQueryOptionTwo(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getQuery2Url()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postJsonOnlyK(jsonData: String, callback: Callback) {
            val url = AppConfig.getPhoneVeriSendUrl()
            ApiClient.postWithHeaders(url, "YOUR_API_KEY", "", jsonData, callback)
        }

        fun postAuthorizedBodyE(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getCouponMergeUrl()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun removeFavorite(token: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getRemoveFavoriteUrl()
            ApiClient.post(url, token, jsonData, callback)
        }

        fun getCouponDetail(authorization: String, callback: Callback) {
            val url = AppConfig.getCouponOverviewUrl()
            ApiClient.getAuthorized(url, authorization, callback)
        }

        fun login(jsonData: String, callback: Callback) {
            val url = AppConfig.getLoginUrl()
            ApiClient.post(url, "", jsonData, callback)
        }

        fun requestSsoPortal(authorization: String, callback: Callback) {
            val url = AppConfig.getSsoUrl()
            ApiClient.getAuthorized(url, authorization, callback)
        }

        fun requestActivityRecord(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getActivitiesFavoriteUsedUrl()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postJsonOnlyM(jsonData: String, callback: Callback) {
            val url = AppConfig.getAccountInfoUpdateUrl()
            ApiClient.postWithHeaders(url, "YOUR_API_KEY", "", jsonData, callback)
        }

        fun postArtEvents(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getActivitiesUrl()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun requestMarcom(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getMarcomAmountUrl()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postAuthorizedBodyM(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getActivitiesFavoriteUrl()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        /**
         * Despite its name, this posts to the MyNextAccount02 URL rather than to an events URL.
         */
        fun getArtTypeEventList(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getMyNextAccount02Url()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun feedbackPersonal(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getFeedbackMocStatusUrl()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun refundCoupon(token: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getRefundUrl()
            ApiClient.post(url, token, jsonData, callback)
        }

        fun tvEventMap(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getActivitiesNearByUrl()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun loadStoreIncome(authorization: String, callback: Callback) {
            val url = AppConfig.getWeeklyTxUrl()
            ApiClient.getAuthorized(url, authorization, callback)
        }

        fun acquireCoupon(authorization: String, callback: Callback) {
            val url = AppConfig.getAcquireCouponUrl()
            ApiClient.getAuthorized(url, authorization, callback)
        }

        fun postQueryOptionOne(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getQuery1Url()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        /**
         * Passes both an empty authorization and an empty body to post, so only the URL
         * distinguishes this request.
         */
        fun requestCheckServer(callback: Callback) {
            val url = AppConfig.getHealthCheckUrl()
            ApiClient.post(url, "", "", callback)
        }

        /**
         * This is the only request that uses ApiClient.get; its second argument is an empty
         * string.
         */
        fun requestWebConnect(callback: Callback) {
            val url = AppConfig.getEfunNextSiteUrl()
            ApiClient.get(url, "", callback)
        }

        fun addFavorite(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.getAddFavoriteUrl()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        /** Callers that reach the companion as `ApiRequests.shared`. */
        val shared get() = this

        // Other names the callers use for the requests above
        fun storeUseCoupon(authorization: String, jsonData: String, callback: Callback) = useStoreCoupon(authorization, jsonData, callback)
        /**
         * Each alias is a plain forward. For example, postActivityData reaches the
         * user-activities-use URL through postAuthorizedBodyV.
         */
        fun postActivityData(authorization: String, jsonData: String, callback: Callback) = postAuthorizedBodyV(authorization, jsonData, callback)
        fun updateAccountInfo(authorization: String, jsonData: String, callback: Callback) = postAuthorizedBodyY(authorization, jsonData, callback)
        /**
         * getAccountInfo and requestStoreAccountInfo are two names for the same profile request
         * through postAuthorizationOnlyN, and neither takes a body.
         */
        fun getAccountInfo(authorization: String, callback: Callback) = postAuthorizationOnlyN(authorization, callback)
        fun requestStoreAccountInfo(authorization: String, callback: Callback) = postAuthorizationOnlyN(authorization, callback)
        /**
         * getArtEventDetail and postArtEventDetail behave identically: both post to the
         * activity-by-uid URL.
         */
        fun getArtEventDetail(authorization: String, jsonData: String, callback: Callback) = postAuthorizedBodyP(authorization, jsonData, callback)
        fun postArtEventDetail(authorization: String, jsonData: String, callback: Callback) = postAuthorizedBodyP(authorization, jsonData, callback)
        /**
         * requestEventLink is another name for requestMyNextAccount, so it posts to the
         * MyNextAccount URL.
         */
        fun requestEventLink(authorization: String, jsonData: String, callback: Callback) = requestMyNextAccount(authorization, jsonData, callback)
        fun mergeCoupons(authorization: String, jsonData: String, callback: Callback) = postAuthorizedBodyE(authorization, jsonData, callback)
        /**
         * getIncomeData forwards to loadStoreIncome, which calls getAuthorized on the weekly
         * transaction URL. checkWeeklyIncome posts to a different weekly-confirm URL.
         */
        fun getIncomeData(authorization: String, callback: Callback) = loadStoreIncome(authorization, callback)
    }
}
