/*
 * load returns AppInfo's all map and builds a fresh AppInfo on each call.
 */
package app.shared.config.model

import android.content.Context
import app.config.model.AppInfo

/** 讀取舊版未加密的 "goFun" 偏好設定，供搬移至加密儲存 */
class PreferenceReader(private val context: Context) {
    fun load(): Map<String, *> {
        return AppInfo(context).all
    }
}
