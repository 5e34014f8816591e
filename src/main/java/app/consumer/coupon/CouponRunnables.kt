package app.consumer.coupon

/** 消費紀錄代碼 2200 時於 UI 執行緒執行，不需處理 */
class CouponRunnables : Runnable {
    override fun run() {
    }

    companion object {
        val INSTANCE = CouponRunnables()
    }
}
