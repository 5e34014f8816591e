/*
 * Lists favorite categories, each row showing the type name and the number of favorites in it. A
 * tap reports that category's type and name to the listener.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalverix.prec.R
import com.dalverix.prec.ui.activity.consumer.FavoriteActivity

class ArtTypeAdapter(private val artTypes: List<FavoriteTypeData>, private val listener: ArtTypeListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    override fun getItemCount(): Int {
        return artTypes.size
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val artTypeHolder = holder as ArtTypeHolder
        val artType = artTypes[position]

        // 類型名稱
        artTypeHolder.title.text = artType.typeName

        // 我的最愛的項目數量
        artTypeHolder.amount.text = artType.count.toString()

        // 點擊類型
        artTypeHolder.itemView.setOnClickListener {
            // A null typeName is passed as an empty string. The item is read again from the list
            // using the position captured at bind time.
            listener.onItemClick(artTypes[position].type, artTypes[position].typeName ?: "")
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_art_type, parent, false)
        return ArtTypeHolder(view)
    }

    class ArtTypeHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.art_item_title)
        val amount: TextView = view.findViewById(R.id.art_item_amount)
    }

    interface ArtTypeListener {
        fun onItemClick(type: String, title: String)
    }
}
