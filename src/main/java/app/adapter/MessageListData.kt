/*
 * Value holder with generated equals, hashCode and copy for one message entry.
 */
package app.adapter

data class MessageListData(
    val id: Int,
    val title: String,
    val message: String,
    val date: String,
    val link: String
) {}
