package tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A GroupDataSource kept in memory. New nodes start expanded. */
public class NodeMap<T> implements GroupDataSource<T> {

    private static class Node<T> {
        final T parent;
        final List<T> children = new ArrayList<>();
        boolean expanded = true;

        Node(T parent) {
            this.parent = parent;
        }
    }

    private final Map<T, Node<T>> nodes = new LinkedHashMap<>();
    private final List<T> roots = new ArrayList<>();

    /** Adds id under parent (a root when parent is null). */
    synchronized void add(T parent, T id) {
        nodes.put(id, new Node<>(parent));
        if (parent == null) roots.add(id);
        else nodes.get(parent).children.add(id);
    }

    synchronized int levelOf(T id) {
        int level = 0;
        for (T p = nodes.get(id).parent; p != null; p = nodes.get(p).parent) level++;
        return level;
    }

    synchronized T parentOf(T id) {
        return nodes.get(id).parent;
    }

    @Override
    public synchronized GroupItem<T> getGroupItem(T id) {
        Node<T> node = nodes.get(id);
        return new GroupItem<>(id, levelOf(id), !node.children.isEmpty(), node.expanded);
    }

    @Override
    public synchronized List<T> getVisibleList() {
        List<T> visible = new ArrayList<>();
        addVisible(roots, visible);
        return visible;
    }

    private void addVisible(List<T> ids, List<T> into) {
        for (T id : ids) {
            into.add(id);
            if (nodes.get(id).expanded) addVisible(nodes.get(id).children, into);
        }
    }

    @Override
    public synchronized void expandDirectChildren(T id) {
        nodes.get(id).expanded = true;
    }

    @Override
    public synchronized void collapseChildren(T id) {
        nodes.get(id).expanded = false;
    }
}
