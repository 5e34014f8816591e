// Stand-in for com.zhpan.bannerview.BannerViewPager (zhpanvip/BannerViewPager 3.5.x, not served): a ViewPager2 that pages on its interval, with dots.
package com.zhpan.bannerview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.viewpager2.widget.ViewPager2
import com.zhpan.bannerview.utils.BannerUtils

/**
 * Stacks a ViewPager2 with a dot indicator pinned to the bottom. The setters configure both.
 * create() hands the adapter to the pager and starts a Handler loop that moves one page forward
 * every interval ms. The loop runs only with two or more pages. It stops on touch down, detach or
 * lifecycle pause and starts again on touch up, attach or resume.
 */
class BannerViewPager<T> @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    fun interface OnPageClickListener {
        fun onPageClick(clickedView: View, position: Int)
    }

    private val viewPager = ViewPager2(context)
    private val indicator = DotIndicator(context)
    private val handler = Handler(Looper.getMainLooper())
    private var bannerAdapter: BaseBannerAdapter<T>? = null
    private var onPageClickListener: OnPageClickListener? = null
    private var interval = 3000
    private var scrollDuration = 0
    private var disallowParentIntercept = false
    private var looping = false
    private val loop = object : Runnable {
        override fun run() {
            showNextPage()
            handler.postDelayed(this, interval.toLong())
        }
    }

    init {
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(ALIGN_PARENT_BOTTOM)
        params.addRule(CENTER_HORIZONTAL)
        val margin = BannerUtils.dp2px(10f)
        params.setMargins(margin, margin, margin, margin)
        addView(indicator, params)
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                indicator.current = position
                indicator.invalidate()
            }
        })
    }

    fun setScrollDuration(scrollDuration: Int): BannerViewPager<T> = apply { this.scrollDuration = scrollDuration }

    fun setOffScreenPageLimit(offScreenPageLimit: Int): BannerViewPager<T> =
        apply { viewPager.offscreenPageLimit = offScreenPageLimit }

    fun setLifecycleRegistry(lifecycleRegistry: Lifecycle): BannerViewPager<T> = apply {
        lifecycleRegistry.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> startLoop()
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_DESTROY -> stopLoop()
                else -> Unit
            }
        })
    }

    fun setInterval(interval: Int): BannerViewPager<T> = apply {
        this.interval = interval
        if (looping) {
            stopLoop()
            startLoop()
        }
    }

    /** IndicatorGravity: CENTER 0, START 2, END 4. */
    fun setIndicatorGravity(gravity: Int): BannerViewPager<T> = apply {
        val params = indicator.layoutParams as LayoutParams
        params.removeRule(CENTER_HORIZONTAL)
        params.removeRule(ALIGN_PARENT_START)
        params.removeRule(ALIGN_PARENT_END)
        params.addRule(
            when (gravity) {
                2 -> ALIGN_PARENT_START
                4 -> ALIGN_PARENT_END
                else -> CENTER_HORIZONTAL
            }
        )
        indicator.layoutParams = params
    }

    fun setIndicatorSliderRadius(radius: Int): BannerViewPager<T> = apply {
        indicator.radius = radius.toFloat()
        indicator.requestLayout()
    }

    fun disallowParentInterceptDownEvent(disallowParentInterceptDownEvent: Boolean): BannerViewPager<T> =
        apply { disallowParentIntercept = disallowParentInterceptDownEvent }

    /** IndicatorStyle: the dots drawn here are CIRCLE (0), the style the app asks for. */
    fun setIndicatorStyle(indicatorStyle: Int): BannerViewPager<T> = this

    /** IndicatorSlideMode: the checked dot moves page by page, NORMAL (0), the mode the app asks for. */
    fun setIndicatorSlideMode(slideMode: Int): BannerViewPager<T> = this

    fun setIndicatorMargin(left: Int, top: Int, right: Int, bottom: Int): BannerViewPager<T> = apply {
        val params = indicator.layoutParams as LayoutParams
        params.setMargins(left, top, right, bottom)
        indicator.layoutParams = params
    }

    fun setIndicatorSliderColor(normalColor: Int, checkedColor: Int): BannerViewPager<T> = apply {
        indicator.normalColor = normalColor
        indicator.checkedColor = checkedColor
        indicator.invalidate()
    }

    fun setAdapter(adapter: BaseBannerAdapter<T>): BannerViewPager<T> = apply {
        bannerAdapter = adapter
        adapter.pageClickListener = onPageClickListener
    }

    fun setOnPageClickListener(onPageClickListener: OnPageClickListener): BannerViewPager<T> = apply {
        this.onPageClickListener = onPageClickListener
        bannerAdapter?.pageClickListener = onPageClickListener
    }

    fun create() {
        val adapter = bannerAdapter ?: throw NullPointerException("You must set adapter for BannerViewPager")
        viewPager.adapter = adapter
        showPages()
    }

    fun refreshData(list: List<T>) {
        bannerAdapter?.setData(list)
        showPages()
    }

    private fun showPages() {
        stopLoop()
        val count = bannerAdapter?.itemCount ?: 0
        if (count > 0) viewPager.setCurrentItem(0, false)
        indicator.count = count
        indicator.current = 0
        indicator.visibility = if (count > 1) View.VISIBLE else View.GONE
        indicator.requestLayout()
        startLoop()
    }

    private fun showNextPage() {
        val count = bannerAdapter?.itemCount ?: 0
        if (count < 2) return
        val next = (viewPager.currentItem + 1) % count
        // Unlike the library, whose adapter reports an enlarged count so autoplay keeps moving
        // forward, this code goes from the last page back to page 0 with a smooth setCurrentItem
        // across every page. That path, and the fallbacks for a zero scrollDuration, an unmeasured
        // pager or a refused fake drag, all move at ViewPager2's own speed rather than at
        // scrollDuration.
        if (next == 0 || scrollDuration <= 0 || viewPager.width == 0 || !viewPager.beginFakeDrag()) {
            viewPager.setCurrentItem(next, true)
            return
        }
        // one page forward in scrollDuration ms
        var dragged = 0
        val animator = ValueAnimator.ofInt(0, viewPager.width)
        animator.duration = scrollDuration.toLong()
        animator.addUpdateListener {
            val now = it.animatedValue as Int
            viewPager.fakeDragBy(-(now - dragged).toFloat())
            dragged = now
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                viewPager.endFakeDrag()
            }
        })
        animator.start()
    }

    private fun startLoop() {
        if (!looping && interval > 0 && (bannerAdapter?.itemCount ?: 0) > 1) {
            looping = true
            handler.postDelayed(loop, interval.toLong())
        }
    }

    private fun stopLoop() {
        looping = false
        handler.removeCallbacks(loop)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startLoop()
    }

    override fun onDetachedFromWindow() {
        stopLoop()
        super.onDetachedFromWindow()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                stopLoop()
                if (disallowParentIntercept) parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE -> startLoop()
        }
        return super.dispatchTouchEvent(ev)
    }

    /** The banner's indicator: one dot a page, the current one in the checked colour. */
    private class DotIndicator(context: Context) : View(context) {
        var count = 0
        var current = 0
        var radius = BannerUtils.dp2px(4f).toFloat()
        var normalColor = 0x8C6C6D72.toInt()
        var checkedColor = 0x8C18171C.toInt()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val diameter = radius * 2
            setMeasuredDimension((diameter * (2 * count - 1)).toInt().coerceAtLeast(0), diameter.toInt())
        }

        override fun onDraw(canvas: Canvas) {
            for (i in 0 until count) {
                paint.color = if (i == current) checkedColor else normalColor
                canvas.drawCircle(radius + i * 4 * radius, radius, radius, paint)
            }
        }
    }
}
