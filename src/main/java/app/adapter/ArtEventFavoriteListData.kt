package app.adapter

data class ArtEventFavoriteListData(
    val id: String,
    val title: String,
    val date: String,
    val location: String,
    val image: String,
    // false 時項目半透明且不可點選
    val isUseable: Boolean,
    val type: String,
    val category: String, // EC, EXP 時隱藏項目右側的icon
    var used: String // "Y" 表示已使用
    ) {
}
