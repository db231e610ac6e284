/*
 * Formats an epoch-millisecond timestamp as day/month/two-digit year with 24-hour time, in the
 * default locale and time zone.
 */
package fr.welmevio.connectedpool.fragments.dashboardfragment.components

import java.text.SimpleDateFormat
import java.util.Calendar

fun dashboardDateFormatter(timeMillis: Long): String {
    val sdf = SimpleDateFormat("dd/MM/yy HH:mm")
    val calendar = Calendar.getInstance().apply {
        timeInMillis = timeMillis
    }
    return sdf.format(calendar.time)
}
