package ui.indicator

import android.content.Context
import android.graphics.Canvas
import ui.indicator.base.BaseIndicatorView
import ui.indicator.drawer.DrawerProxy
import ui.indicator.option.IndicatorOptions

class IndicatorView : BaseIndicatorView {
    private var drawer: DrawerProxy

    constructor(context: Context) : super(context, null, 0) {
        drawer = DrawerProxy(getMIndicatorOptions())
    }

    override fun notifyDataChanged() {
        drawer = DrawerProxy(getMIndicatorOptions())
        super.notifyDataChanged()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Orientation 1 rotates the canvas by 90°, orientation 3 by 180°
        if (getMIndicatorOptions().orientation == 1) {
            canvas.rotate(90f, width / 2f, width / 2f)
        } else if (getMIndicatorOptions().orientation == 3) {
            canvas.rotate(180f, width / 2f, height / 2f)
        }
        drawer.onDraw(canvas)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        drawer.onLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val measureSize = drawer.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measureSize.measureWidth, measureSize.measureHeight)
    }

    override fun setIndicatorOptions(options: IndicatorOptions) {
        super.setIndicatorOptions(options)
        drawer.setIndicatorOptions(options)
    }

    fun setOrientation(orientation: Int) {
        getMIndicatorOptions().orientation = orientation
    }
}
