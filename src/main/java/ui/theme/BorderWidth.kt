/*
 * Sealed border width type whose only variant is NoBorderWidth.
 */
package ui.theme

sealed class BorderWidth{
    object NoBorderWidth: BorderWidth()
}
