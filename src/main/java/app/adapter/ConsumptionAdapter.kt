/*
 * Shows coupon consumption records with store name, date and amount. Records whose refundFlag is
 * "N" are shown at full opacity. They get an arrow and a tap handler only while
 * AppConfig.cutoffDate has not passed, and taps go to the listener cast to
 * ConsumptionClickHandler. Every other record is treated as a refund: its title is wrapped in
 * title_reduce_merge, and the row is dimmed with no arrow and no tap handler.
 */
package app.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.AppConfig
import app.config.model.CouponConsumption
import app.config.model.DateUtil
import app.consumer.coupon.ConsumptionClickHandler
import com.dalverix.prec.R

/**
 * activity supplies the string resources used for refund titles.
 */
class ConsumptionAdapter(private val activity: Activity, private val consumptionList: List<CouponConsumption>, private val listener: ConsumptionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface ConsumptionListener {
        fun onConsumptionClick(consumption: CouponConsumption)
    }

    override fun getItemCount(): Int {
        return consumptionList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val consumptionHolder = holder as ConsumptionHolder
        val couponConsumption = consumptionList[position]

        // 標題
        consumptionHolder.getTitle().text = couponConsumption.storeName

        // 日期
        consumptionHolder.content.text = couponConsumption.date

        // 消費金額
        consumptionHolder.consumption.text = couponConsumption.amount

        // 判斷 消費資訊是否為退款
        if (couponConsumption.refundFlag == "N") {
            // 消費資訊不為退款則判斷 可否點擊
            consumptionHolder.itemView.alpha = 1f
            // The result depends only on the global cutoff date, not on the row, so all non-refund
            // rows switch between clickable and not clickable together. This branch is reached
            // only when refundFlag is exactly "N".
            if (!DateUtil.isPastBlockDate(AppConfig.cutoffDate)) {
                // 整數日期未到可以點擊
                consumptionHolder.image.visibility = View.VISIBLE
                // 點擊
                consumptionHolder.itemView.setOnClickListener { (listener as ConsumptionClickHandler).onConsumptionClick(couponConsumption) }
            } else {
                // 整數日期已到不顯示箭頭
                consumptionHolder.image.visibility = View.GONE
            }
        } else {
            // 消費資訊為退款
            consumptionHolder.getTitle().text = (activity.getString(R.string.title_reduce_merge, couponConsumption.storeName))
            // 整支不可點擊
            consumptionHolder.itemView.alpha = 0.5f
            // The listener is cleared because a recycled holder may still carry the tap handler
            // from an earlier non-refund row.
            consumptionHolder.itemView.setOnClickListener(null)
            consumptionHolder.image.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Reuses the row_message layout, whose view ids ConsumptionHolder looks up.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_message, parent, false)
        return ConsumptionHolder(view)
    }

    /**
     * title is private and reached through getTitle().
     */
    class ConsumptionHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.message_title)
        val content: TextView = view.findViewById(R.id.message_content)
        val consumption: TextView = view.findViewById(R.id.consumption)
        val image: ImageView = view.findViewById(R.id.image_into)

        fun getTitle(): TextView {
            return title
        }
    }
}
