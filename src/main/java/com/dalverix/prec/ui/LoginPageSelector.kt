/*
 * Takes the server config and reads the login default-page param from it. The value NEWS, in any
 * case, selects the NEWS filter and anything else selects FAVORITE; routing on SplashActivity then
 * continues.
 */
package com.dalverix.prec.ui

import app.config.AppConfig
import app.config.model.MessageCategory
import com.dalverix.prec.network.dataModule.ServerConfigResult

class LoginPageSelector(
    private val activity: SplashActivity
): (ServerConfigResult?) -> Unit {

    override fun invoke(config: ServerConfigResult?) {
        // A null config, result or params, or a missing key, yields ACCOUNT, which selects
        // FAVORITE.
        val gotoWhatPage = config?.result?.params?.get("OPENTIX_LOGIN_DEFAULT_PAGE") ?: "ACCOUNT"
        if (gotoWhatPage.uppercase() == "NEWS") {
            AppConfig.selectedFilter = MessageCategory.NEWS
        } else {
            AppConfig.selectedFilter = MessageCategory.FAVORITE
        }
        activity.routeToNextPage()
    }
}
