package listeners;

import java.util.ArrayList;

import groups.ExpandableGroup;

/**
 * Selection callbacks of the grouped domain list (SelectableGroupAdapter).
 */
public interface EntitySelectionListener {
    void onGroupSelectionChanged(ArrayList<ExpandableGroup> groups);

    void onDomainGroupToggled(ArrayList<ExpandableGroup> domainGroups, int childId, boolean isChildSelected);
}
