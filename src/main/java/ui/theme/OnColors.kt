/*
 * Groups color ints for content drawn on brand and on background surfaces, five per group; only
 * the background group is readable from outside.
 */
package ui.theme

class OnColors(
    private var onBrand : OnBrandColors,
    var onBackground : OnBackgroundColors,
){
    class OnBrandColors(
        private val color1: Int,
        private val color2: Int,
        private val color3: Int,
        private val color4: Int,
        private val color5: Int,
    )
    class OnBackgroundColors(
        val color1: Int,
        val color2: Int,
        val color3: Int,
        val color4: Int,
        val color5: Int,
    )
}
