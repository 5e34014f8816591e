/*
 * Both logging calls accept a message and currently discard it.
 */
package app.config.model

class Logger {
    companion object{
        /**
         * 訊息（目前不輸出任何內容）
         */
        fun logInfo(message: String) {
        }

        /**
         * 除錯（目前不輸出任何內容）
         */
        fun logDebug(message: String) {
        }
    }
}
