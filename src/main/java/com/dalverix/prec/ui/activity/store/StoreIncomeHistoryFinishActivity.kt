/*
 * Confirmation screen whose single button finishes it, returning to the previous screen on the
 * back stack.
 */
package com.dalverix.prec.ui.activity.store

import android.os.Bundle
import android.widget.Button
import com.dalverix.prec.R
import com.dalverix.prec.ui.BaseActivity

/**
 * Tells the store that its transaction history has been mailed.
 */
class StoreIncomeHistoryFinishActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_income_history_finish)

        findViewById<Button>(R.id.btn_confirm).setOnClickListener { finish() }
    }
}
