/*
 * Immutable record of one point entry; every value, amounts included, is a String that
 * ArtPointAdapter displays as is.
 */
package app.adapter

data class ArtPointData(
    val marketName: String,
    val caseDate: String,
    val ticketAmount: String,
    val marcomAmount: String,
    val orderNo: String
) {
    override fun toString(): String {
        return "ArtPointData(" +
                "marketName=$marketName, " +
                "caseDate=$caseDate, " +
                "ticketAmount=$ticketAmount, " +
                "marcomAmount=$marcomAmount, " +
                "orderNo=$orderNo" +
                ")"
    }

}
