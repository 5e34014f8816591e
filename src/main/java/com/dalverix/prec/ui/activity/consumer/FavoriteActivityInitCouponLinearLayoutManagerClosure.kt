/*
 * A LinearLayoutManager, vertical by default, for FavoriteActivity whose canScrollVertically
 * always answers false, so the list never scrolls vertically by itself.
 */
package com.dalverix.prec.ui.activity.consumer

import androidx.recyclerview.widget.LinearLayoutManager

class FavoriteActivityInitCouponLinearLayoutManagerClosure(activity: FavoriteActivity): LinearLayoutManager(activity) {
    override fun canScrollVertically(): Boolean {
        return false
    }

}
