package com.galridex.reader.models

/** A category of the store feed's categories row, with its first courses for the cover. */
class HomeFeedCategories(val label: String? = null, val count: Int? = null, val courses: List<Course>? = null) {
    class Course(val id: String? = null, val coverVersion: String? = null, val defaultCover: String? = null)
}
