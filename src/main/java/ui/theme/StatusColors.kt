/*
 * Status color ints parsed from hex strings when constructed; each can be overridden by argument.
 */
package ui.theme

import android.graphics.Color

class StatusColors(
    val successColor:Int = Color.parseColor("#83D017"),
    private val warningColor:Int = Color.parseColor("#FFCD07"),
    val errorColor:Int = Color.parseColor("#FF2D2D"),
)
