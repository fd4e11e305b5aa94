/*
 * Turns a size step into a corner radius: the square style returns 0 for every size, while the
 * rounded style picks a base value and passes it through scale.
 */
package ui.theme

import app.ui.helpers.scale

sealed class BorderRadius {
    object SquareRadius : BorderRadius() {
        override fun resolve(size: Size, value: Float): Float {
            return 0F
        }
    }

    object RoundedRadius : BorderRadius() {
        override fun resolve(size: Size, value: Float): Float {
            // This when is an exhaustive expression, so a new Size constant will not compile until
            // it gets a base here; Size.TWO with value v gives 8F.scale(v).
            return (
                when (size) {
                    Size.ZERO -> 0F
                    Size.ONE -> 4F
                    Size.TWO -> 8F
                    Size.THREE -> 12F
                }
            ).scale(value)
        }
    }

    abstract fun resolve(size: Size, value: Float): Float

    enum class Size {
        ZERO,
        ONE,
        TWO,
        THREE
    }
}
