/*
 * Drives an expandable list of ExpandableGroup headers with DomainItem children drawn as themed
 * checkboxes, and reports data to a ChildListener tagged with a selection mode. The constructor
 * copies the groups into a master list and a visible list and publishes the master list.
 * filterGroups builds a new visible list of trimmed-down group copies that still point at the
 * original child objects, then publishes that list. Ticking a child sets its selected flag and
 * reports the master list, the mode and the child id, so selection is shared between filtered and
 * unfiltered views.
 */
package app.lists;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;

import app.request.ObsanexHelper;

import com.aparajitha.obsanex.R;

import groups.ExpandableGroup;

import java.util.ArrayList;

import entities.DomainItem;

import listeners.ChildListener;

public class ExpandableGroupAdapter extends BaseExpandableListAdapter {

    private ChildListener listener;
    private Context context;

    /**
     * Groups currently shown; after a non-empty filter it holds new ExpandableGroup objects, not
     * the ones in allGroups.
     */
    private ArrayList<ExpandableGroup> filteredGroups;
    /**
     * Master copy, filled once in the constructor and never changed by filtering.
     */
    private ArrayList<ExpandableGroup> allGroups;
    GroupViewHolder groupHolder;
    ChildViewHolder childHolder;
    /**
     * Passed back unchanged with every listener call so the receiver can tell which mode the data
     * belongs to.
     */
    int selectionMode = 0;
    /**
     * When true, each child label is prefixed with the child's code.
     */
    boolean showGroupName;

    public ExpandableGroupAdapter(Context passedContext, ArrayList<ExpandableGroup> menuGroupsFromServer, int filterMode, boolean showGroupName, ChildListener theListener) {
        context = passedContext;
        this.showGroupName = showGroupName;
        this.filteredGroups = new ArrayList<>();
        this.filteredGroups.addAll(menuGroupsFromServer);
        this.allGroups = new ArrayList<>();
        this.allGroups.addAll(menuGroupsFromServer);
        listener = theListener;
        selectionMode = filterMode;
        publishGroups();
    }

    private void tintCheckBox(CheckBox checkBox){
        Resources res;
        int appTheme = ObsanexHelper.getInstance().getAppTheme(context);
        int colorValue = R.color.colorPrimaryDarkThemeOne;
        switch (appTheme){
            case 0:
                colorValue = R.color.colorPrimaryDarkThemeOne;
                res = context.getResources();
                break;
            case 1:
                colorValue = R.color.colorPrimaryDarkThemeTwo;
                res = context.getResources();
                break;
            case 2:
                colorValue = R.color.colorPrimaryDarkThemeThree;
                res = context.getResources();
                break;
            case 3:
                colorValue = R.color.colorPrimaryThemeFour;
                res = context.getResources();
                break;
            default:
                colorValue = R.color.colorPrimaryDarkThemeOne;
                res = context.getResources();
        }
        CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(res.getColor(colorValue)));
    }

    private void publishGroups(){
        // At construction the master list is published, not the visible one.
        listener.onChildItemsChanged(allGroups, selectionMode);
    }

    public void filterGroups(String query){
        filteredGroups.clear();
        // The query must not be null; an empty one restores every original group object.
        if (query.isEmpty()){
            filteredGroups.addAll(allGroups);
        } else {
            for (ExpandableGroup group : allGroups) {
                ArrayList<DomainItem> children = group.getChildren();
                ArrayList<DomainItem> list = new ArrayList<DomainItem>();
                for (DomainItem s : children) {
                    // A group whose name matches keeps all of its children; otherwise only
                    // children whose own name matches survive. With query "cab", group "Cabling"
                    // with children "Fibre" and "Copper" keeps both, while group "Office" with
                    // "Cabinet" and "Desk" keeps only "Cabinet".
                    if (group.getName().toLowerCase().contains(query.toLowerCase()) || s.getName().toLowerCase().contains(query.toLowerCase())) {
                        list.add(s);
                    }
                }
                // Groups left with no children are dropped, so a group whose name matches but that
                // has no children never appears.
                if (list.size() > 0) {
                    // The copy reuses the same DomainItem objects, so selecting a child in the
                    // filtered view also marks it in allGroups.
                    ExpandableGroup newGroup = new ExpandableGroup(group.getName(), list);
                    filteredGroups.add(newGroup);
                }
            }
        }
        notifyDataSetChanged();
        // Unlike the constructor, this publishes the filtered list.
        listener.onChildItemsChanged(filteredGroups, selectionMode);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return filteredGroups.get(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within the group and group ids are group positions, so neither
        // stays the same across filtering.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        View row = null;
        final DomainItem child = (DomainItem) getChild(groupPosition, childPosition);

        if (convertView == null) {
            childHolder = new ChildViewHolder();
            // The context must be an Activity because its inflater is used directly.
            row=((Activity)context).getLayoutInflater().inflate(R.layout.checked_text, parent, false);
            childHolder.checkBox = (CheckBox)row.findViewById(R.id.childCheckView);
            row.setTag(childHolder);
        } else {
            row = convertView;
            childHolder = (ChildViewHolder) row.getTag();
        }

        if (showGroupName){
            // For example, code "A1" and name "Alpha" give the label "A1 - Alpha".
            childHolder.checkBox.setText(child.getCode() + " - " + child.getName());
        } else {
            childHolder.checkBox.setText(child.getName());
        }
        tintCheckBox(childHolder.checkBox);
        // setChecked does not fire the click listener, so binding a recycled row reports nothing.
        childHolder.checkBox.setChecked(child.isSelected());

        // Created anew on each bind so it captures the child now shown in this row.
        childHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checkState = false;
                if (((CheckBox)v).isChecked()) {
                    checkState = true;
                } else {
                    checkState = false;
                }
                child.setSelected(checkState);
                // Reports allGroups even while a filter is active; the toggled child is reachable
                // there because filtered copies share child objects.
                listener.onChildSelectionChanged(allGroups, selectionMode, checkState, child.getId());
            }
        });

        return row;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return filteredGroups.get(groupPosition).getChildren().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return filteredGroups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return filteredGroups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ExpandableGroup title = (ExpandableGroup) getGroup(groupPosition);

        View v = null;

        if (convertView == null) {
            groupHolder = new GroupViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(R.layout.list_group, parent, false);
            groupHolder.title = (TextView)v.findViewById(R.id.heading);
            v.setTag(groupHolder);
        } else {
            v = convertView;
            groupHolder = (GroupViewHolder)v.getTag();
        }

        // Group names are trimmed before display, so surrounding whitespace never shows.
        groupHolder.title.setText(title.getName().trim());

        return v;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    private class ChildViewHolder {
        CheckBox checkBox;
    }

    private static class GroupViewHolder {
        TextView title;
    }
}
