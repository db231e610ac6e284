/*
 * Date helpers built on java.util.Calendar in the default time zone. They format a date, move to
 * the bounds of a day, month or year, step back by weeks, months or years, and list recent month
 * or year numbers. Every Date-returning helper except addDays builds a new Date; addDays writes
 * its result back into the receiver.
 */
package fr.welmevio.connectedpool.extensions

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun Date.format(format: String): String {
    return SimpleDateFormat(format, Locale.getDefault()).apply {
        timeZone = TimeZone.getDefault()
    }.format(Calendar.getInstance()
            .apply {
                timeInMillis = this@format.time
            }.time)

}

fun Date.addDays(days: Int): Date {
    Calendar.getInstance().apply {
        time = this@addDays
        add(Calendar.DATE, days)
    }.also { time = it.time.time }
    return this
}

fun Date.beginOfDay(): Date {
    val cal = Calendar.getInstance()
    cal.time = this
    cal[Calendar.HOUR_OF_DAY] = 0
    cal[Calendar.MINUTE] = 0
    cal[Calendar.SECOND] = 0
    cal[Calendar.MILLISECOND] = 0
    return cal.time
}

fun Date.endOfDay(): Date {
    val cal = Calendar.getInstance()
    cal.time = this
    // Only the time changes; the result is the last millisecond of the same local day.
    cal[Calendar.HOUR_OF_DAY] = 23
    cal[Calendar.MINUTE] = 59
    cal[Calendar.SECOND] = 59
    cal[Calendar.MILLISECOND] = 999
    return cal.time
}

fun Date.lastWeek(): Date {
    // Subtracts a fixed 7 × 86,400,000 = 604,800,000 ms, which fits in Int. Unlike lastMonth this
    // is not calendar arithmetic, so across a daylight-saving change the local clock time moves by
    // an hour.
    return Date(time - 86400000 * 7)
}

fun Date.lastMonth(): Date {
    val cal = Calendar.getInstance()
    cal.time = this
    cal.add(Calendar.MONTH, -1)
    return cal.time
}

fun Date.lastYear(): Date {
    val cal = Calendar.getInstance()
    cal.time = this
    cal.add(Calendar.YEAR, -1)
    return cal.time
}

fun Date.xYearsAgo(x: Int, wrapCurrentYear: Boolean = false): Date {
    val cal = Calendar.getInstance()
    cal.time = this
    // From any day in year Y, the steps below reach day 0 of Y+1, which lenient Calendar resolves
    // to the last day of Y. The hour is set to 0, but minutes, seconds and milliseconds are kept.
    // With x = 1 the result is the last day of Y−1.
    if (wrapCurrentYear) {
        cal[Calendar.DAY_OF_YEAR] = cal.getActualMaximum(Calendar.DAY_OF_YEAR)
        cal.add(Calendar.DAY_OF_YEAR, 1)
        cal[Calendar.DAY_OF_YEAR] = 0
        cal[Calendar.HOUR_OF_DAY] = 0
    }
    cal.add(Calendar.YEAR, -x)
    return cal.time
}

fun Date.xMonthsAgo(x: Int, wrapCurrentMonth: Boolean = false): Date {
    val cal = Calendar.getInstance()
    cal.time = this
    // Day 0 resolves to the last day of the previous month, which already counts as one month
    // back, hence x − 1 below. add clamps the day to the target month's length.
    if (wrapCurrentMonth) cal[Calendar.DAY_OF_MONTH] = 0
    cal.add(Calendar.MONTH, -if (wrapCurrentMonth) x - 1 else x)
    return cal.time
}

fun Date.endOfMonth(): Date {
    val cal = Calendar.getInstance()
    cal.time = this
    // Only the day changes; the time of day is kept.
    cal[Calendar.DAY_OF_MONTH] = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    return cal.time
}

fun Date.endOfYear(): Date {
    val cal = Calendar.getInstance()
    cal.time = this
    cal[Calendar.DAY_OF_YEAR] = cal.getActualMaximum(Calendar.DAY_OF_YEAR)
    return cal.time
}

fun Date.startOfMonth(): Date {
    val cal = Calendar.getInstance()
    cal.time = this
    cal[Calendar.DAY_OF_MONTH] = 1
    return cal.time
}

fun Date.getLastXMonthsValues(x: Int): List<Int> {
    val cal = Calendar.getInstance()
    val values = mutableListOf<Int>()
    // Counts back from the current month, and MONTH is zero-based, hence +1. For example, x = 3 in
    // February gives [2, 1, 12]; any x ≤ 1 still gives one entry.
    values.add(cal[Calendar.MONTH] + 1)
    for (i in 1 until x) {
        cal.add(Calendar.MONTH, -1)
        values.add(cal[Calendar.MONTH] + 1)
    }
    return values
}

fun Date.getLastXYearStringValues(x: Int): List<String> {
    val cal = Calendar.getInstance()
    val values = mutableListOf<String>()
    // Newest year first; x ≤ 0 gives an empty list.
    for (i in 0 until x) {
        values.add(cal[Calendar.YEAR].toString())
        cal.add(Calendar.YEAR, -1)
    }
    return values
}

fun Date.currentMonthValue(): Int {
    return Calendar.getInstance().apply { time = this@currentMonthValue }[Calendar.MONTH] + 1
}
