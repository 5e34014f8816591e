/*
 * When invoked, shows the discount list for the activity's selected tab: 0 shows all discounts, 1
 * shows used ones, and any other index shows the expired list.
 */
package app.consumer.coupon

import com.dalverix.prec.ui.activity.consumer.ArtExpoActivity

class ArtExpoSelectAction(private val activity: ArtExpoActivity) : () -> Unit {
    override fun invoke() {
        val index = activity.selectedTab
        when (index) {
            0 -> activity.showDiscountList(activity.allDiscountList)
            1 -> activity.showDiscountList(activity.usedDiscountList)
            else -> activity.showDiscountList(activity.expiredDiscountList)
        }
    }
}
