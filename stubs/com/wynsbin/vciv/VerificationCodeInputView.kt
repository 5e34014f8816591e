// Stand-in for com.wynsbin.vciv.VerificationCodeInputView (Wynsbin/VerificationCodeInputView 1.0.2, not served): boxes over one hidden input.
package com.wynsbin.vciv

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.dalverix.prec.R

class VerificationCodeInputView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    interface OnInputListener {
        fun onComplete(code: String)
        fun onInput()
    }

    private val etNumber: Int
    private val boxes = mutableListOf<TextView>()
    private val input = EditText(context)
    private var onInputListener: OnInputListener? = null

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.VerificationCodeInputView)
        // Only the box count is read from the attributes, defaulting to 4. The library also reads
        // attributes for box size, text colour and backgrounds, which this stub ignores. That is
        // why each box here has a fixed 20sp text size and no background.
        etNumber = a.getInt(R.styleable.VerificationCodeInputView_vciv_et_number, 4)
        a.recycle()
        val row = LinearLayout(context)
        row.id = generateViewId()
        repeat(etNumber) {
            val box = TextView(context)
            box.gravity = Gravity.CENTER
            box.textSize = 20f
            row.addView(box, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            boxes.add(box)
        }
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // the input that takes the keys lies over the boxes, itself unseen
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.filters = arrayOf(InputFilter.LengthFilter(etNumber))
        input.setBackgroundColor(Color.TRANSPARENT)
        input.setTextColor(Color.TRANSPARENT)
        input.isCursorVisible = false
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val code = s?.toString() ?: ""
                boxes.forEachIndexed { i, box -> box.text = if (i < code.length) code[i].toString() else "" }
                val listener = onInputListener ?: return
                if (code.length == etNumber) listener.onComplete(code) else listener.onInput()
            }
        })
        val over = LayoutParams(LayoutParams.MATCH_PARENT, 0)
        over.addRule(ALIGN_TOP, row.id)
        over.addRule(ALIGN_BOTTOM, row.id)
        addView(input, over)
    }

    fun setOnInputListener(onInputListener: OnInputListener) {
        this.onInputListener = onInputListener
    }

    fun clearCode() {
        input.setText("")
    }
}
