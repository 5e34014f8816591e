// Stand-in for com.zhpan.bannerview.BaseBannerAdapter (zhpanvip/BannerViewPager 3.5.x, not served): pages from getLayoutId, filled by bindData.
package com.zhpan.bannerview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Pages inflated from getLayoutId and filled by bindData. Unlike the library, itemCount is the
 * plain list size, never enlarged for endless looping.
 */
abstract class BaseBannerAdapter<T> : RecyclerView.Adapter<BaseViewHolder<T>>() {
    protected val mList = mutableListOf<T>()
    internal var pageClickListener: BannerViewPager.OnPageClickListener? = null

    internal fun setData(list: List<T>) {
        val items = list.toList()
        mList.clear()
        mList.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = mList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<T> =
        BaseViewHolder(LayoutInflater.from(parent.context).inflate(getLayoutId(viewType), parent, false))

    override fun onBindViewHolder(holder: BaseViewHolder<T>, position: Int) {
        holder.itemView.setOnClickListener { clickedView: View -> pageClickListener?.onPageClick(clickedView, position) }
        bindData(holder, mList[position], position, mList.size)
    }

    protected abstract fun bindData(holder: BaseViewHolder<T>, data: T, position: Int, pageSize: Int)

    abstract fun getLayoutId(viewType: Int): Int
}
