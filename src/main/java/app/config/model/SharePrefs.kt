/*
 * Wraps the private "goFun" preferences file, with key removal, full clearing and a view of all
 * entries, each synchronized on the instance.
 */
package app.config.model

import android.content.Context
import android.content.SharedPreferences

class AppInfo(context: Context) {
    var mContext: Context = context
    private val sp: SharedPreferences = mContext.getSharedPreferences("goFun", Context.MODE_PRIVATE)

    @Synchronized
    fun remove(key: String) {
        sp.edit().remove(key).apply()
    }

    @Synchronized
    fun clear() {
        sp.edit().clear().apply()
    }

    /**
     * Every read calls sp.all again, so it reflects the file at that moment.
     */
    val all: Map<String, *>
        @Synchronized
        get() = sp.all
}
