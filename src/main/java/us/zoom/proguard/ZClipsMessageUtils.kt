package us.zoom.proguard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.format.DateUtils
import java.io.File

/** Reads a comment author's avatar from a local image file; null when there is none, so the caller shows its fallback. */
object AvatarBitmapLoader {
    fun decode(path: String): Bitmap? =
        if (path.isEmpty() || !File(path).isFile) null else BitmapFactory.decodeFile(path)
}

/** A comment's time: the time of day for today, else the date and time. */
object TimeFormatter {
    fun format(context: Context, time: Long): String {
        var flags = DateUtils.FORMAT_SHOW_TIME
        if (!DateUtils.isToday(time)) flags = flags or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH
        return DateUtils.formatDateTime(context, time, flags)
    }
}
