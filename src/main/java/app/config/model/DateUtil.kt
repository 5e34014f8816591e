/*
 * Builds yyyy/MM/dd strings relative to the device's current date and compares a given date with
 * AppConfig.currentDate. Each call creates its own SimpleDateFormat with the default locale.
 */
package app.config.model

import app.config.AppConfig
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DateUtil {
    companion object {
        fun getToday(): String {
            val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
            return sdf.format(Date())
        }

        fun getWeekAgoDate(): String {
            val calendar = Calendar.getInstance()
            calendar.time = Date()
            // Gives the same result as getDaysAgoDate(7).
            calendar.add(Calendar.DATE, -7)
            val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
            return sdf.format(calendar.time)
        }

        fun getDaysAgoDate(daysAgo: Int): String {
            val calendar = Calendar.getInstance()
            calendar.time = Date()
            calendar.add(Calendar.DATE, -daysAgo)
            val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
            return sdf.format(calendar.time)
        }

        fun getMonthsAgoDate(monthsAgo: Int): String {
            val calendar = Calendar.getInstance()
            calendar.time = Date()
            // Calendar clamps the day of the month, so going back from a 31st into a shorter month
            // lands on that month's last day.
            calendar.add(Calendar.MONTH, -monthsAgo)
            val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
            return sdf.format(calendar.time)
        }

        /**
         * 判斷目前日期是否已過封鎖截止日
         */
        fun isPastBlockDate(date: String, format: String = "yyyy-MM-dd"): Boolean {
            val sdf = SimpleDateFormat(format, Locale.getDefault())
            val blockDate = sdf.parse(date)
            val nowDate = sdf.parse(AppConfig.currentDate)
            Logger.logInfo("blockDate: " + blockDate)
            Logger.logInfo("nowDate: " + nowDate)
            Logger.logInfo("after: " + nowDate.after(blockDate))
            // The after check is strict, so the same day returns false. Both strings must fit the
            // format, or parse throws ParseException.
            return (nowDate.after(blockDate))
        }

    }
}
