package app.dialogs;

/** The courses tab of a courses-only store's search: the store's course grid, in search mode. */
public class CoursesFragment extends StoreItemsFragment {
}
