/*
 * Holds one income record: its id, date, income text and an integer status.
 */
package app.adapter

data class StoreIncomeCheckList (
    val id:String,
    val date:String,
    val income:String,
    val statusDesc:Int
)
