/*
 * Holds one event's data for a list row; favorite, type and category can be changed after
 * creation.
 */
package app.adapter

data class ArtEventListData (
    val eventId:String,
    val eventTitle:String,
    val eventDate:String,
    val eventLocation:String,
    val eventImage:String,
    var favorite:Boolean,
    var eventType:String,
    var eventCategory:String
)
