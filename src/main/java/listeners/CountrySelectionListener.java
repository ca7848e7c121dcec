package listeners;

import java.util.ArrayList;

import filters.BusinessGroup;

/**
 * Selection callbacks of the business group list (ItemListAdapter).
 */
public interface CountrySelectionListener {
    void onBusinessGroupsChanged(ArrayList<BusinessGroup> groups);

    void onBusinessGroupToggled(ArrayList<BusinessGroup> groups, int groupId, boolean isChildSelected);
}
