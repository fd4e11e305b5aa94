/*
 * Classifies TypedValue entries from styled attribute arrays as colors, dimensions or strings, and
 * range-checks integer attributes.
 */
package app.ui.helpers

import android.content.res.TypedArray
import android.util.TypedValue

internal object TypedValueUtils {
  fun isColor(value: TypedValue): Boolean {
    // The range covers every color int format between the first and last color type constants.
    return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT
  }

  fun isDimension(value: TypedValue): Boolean {
    return value.type == TypedValue.TYPE_DIMENSION
  }

  fun isStringOrColor(value: TypedValue): Boolean {
    return value.type == TypedValue.TYPE_STRING || isColor(value)
  }

  fun hasStringOrColorAt(array: TypedArray, index: Int): Boolean {
    val value = TypedValue()
    // getValue returns false when the attribute is absent, which counts as not string or color.
    if (!array.getValue(index, value)) return false
    return isStringOrColor(value)
  }

  fun isIndexInRangeAt(array: TypedArray, index: Int): Boolean {
    // The -1 default makes a missing attribute fail the 0..3 check.
    val value = array.getInt(index, -1)
    return value in 0..3
  }
}
