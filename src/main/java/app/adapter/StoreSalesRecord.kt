/*
 * Immutable sales record read by StoreSalesAdapter; price and mark may be null, and that adapter
 * never shows amount or username.
 */
package app.adapter

data class StoreSalesRecord(
    val consumeTime: String,
    val amount: String,
    val price: String?,
    val mark: String?,
    val username: String
) {
    override fun toString(): String {
        return "StoreSalesRecord(" +
                "consumeTime=$consumeTime, " +
                "amount=$amount, " +
                "price=$price, " +
                "mark=$mark, " +
                "username=$username" +
                ")"
    }
}
