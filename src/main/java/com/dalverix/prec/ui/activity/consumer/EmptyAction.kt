/*
 * A shared no-op callback for any place that needs a () -> Unit.
 */
package com.dalverix.prec.ui.activity.consumer

object EmptyAction: () -> Unit {

    override fun invoke() {
    }

}
