package tabs;

/**
 * The tabs of the home screen, passed by name in the GO_TO_TAB extra.
 */
public enum StoreTab {
    STORE,
    LIBRARY,
    COMMUNITY,
    COMMUNITY_CHAT,
    REFERRERS,
    BOOKMARKS,
    AFFILIATE
}
