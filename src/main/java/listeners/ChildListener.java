package listeners;

import java.util.ArrayList;

import groups.ExpandableGroup;

/**
 * Selection callbacks of the grouped division, category and unit lists (ExpandableGroupAdapter);
 * childType is the adapter's filter mode (1 division, 2 category, 3 unit).
 */
public interface ChildListener {
    void onChildItemsChanged(ArrayList<ExpandableGroup> groups, int childType);

    void onChildSelectionChanged(ArrayList<ExpandableGroup> groups, int childType, boolean isChildSelected, int childId);
}
