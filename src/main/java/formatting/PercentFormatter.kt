package formatting

import kotlin.math.roundToInt

/** A discount as a whole percent: 20.0 shows "20%", 12.6 "13%". */
object PercentFormatter {
    fun format(percent: Double): String = "${percent.roundToInt()}%"
}
