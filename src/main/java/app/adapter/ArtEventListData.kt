package app.adapter

data class ArtEventListData (
    val id:String,
    val title:String,
    val date:String,
    val location:String,
    val image:String,
    var isFavorite:Boolean,
    var type:String,
    var category:String
)
