package app.adapter

/**
 * 消費者公告資料
 *
 * @property id id
 * @property title 標題
 * @property messageDate 公告期間/日期
 * @property link 連結
 * @property event 活動名稱
 * @property eventDate 活動期間/日期
 * @property eventLocation 活動場地
 */
data class ConsumerMessageItem(
        val id: Int,
        val title: String,
        val messageDate: String,
        val link: String,
        private val event: String,
        private val eventDate: String,
        val eventLocation: String) {

        fun getEvent() : String {
                return event
        }

        fun getEventDate() : String {
                return eventDate
        }
}
