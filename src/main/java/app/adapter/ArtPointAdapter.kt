/*
 * Shows ArtPointData records as rv_item_point rows in a RecyclerView. onCreateViewHolder inflates
 * a row, PointViewHolder finds its five text views once, and onBindViewHolder copies each record's
 * five string fields into them without changing them.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalverix.prec.R

class ArtPointAdapter(private val artPointList: List<ArtPointData>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = artPointList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast relies on onCreateViewHolder returning only PointViewHolder. No view is ever
        // hidden, so an empty field shows as blank text.
        val itemHolder = holder as PointViewHolder
        val data = artPointList[position]
        itemHolder.nameView.text = data.marketName
        itemHolder.orderNoView.text = data.orderNo
        // The record's ticketAmount fills the view named for the total amount; the names differ
        // but the mapping is intended to be one to one.
        itemHolder.totalAmountView.text = data.ticketAmount
        itemHolder.dateView.text = data.caseDate
        itemHolder.marcomAmountView.text = data.marcomAmount
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        PointViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.rv_item_point, parent, false)
        )

    class PointViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameView: TextView = view.findViewById(R.id.art_point_name)
        val orderNoView: TextView = view.findViewById(R.id.art_point_orderNo)
        val totalAmountView: TextView = view.findViewById(R.id.art_point_totalAmount)
        val dateView: TextView = view.findViewById(R.id.art_point_date)
        val marcomAmountView: TextView = view.findViewById(R.id.art_point_marcomAmount)
    }
}
