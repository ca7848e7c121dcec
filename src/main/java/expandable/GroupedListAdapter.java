/*
 * Backs an expandable list with AssigneeGroup entries. Each group shows the unit name from
 * row_assignee_group, and each child shows one FilteredDomain's assigned name from
 * row_assignee_child. Group and child ids are plain positions, and the caller's list is used as it
 * stands, so the list must be notified after any change to that data.
 */
package expandable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.aparajitha.obsanex.R;

import entity.AssigneeGroup;

import filters.FilteredDomain;

import java.util.ArrayList;

/**
 * Units as groups, each with its assignees as children.
 */
public class GroupedListAdapter extends BaseExpandableListAdapter {
    private Context context;
    private ArrayList<AssigneeGroup> groups;

    public GroupedListAdapter(Context context, ArrayList<AssigneeGroup> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getAssignees().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getAssignees().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is its position inside its group, so the first children of two groups both
        // have id 0; with hasStableIds false, the list does not treat these ids as identities.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            // A view is inflated only when no recycled one arrives; the unit name is set on every
            // call so a reused row never shows the previous unit.
            view = LayoutInflater.from(context).inflate(R.layout.row_assignee_group, parent, false);
        }
        TextView nameText = view.findViewById(R.id.unitname);
        nameText.setText(groups.get(groupPosition).getName());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_assignee_child, parent, false);
        }
        // Only the assignee name is shown here. A click handler can still reach the row's counts
        // through getChild, which returns the same FilteredDomain.
        FilteredDomain assignee = groups.get(groupPosition).getAssignees().get(childPosition);
        TextView nameText = view.findViewById(R.id.assignee_name);
        nameText.setText(assignee.getAssignedName());
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children must be selectable for the list's child click listener to fire.
        return true;
    }
}
