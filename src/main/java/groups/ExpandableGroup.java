package groups;

import entities.DomainItem;

import java.util.ArrayList;

/**
 * A heading of the filter screen's grouped lists with its child items.
 */
public class ExpandableGroup {
    private String name;
    private ArrayList<DomainItem> children;

    public ExpandableGroup(String name, ArrayList<DomainItem> children) {
        this.name = name;
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public ArrayList<DomainItem> getChildren() {
        return children;
    }
}
