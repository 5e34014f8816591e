/*
 * Enumerates the states of an income check, each with a fixed integer code from 0 to 3.
 */
package app.config.model

enum class IncomeCheckStatus(val value: Int){
    unCheck(0),
    check(1),
    processing(2),
    credited(3);
}
