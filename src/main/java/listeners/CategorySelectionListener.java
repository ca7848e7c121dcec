package listeners;

import java.util.ArrayList;

import entities.EntityInfo;

/**
 * Selection callbacks of the legal entity list (ContactListAdapter).
 */
public interface CategorySelectionListener {
    void onLegalEntitiesChanged(ArrayList<EntityInfo> entityList);

    void onEntitySelectionChanged(ArrayList<EntityInfo> entityList, int entityId, boolean isChildSelected);
}
