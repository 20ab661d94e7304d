package de.alvenor.videoapp.global.helper

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import java.util.Calendar
import java.util.Date

object DateHelper {

    /**
     * "Today" or "Tomorrow" (in the device language) for a date on one of these days, otherwise
     * the date in the device's short date format. A null date gives an empty string.
     */
    fun getTodayTomorrowDate(context: Context, date: Date?): String {
        if (date == null) return ""
        val days = daysFromToday(date)
        return if (days == 0L || days == 1L) {
            DateUtils.getRelativeTimeSpanString(date.time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString()
        } else {
            DateFormat.getDateFormat(context).format(date)
        }
    }

    /**
     * Calendar days between today and the date, counted in the device's time zone.
     */
    private fun daysFromToday(date: Date): Long {
        val today = startOfDay(Date())
        val day = startOfDay(date)
        return Math.round((day.timeInMillis - today.timeInMillis) / DateUtils.DAY_IN_MILLIS.toDouble())
    }

    private fun startOfDay(date: Date): Calendar = Calendar.getInstance().apply {
        time = date
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
}
