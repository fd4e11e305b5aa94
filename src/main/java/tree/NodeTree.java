package tree;

/** Builds a NodeMap: nodes in reading order with their levels, or as children of given parents. */
public class NodeTree<T> {

    private final NodeMap<T> map;
    private T last;

    /** map is a NodeMap. */
    public NodeTree(GroupDataSource<T> map) {
        this.map = (NodeMap<T>) map;
    }

    /** Adds id at level (0 for a root) after the last node added: under the last node one level up. */
    public void addNode(T id, int level) {
        T parent = last;
        while (parent != null && map.levelOf(parent) >= level) parent = map.parentOf(parent);
        map.add(level == 0 ? null : parent, id);
        last = id;
    }

    public void addChild(T parent, T child) {
        map.add(parent, child);
        last = child;
    }
}
