/*
 * Truncation appends "..." after maxLength characters, so a cut result is three characters longer
 * than maxLength.
 */
package app.ui.helpers

object TextUtils2 {
  fun truncate(text: String, maxLength: Int): String =
    if (text.length > maxLength) "${text.substring(0, maxLength)}..." else text

  fun Char.isAsciiLetter(): Boolean {
    return this in 'a'..'z' || this in 'A'..'Z'
  }
}
