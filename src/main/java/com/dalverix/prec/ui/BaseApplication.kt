/*
 * Application entry point that tries to start the Stetho debugging bridge through reflection and
 * registers DateCheckCallbacks for activity lifecycle events. fetchServerDate queries the server
 * through requestCheckServer and passes the HTTP Date header to applyServerDate. applyServerDate
 * stores that date as a yyyy-MM-dd string in UTC+8 in AppConfig.currentDate.
 */
package com.dalverix.prec.ui

import android.app.Application
import android.content.Context
import app.config.AppConfig
import app.api.ApiRequests
import app.callback.DateCheckCallbacks
import app.config.model.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class BaseApplication : Application() {

    internal fun fetchServerDate() {
        ApiRequests.requestCheckServer(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                // Falls back to the device clock when the header is missing or cannot be parsed.
                val date = response.headers.getDate("Date") ?: Date()
                applyServerDate(date)
                response.close()
            }
        })
    }

    internal fun applyServerDate(date: Date) {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // A fixed GMT+08 zone gives the same day on every device; for example, an instant at 17:00
        // UTC formats as the following day.
        format.timeZone = TimeZone.getTimeZone("GMT+08")
        AppConfig.currentDate = format.format(date)
        Logger.logInfo("Service Date: ${AppConfig.currentDate}")
    }

    override fun onCreate() {
        super.onCreate()
        try {
            // Reflection lets the app start without the library on the classpath. Each failure is
            // only printed, and start-up continues.
            Class.forName("com.facebook.stetho.Stetho").getMethod("initializeWithDefaults", Context::class.java).invoke(null, this)
        } catch (ignore: ClassNotFoundException) {
            ignore.printStackTrace()
        } catch (ignore: NoSuchMethodException) {
            ignore.printStackTrace()
        } catch (ignore: IllegalAccessException) {
            ignore.printStackTrace()
        } catch (ignore: InvocationTargetException) {
            ignore.printStackTrace()
        }
        registerActivityLifecycleCallbacks(DateCheckCallbacks(this))
    }
}
