package app.consumer.coupon

data class EventListData(
    /**
     * @param id 活動ID
     */
    val id: String,
    val type: String,
    /**
     * @param latitude 緯度
     * @param longitude 經度
     */
    val latitude: Double,
    val longitude: Double,
    val title: String,
    val date: String,
    val address: String,
    val markerType: Int
)
