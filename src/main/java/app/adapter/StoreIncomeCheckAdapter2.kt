/*
 * Shows a list of dated income rows, each with a check icon the user can toggle.
 * onCreateViewHolder always inflates the same row layout. onBindViewHolder fills in the date and
 * income text and sets the icon from the item's isClick flag. Tapping the icon flips isClick on
 * the item in the list passed in, so the caller holding that list sees which rows are selected.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dalverix.prec.R

class StoreIncomeCheckAdapter2(
    private val context: Context,
    private val items: List<StoreIncomeCheckMultipleList>
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_store_income_check_list, parent, false)
        return StoreIncomeViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates StoreIncomeViewHolder.
        val viewHolder = holder as StoreIncomeViewHolder
        // The click listener below captures this local copy and updates it together with the item,
        // so repeated taps alternate between checked and unchecked.
        var isClickCheck = items[position].isClick
        viewHolder.dateText.text = items[position].date
        viewHolder.incomeText.text = items[position].income

        if (isClickCheck) {
            viewHolder.checkIcon.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_check_checked))
        } else {
            viewHolder.checkIcon.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_check_unchecked))
        }

        // Toggles the item's checked state and its icon
        viewHolder.checkIcon.setOnClickListener {
            if (!isClickCheck) {
                isClickCheck = true
                // Writing to the item, not only the view, lets a recycled row rebind with the same
                // checked state.
                items[position].isClick = true
                viewHolder.checkIcon.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_check_checked))
            } else {
                isClickCheck = false
                items[position].isClick = false
                viewHolder.checkIcon.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_check_unchecked))
            }
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

    class StoreIncomeViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val dateText: TextView = view.findViewById(R.id.dateText)
        val incomeText: TextView = view.findViewById(R.id.incomeText)
        val checkIcon: ImageView = view.findViewById(R.id.checkIcon)

    }

}
