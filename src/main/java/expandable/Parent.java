package expandable;

import java.util.List;

/** An entry of an ExpandableAdapter that holds the children shown below it when expanded. */
public interface Parent<C> {
    List<C> getChildList();
}
