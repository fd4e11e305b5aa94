/*
 * Formats elapsed milliseconds as clock text and parses UTC timestamps that carry milliseconds.
 */
package app.ui.helpers

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object TimeUtils {
  /**
   * Hours appear only when nonzero. For example, 3,725,000 ms gives 1 h, 2 min, 5 s and
   * "01:02:05", while 65,000 ms gives "01:05".
   */
  fun formatDuration(durationMillis: Long): String {
    val hours = (durationMillis / (60 * 60 * 1000)).toInt()
    val minutes = ((durationMillis % (60 * 60 * 1000)) / (60 * 1000)).toInt()
    val seconds = ((durationMillis % (60 * 1000)) / 1000).toInt()

    return buildString {
      if (hours != 0) {
        if (hours < 10) {
          append('0')
        }
        append(hours)
        append(':')
      }
      if (minutes < 10) {
        append('0')
      }
      append(minutes)
      append(':')
      if (seconds < 10) {
        append('0')
      }
      append(seconds)
    }
  }

  /**
   * Accepts only the exact millisecond pattern with a literal Z, read as UTC, and returns null on
   * a parse failure. A new formatter is built per call, so no formatter state is shared.
   */
  fun parseIsoDateTime(isoDateTime: String): Long? {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    dateFormat.timeZone = TimeZone.getTimeZone("UTC")

    return try {
      dateFormat.parse(isoDateTime)?.time
    } catch (_: ParseException) {
      null
    }
  }
}
