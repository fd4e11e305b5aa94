package ui.theme

/** The brand colour of the meeting UI. */
class BrandColors(val primary: Int)

/** The meeting UI's backgrounds: the screen, raised surfaces and muted fields. */
class BackgroundColors(val base: Int, val elevated: Int, val muted: Int)
