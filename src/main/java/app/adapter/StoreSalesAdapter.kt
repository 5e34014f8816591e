/*
 * Lists StoreSalesRecord entries as rv_item_sales rows. Each row shows the consumeTime timestamp
 * converted to a shorter display form, the price and a labelled note.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Locale
import com.dalverix.prec.R

class StoreSalesAdapter(private val storeSalesRecordList: List<StoreSalesRecord>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = storeSalesRecordList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as StoreSalesViewHolder

        // consumeTime must match this pattern, with milliseconds and a zone offset; otherwise
        // parse throws a ParseException during binding. Both formatters are created anew on every
        // bind.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())
        val date = sdf.parse(storeSalesRecordList[position].consumeTime)
        // The result is shown in the device's default time zone to the minute, so seconds and
        // milliseconds are dropped.
        val dateStr = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(date)
        itemHolder.dateView.text = dateStr
        itemHolder.priceView.text = storeSalesRecordList[position].price
        // A null mark becomes an empty string, so the row still shows the label followed by
        // nothing.
        itemHolder.markView.text = "註記：${storeSalesRecordList[position].mark ?: ""}"

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        StoreSalesViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.rv_item_sales, parent, false)
        )

    class StoreSalesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dateView: TextView = view.findViewById(R.id.date)
        val priceView: TextView = view.findViewById(R.id.price)
        val markView: TextView = view.findViewById(R.id.mark)
    }

}
