/*
 * Orders weekly transactions by endDate, with the latest first.
 */
package app.store.callback

import com.dalverix.prec.network.dataModule.StoreIncomeResult
import kotlin.comparisons.compareValues

class WeeklyTransactionComparator<T> : Comparator<T> {
    /**
     * Every element must be a WeeklyTransaction, or the cast throws. Null endDates sort last.
     */
    override fun compare(o1: T, o2: T): Int {
        return compareValues(
            (o2 as StoreIncomeResult.WeeklyTransaction).endDate,
            (o1 as StoreIncomeResult.WeeklyTransaction).endDate
        )
    }
}
