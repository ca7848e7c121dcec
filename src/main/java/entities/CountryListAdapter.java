/*
 * Feeds an expandable list from a list of CountryGroup, with each country heading as a group and
 * its CountryItem entities as children, drawn with the platform's two stock list layouts. The
 * adapter keeps the caller's list itself, so the caller must notify the list after changing it.
 */
package entities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import country.CountryItem;

import java.util.ArrayList;

/**
 * Legal entities grouped by country (LegalActivity). showAll false (picking one entity) hides
 * the unit counts.
 */
public class CountryListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final ArrayList<CountryGroup> groups;
    private final boolean showAll;

    public CountryListAdapter(Context context, ArrayList<CountryGroup> groups, boolean showAll) {
        this.context = context;
        this.groups = groups;
        this.showAll = showAll;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getItems().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are entity ids while group ids are positions; with hasStableIds false, the
        // list does not rely on either staying the same across data changes.
        return groups.get(groupPosition).getItems().get(childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            // A view is inflated only when no recycled one is passed in, so every text and
            // visibility below is set on every call; otherwise a reused row would keep the
            // previous item's values.
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(groups.get(groupPosition).getName());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        CountryItem entity = groups.get(groupPosition).getItems().get(childPosition);
        ((TextView) view.findViewById(android.R.id.text1)).setText(entity.getName());
        TextView units = view.findViewById(android.R.id.text2);
        // A legal entity built without a unit count shows 0 here. Visibility is reset on every
        // call so a recycled row never keeps the previous setting.
        units.setText(String.valueOf(entity.getUnitCount()));
        units.setVisibility(showAll ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report selectable so the list's child click listener fires for them.
        return true;
    }
}
