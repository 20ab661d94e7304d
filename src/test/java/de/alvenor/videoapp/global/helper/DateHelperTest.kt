/*
 * Checks how DateHelper names a date relative to now: today, tomorrow, a formatted date for later
 * days, and an empty string for a null date.
 */
package de.alvenor.videoapp.global.helper

import android.text.format.DateFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DateHelperTest {

    @Test
    fun todayAndTomorrowAreNamedOtherDaysFormatted() {
        val context = RuntimeEnvironment.getApplication()
        // The hour is fixed at 9 so the day comparisons do not depend on the time the test runs.
        val day = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 9) }

        assertEquals("Today", DateHelper.getTodayTomorrowDate(context, day.time))
        day.add(Calendar.DAY_OF_YEAR, 1)
        assertEquals("Tomorrow", DateHelper.getTodayTomorrowDate(context, day.time))
        day.add(Calendar.DAY_OF_YEAR, 1)
        // Two days ahead has no name, so the result must equal the context's locale date format.
        assertEquals(DateFormat.getDateFormat(context).format(day.time), DateHelper.getTodayTomorrowDate(context, day.time))
        // A null date gives an empty string rather than throwing.
        assertEquals("", DateHelper.getTodayTomorrowDate(context, null))
    }
}
