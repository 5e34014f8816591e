// Stand-in for com.zhpan.bannerview.utils.BannerUtils (zhpanvip/BannerViewPager 3.5.x, not served): the dp2px the app calls.
package com.zhpan.bannerview.utils

import android.content.res.Resources

object BannerUtils {
    @JvmStatic
    fun dp2px(dpValue: Float): Int = (0.5f + dpValue * Resources.getSystem().displayMetrics.density).toInt()
}
