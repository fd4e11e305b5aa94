package tree;

import java.util.List;

/** A tree of nodes, each expanded or collapsed; what shows is every node whose ancestors are all expanded. */
public interface GroupDataSource<T> {
    GroupItem<T> getGroupItem(T id);

    List<T> getVisibleList();

    void expandDirectChildren(T id);

    void collapseChildren(T id);
}
