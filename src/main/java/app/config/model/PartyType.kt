/*
 * Two parties can sign in: CONSUMER has ordinal 0 and STORE has ordinal 1.
 */
package app.config.model

// 登入平台類別
enum class PartyType {
    CONSUMER, STORE
}
