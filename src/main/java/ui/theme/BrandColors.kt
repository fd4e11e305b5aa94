package ui.theme

/** The brand colour of the meeting UI. */
class BrandColors(val primary: Int)

/** The meeting UI's backgrounds: the screen, raised surfaces, muted fields, text inputs and brand-tinted panels. */
class BackgroundColors(val base: Int, val elevated: Int, val muted: Int, val inputShade: Int = muted, val primaryShade: Int = elevated)
