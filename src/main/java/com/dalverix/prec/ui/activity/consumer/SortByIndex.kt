/*
 * Generic only in its signature: compare casts both arguments to StoreListData and orders them by
 * markerType, ascending, through compareValues.
 */
package com.dalverix.prec.ui.activity.consumer

import app.consumer.coupon.StoreListData
import kotlin.comparisons.compareValues
import java.util.Comparator

// orders stores by their marker type
class SortByIndex<T>:Comparator<T>{
    override fun compare(first: T, second: T): Int {
        return compareValues((first as StoreListData).markerType,(second as StoreListData).markerType)
    }
}
