/*
 * Pairs a userType string with a nested store object of contact, bank, website and password
 * fields.
 */
package com.dalverix.prec.network.dataModule

data class StoreUpdateInfoData(
    val userType: String,
    val store: StoreInfo
) {
    /**
     * Every field is nullable, so any of them can be null.
     */
    data class StoreInfo(
        val culName: String?,
        val mobile: String?,
        val city: String?,
        val area: String?,
        val address: String?,
        val bankAccount: String?,
        val bankAccountName: String?,
        val bankAchCode: String?,
        val newPwd: String?,
        val checkNewPwd: String?,
        val webSite: String?,
        val fb:String?

    )

}
