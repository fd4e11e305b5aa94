/*
 * Maps feed row kinds to a string key and a numeric code, with lookups that fall back to NONE.
 */
package torvobex.adapters

enum class FeedItemType(val value: String, val code: Int) {
    CONTINUE_WATCHING("continue_watching", 102),
    PACKAGE("package", 108),
    COURSE("course", 109),
    CATEGORY("category", 110),
    CAROUSEL("carousel", 111),
    STORE_CAROUSEL("store_offers", 112),
    FOOTER("footer", 113),
    MEMBERSHIP("membership", 114),
    LIVE_SESSIONS("live_sessions", 115),
    LOADING("loading", 777),
    NONE("none", 999);

    companion object{
        /**
         * Scans the entries in declaration order; fromCode(113) gives FOOTER, and an unknown code
         * such as 0 gives NONE.
         */
        fun fromCode(code: Int): FeedItemType {
            for (type in values()){
                if (code.equals(type.code)){
                    return type
                }
            }
            return NONE
        }

        /**
         * The match is exact and case-sensitive, and a null value matches no entry, so both give
         * NONE.
         */
        fun fromValue(value: String?): FeedItemType {
            for (type in values()){
                if (type.value.equals(value)){
                    return type
                }
            }
            return NONE
        }
    }
}
