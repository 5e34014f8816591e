/*
 * Wraps an encrypted SharedPreferences file for string and long values, with a master key using
 * AES256-GCM. The constructor opens the file. If that fails, it clears the underlying plain file
 * and creates the encrypted file again. Every accessor is synchronized on the instance. Writes use
 * apply, so they return before the disk write completes.
 */
package app.config.model

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class AppSecurityInfo(context: Context) {
    /**
     * Assigned in init by either the first create or the retry. If the retry also throws, the
     * exception leaves the constructor.
     */
    private lateinit var sp: SharedPreferences

    init {
        val masterKey = MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        try {
            sp = EncryptedSharedPreferences.create(
                context,
                "eFunNext",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,  // key加密機制
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM  // value加密機制
            )
        } catch (e: Exception) {
            Logger.logInfo("初始化 SharedPreferences 失敗: $e")
            // 舊資料已無法解密（例如金鑰遺失），清除後重建
            context.getSharedPreferences("eFunNext", Context.MODE_PRIVATE).edit().clear().commit()
            sp = EncryptedSharedPreferences.create(context, "eFunNext", masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
        }
    }

    @Synchronized
    fun getString(key: String, def: String): String {
        // The platform getter may return null, so the value falls back to def.
        return sp.getString(key, def) ?: def
    }

    @Synchronized
    fun putString(key: String, value: String) {
        sp.edit().putString(key, value).apply()
    }

    @Synchronized
    fun getLong(key: String, def: Long): Long {
        return sp.getLong(key, def)
    }

    @Synchronized
    fun putLong(key: String, value: Long) {
        sp.edit().putLong(key, value).apply()
    }

    @Synchronized
    fun remove(key: String) {
        sp.edit().remove(key).apply()
    }

    @Synchronized
    fun clearAll() {
        sp.edit().clear().apply()
    }
}
