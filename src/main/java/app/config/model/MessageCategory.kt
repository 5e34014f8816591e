/*
 * Names three message categories; ordinals follow declaration order.
 */
package app.config.model

// 訊息類別
enum class MessageCategory {
    NEWS, ART_EVENT, FAVORITE
}
