/*
 * Mutable record for one art passport entry, which ArtEventAdapter renders; every field is a
 * String except the integer useAmount.
 */
package app.adapter

data class ArtPassportListData(
    var uid: String,
    var title: String,
    var date: String,
    var location: String,
    var image: String,
    var type: String,
    var category: String,
    var used: String,
    var startDate: String,
    var endDate: String,
    var favorite: String,
    var useDate: String,
    var useStore: String,
    var useAmount: Int,
    var useNote: String,
    var displayTag: String
) {
    /**
     * The output labels useAmount as useAmt, so log lines differ from the property name. Empty
     * fields print with nothing after the equals sign.
     */
    override fun toString(): String {
        return "ArtPassportListData(" +
                "uid=$uid, " +
                "title=$title, " +
                "date=$date, " +
                "location=$location, " +
                "image=$image, " +
                "type=$type, " +
                "category=$category, " +
                "used=$used, " +
                "startDate=$startDate, " +
                "endDate=$endDate, " +
                "favorite=$favorite, " +
                "useDate=$useDate, " +
                "useStore=$useStore, " +
                "useAmt=$useAmount, " +
                "useNote=$useNote, " +
                "displayTag=$displayTag" +
                ")"
    }

}
