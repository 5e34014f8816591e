/*
 * Ties an event's id, type, title and changeable date to its map Marker.
 */
package app.adapter

import com.google.android.gms.maps.model.Marker

data class ArtEventMapList (
    val id:String,
    val type: String,
    val title:String,
    var date:String,
    val marker: Marker
)
