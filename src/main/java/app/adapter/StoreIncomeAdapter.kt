/*
 * Shows each StoreIncomeList entry as a store_income_item row with its date and income strings.
 * The rows have no click handling.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalverix.prec.R

class StoreIncomeAdapter(
    val storeIncomeList: List<StoreIncomeList>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    class StoreIncomeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView = view.findViewById<TextView>(R.id.StoreIncomeDateView)
        val valueView = view.findViewById<TextView>(R.id.StoreIncomeRemain)
    }

    override fun getItemCount(): Int {
        return this.storeIncomeList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates StoreIncomeViewHolder.
        holder as StoreIncomeViewHolder
        holder.titleView.text = this.storeIncomeList[position].date
        // The income string is shown as given, with no formatting or conversion.
        holder.valueView.text = this.storeIncomeList[position].income
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.store_income_item, parent, false)
        return StoreIncomeViewHolder(view)
    }
}
