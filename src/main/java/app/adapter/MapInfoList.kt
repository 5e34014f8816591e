/*
 * Holds the row data for MapInfoAdapter: texts, the map marker, and whether the badge shows.
 */
package app.adapter

import com.google.android.gms.maps.model.Marker

data class MapInfo(var title: String, var snippet: String, val marker: Marker, val isShowTag: Boolean)
