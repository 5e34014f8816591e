/*
 * Row data for StoreIncomeCheckAdapter2; the mutable isClick stores the checked state.
 */
package app.adapter

data class StoreIncomeCheckMultipleList(
    val id: String,
    val date: String,
    val income: String,
    var isClick: Boolean
)
