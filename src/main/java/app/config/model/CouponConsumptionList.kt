/*
 * Holds one coupon consumption record, with every field kept as a raw string.
 */
package app.config.model

data class CouponConsumption(
    val date: String,
    val storeName: String,
    val amount: String,
    val userId: String,
    val storeId: String,
    val couponId: String,
    val refundFlag: String
)
