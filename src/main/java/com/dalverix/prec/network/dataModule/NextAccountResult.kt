/*
 * Gson-mapped reply whose result holds account counts, optional voucher type groups and two
 * optional lists of Special entries, each nested class matching one JSON object.
 */
package com.dalverix.prec.network.dataModule

import com.google.gson.annotations.SerializedName

data class NextAccountResult(
    val code: String,
    val msg: String,
    @SerializedName("en_msg")
    val msgEn: String?,
    val result: AccountResult
) {
    data class AccountResult(
        val activityCount: Int,
        val voucherCount: Int,
        val voucherExpoCount: Int,
        val voucherUsedCount: Int,
        val voucherTypeGroups: ArrayList<NextAccountResult.typeInfo>?,
        val expoSpecial: List<NextAccountResult.Special>?,
        val ecSpecial: List<NextAccountResult.Special>?
    )

    data class typeInfo (
        val type: String,
        val count: Int,
        val typeName: String? = ""
    )

    data class Special (
        val title: String,
        val UID: String,
        val favorite: String?,
        val used: String?

    )
}
