/*
 * Converts Firebase timestamps to Calendars and counts whole days between two Calendars.
 */
package de.telbenor.utils

import com.google.firebase.Timestamp
import java.util.Calendar
import java.util.concurrent.TimeUnit

fun timestampToCalendar(timestamp: Timestamp?) : Calendar? {
    if (timestamp == null) {
        return null
    }
    val calendar = Calendar.getInstance()
    calendar.time = timestamp.toDate()
    return calendar
}

fun daysBetween(startDate: Calendar, endDate: Calendar): Long {
    val sDate = startDate.clone() as Calendar
    val eDate = endDate.clone() as Calendar
    val end: Long = eDate.timeInMillis
    val start: Long = sDate.timeInMillis
    // Truncates toward zero: 36 hours gives 1, and an end before the start gives a negative count.
    return TimeUnit.MILLISECONDS.toDays(end - start)
}
