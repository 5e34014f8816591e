/*
 * Lists store income entries with their date and income, plus one status marker per row. Each bind
 * first hides the check button and all three status labels, then shows the one that matches the
 * entry's statusDesc. Only unchecked entries get a button, and tapping it sends the entry's id to
 * StoreIncomeCheckListener.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.model.IncomeCheckStatus
import com.dalverix.prec.R
import com.dalverix.prec.ui.activity.store.StoreIncomeCheckActivity

/**
 * The listener is only called from the check button of unchecked rows.
 */
class StoreIncomeCheckAdapter(
    val storeIncomeCheckList: List<StoreIncomeCheckList>,
    val soreIncomeCheckListener: StoreIncomeCheckListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    class StoreIncomeCheckViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView = view.findViewById<TextView>(R.id.StoreIncomeCheckDate)
        /**
         * Despite its name, this view receives the income text.
         */
        val dateView = view.findViewById<TextView>(R.id.StoreIncomeRemain)
        val checkButton = view.findViewById<Button>(R.id.StoreIncomeCheckButton)
        val checkedIcon = view.findViewById<TextView>(R.id.StoreIncomeCheckedIcon) // 已點核標籤
        val processingIcon = view.findViewById<TextView>(R.id.StoreIncomeProcessingIcon) // 匯款處理中標籤
        val creditedIcon = view.findViewById<TextView>(R.id.StoreIncomeCreditedIcon) // 已匯款標籤
    }

    interface StoreIncomeCheckListener {
        /**
         * Receives the id of the entry whose check button was tapped.
         */
        fun onItemClick(id: String)
    }

    override fun getItemCount(): Int {
        return this.storeIncomeCheckList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as StoreIncomeCheckViewHolder
        holder.titleView.text = this.storeIncomeCheckList[position].date
        holder.dateView.text = this.storeIncomeCheckList[position].income
        // Everything is hidden first because a recycled row may still show the marker from its
        // previous status. A status matching none of the cases leaves all four hidden.
        holder.checkButton.visibility = View.GONE
        holder.checkedIcon.visibility = View.GONE
        holder.processingIcon.visibility = View.GONE
        holder.creditedIcon.visibility = View.GONE
        // Compares statusDesc with each IncomeCheckStatus constant's value.
        when (this.storeIncomeCheckList[position].statusDesc) {
            IncomeCheckStatus.unCheck.value -> { // 待點核
                holder.checkButton.visibility = View.VISIBLE  // 顯示核對按鈕
                // A recycled row can keep an old click listener, but the button stays hidden
                // unless this branch runs again and replaces it.
                holder.checkButton.setOnClickListener {
                    // Reads the id of the entry at the position captured at bind time.
                    this.soreIncomeCheckListener.onItemClick(this.storeIncomeCheckList[position].id)
                }
            }
            IncomeCheckStatus.check.value -> { // 已點核
                holder.checkedIcon.visibility = View.VISIBLE  // 顯示已點核標籤
            }
            IncomeCheckStatus.processing.value -> { // 匯款處理中
                holder.processingIcon.visibility = View.VISIBLE  // 顯示匯款處理中標籤
            }
            IncomeCheckStatus.credited.value -> { // 已匯款
                holder.creditedIcon.visibility = View.VISIBLE  // 顯示已匯款標籤
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.store_income_check_item, parent, false)
        return StoreIncomeCheckViewHolder(view)
    }
}
