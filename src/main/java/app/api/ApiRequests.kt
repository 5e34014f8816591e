package app.api

import app.config.AppConfig
import okhttp3.Callback

/**
 * One entry point per backend endpoint; the URLs come from [AppConfig].
 */
class ApiRequests {
    companion object Requester {
        fun postFixedIdBody(jsonData: String, callback: Callback) {
            val url = AppConfig.urld()
            ApiClient.postWithHeaders(url, "YOUR_API_KEY", "", jsonData, callback)
        }

        fun postAuthorizationOnly(authorization: String, callback: Callback) {
            val url = AppConfig.urlY()
            ApiClient.getAuthorized(url, authorization, callback)
        }

        fun postAuthorizedBodyF(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urlP()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postAuthorizedBodyZ(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urlc0()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postJsonOnlyB(jsonData: String, callback: Callback) {
            val url = AppConfig.urlr()
            ApiClient.postWithHeaders(url, "YOUR_API_KEY", "", jsonData, callback)
        }

        fun postAuthorizedBodyH(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urlD()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postAuthorizedBodyD(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urlp()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postJsonOnlyJ(jsonData: String, callback: Callback) {
            val url = AppConfig.urlR()
            ApiClient.post(url, "", jsonData, callback)
        }

        fun postAuthorizedBodyI(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urlK()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postAuthorizationOnlyH(authorization: String, callback: Callback) {
            val url = AppConfig.urlb()
            ApiClient.getAuthorized(url, authorization, callback)
        }

        fun postAuthorizedByFlag(flag: Boolean, authorization: String, jsonData: String, callback: Callback) {
            val url = if (flag) AppConfig.urln() else AppConfig.urlo()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postAuthorizedBodyA(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urld0()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postTokenBodyQ(token: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urly()
            ApiClient.post(url, token, jsonData, callback)
        }

        fun postAuthorizedBodyW(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urlV()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postAuthorizedBodyV(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urla0()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postAuthorizationWithEmpty(authorization: String, callback: Callback) {
            val url = AppConfig.urlA()
            ApiClient.post(url, authorization, "", callback)
        }

        fun postAuthorizedBodyL(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urlQ()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postAuthorizedBodyY(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urlZ()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postAuthorizationOnlyN(authorization: String, callback: Callback) {
            val url = AppConfig.urlb0()
            ApiClient.getAuthorized(url, authorization, callback)
        }

        fun postJsonByFlag(jsonData: String, flag: Boolean, callback: Callback) {
            val url = if (flag) AppConfig.urlH() else AppConfig.urlI()
            ApiClient.post(url, "", jsonData, callback)
        }

        fun postAuthorizedBodyX(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urlX()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postAuthorizedBodyP(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urlk()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postAuthorizedBodyS(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urlG()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun requestAppConfig(jsonData: String, callback: Callback) {
            val url = AppConfig.urlS()
            ApiClient.post(url, "", jsonData, callback)
        }

        fun postAuthorizedBodyK(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urlM()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postJsonOnlyK(jsonData: String, callback: Callback) {
            val url = AppConfig.urle()
            ApiClient.postWithHeaders(url, "YOUR_API_KEY", "", jsonData, callback)
        }

        fun postAuthorizedBodyE(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urlw()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postTokenBodyU(token: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urlO()
            ApiClient.post(url, token, jsonData, callback)
        }

        fun postAuthorizationOnlyD(authorization: String, callback: Callback) {
            val url = AppConfig.urlx()
            ApiClient.getAuthorized(url, authorization, callback)
        }

        fun postJsonOnlyG(jsonData: String, callback: Callback) {
            val url = AppConfig.urlB()
            ApiClient.post(url, "", jsonData, callback)
        }

        fun requestSsoPortal(authorization: String, callback: Callback) {
            val url = AppConfig.urlT()
            ApiClient.getAuthorized(url, authorization, callback)
        }

        fun postAuthorizedBodyN(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urlh()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postJsonOnlyM(jsonData: String, callback: Callback) {
            val url = AppConfig.urlc()
            ApiClient.postWithHeaders(url, "YOUR_API_KEY", "", jsonData, callback)
        }

        fun postAuthorizedBodyB(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urlj()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postAuthorizedBodyR(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urlF()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postAuthorizedBodyM(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urlg()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postAuthorizedBodyO(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urlm()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postAuthorizedBodyG(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urlz()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postTokenBodyT(token: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urlN()
            ApiClient.post(url, token, jsonData, callback)
        }

        fun postAuthorizedBodyAa(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urli()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun postAuthorizationOnlyO(authorization: String, callback: Callback) {
            val url = AppConfig.urle0()
            ApiClient.getAuthorized(url, authorization, callback)
        }

        fun postAuthorizationOnlyAa(authorization: String, callback: Callback) {
            val url = AppConfig.urlf()
            ApiClient.getAuthorized(url, authorization, callback)
        }

        fun postAuthorizedBodyJ(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urlL()
            ApiClient.post(url, authorization, jsonData, callback)
        }

        fun requestDefaultStatus(callback: Callback) {
            val url = AppConfig.urls()
            ApiClient.post(url, "", "", callback)
        }

        fun requestEfunnextSite(callback: Callback) {
            val url = AppConfig.urlt()
            ApiClient.get(url, "", callback)
        }

        fun postAuthorizedBodyC(authorization: String, jsonData: String, callback: Callback) {
            val url = AppConfig.urll()
            ApiClient.post(url, authorization, jsonData, callback)
        }

    }
}
