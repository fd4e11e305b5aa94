/*
 * Mutable holder grouping brand, background, text and status colors plus a code color.
 */
package ui.theme

import android.graphics.Color

class ColorScheme(
    var brand: BrandColors,
    var background: BackgroundColors,
    var text: OnColors,
    var status:StatusColors = StatusColors(),
    var code:Int = Color.parseColor("#333333"),
)
