/*
 * Six event display modes, each paired with a fixed integer value from 0 to 5.
 */
package app.consumer.coupon

enum class EventDisplayType(val value: Int) {
    SHOW_RED(0),
    SHOW_GRAY(1),
    NO_SHOW(2),
    SHOW_DISCOUNT(3),
    SHOW_CULTURE(4),
    SHOW_FAVORITE(5)
}
