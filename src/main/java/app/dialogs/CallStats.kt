package app.dialogs

/** What the player records for the screens after it: the course ran out of time while it played. */
object CallStats {
    @JvmStatic
    var isCourseExpired: Boolean = false
}
