package app.adapter

import e.c.a.b.j.g.b

data class ArtEventMapList (
    val id:String,
    val type: String,
    val title:String,
    var date:String,
    val marker: b
)
