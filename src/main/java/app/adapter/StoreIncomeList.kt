/*
 * Holds a date paired with its income text; both are immutable.
 */
package app.adapter

data class StoreIncomeList(
    val date: String,
    val income: String
)
