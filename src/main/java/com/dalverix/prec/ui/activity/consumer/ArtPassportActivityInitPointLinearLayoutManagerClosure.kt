/*
 * A LinearLayoutManager for an ArtPassportActivity that refuses vertical scrolling, so its list
 * never scrolls itself.
 */
package com.dalverix.prec.ui.activity.consumer

import androidx.recyclerview.widget.LinearLayoutManager

class ArtPassportActivityInitPointLinearLayoutManagerClosure(activity: ArtPassportActivity) : LinearLayoutManager(activity) {
    override fun canScrollVertically(): Boolean {
        return false
    }
}
