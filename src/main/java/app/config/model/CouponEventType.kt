/*
 * Lists the coupon event kinds; declaration order fixes each ordinal.
 */
package app.config.model

/**
 * 優惠券事件
 */
enum class CouponEventType {
    CHECK_IN,
    COUPON,
    SHARE,
    WEBLINK,
    FAVORITE,
    T_COUPON,
    T_ACCOUNT,
    LOTTO,
    LUCY_DRAW,
    POINT,
}
