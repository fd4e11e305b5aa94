/*
 * Lists the feed section kinds, each tied to a lowercase string key; the key is private, so only
 * code inside the enum can read it.
 */
package torvobex.adapters

enum class FeedSectionType(private val value: String) {
    CONTINUE_WATCHING("continue_watching"),
    LIVE_SESSIONS("live_sessions"),
    ALL_COURSES("all_courses"),
    ALL_COURSES_LESS_COURSE("all_courses_less_course"),

    PACKAGE("package"),

    AVAILABLE_FREE("available_free"),
    POPULAR("popular"),
    TOP_RATED("top_rated"),
    NEWLY_ADDED("newly_added"),

    CUSTOM_CURATED("custom_curated"),

    COURSE("course"),
    CATEGORY("category"),

    LOADING("loading"),
    NONE("none");

    companion object{

    }
}
