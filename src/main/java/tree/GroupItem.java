package tree;

/** What a table-of-contents tree knows of one node. */
public class GroupItem<T> {
    private final T id;
    private final int level;
    private final boolean withChildren;
    private final boolean expanded;

    GroupItem(T id, int level, boolean withChildren, boolean expanded) {
        this.id = id;
        this.level = level;
        this.withChildren = withChildren;
        this.expanded = expanded;
    }

    public T getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public boolean hasChildren() {
        return withChildren;
    }

    public boolean isExpanded() {
        return expanded;
    }
}
