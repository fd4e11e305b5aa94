/*
 * Open style pairing a color scheme with border width and radius defaults.
 */
package ui.theme

open class Style(
    open var colors:ColorScheme,
    private var borderWidth:BorderWidth = BorderWidth.NoBorderWidth,
    open var borderRadius:BorderRadius = BorderRadius.RoundedRadius,
)
