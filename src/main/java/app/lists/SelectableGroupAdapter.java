/*
 * Presents ExpandableGroup headers with DomainItem children as themed checkboxes in an expandable
 * list and reports selections to an EntitySelectionListener. The constructor fills two lists with
 * the same groups and publishes one of them to the listener. getGroupView and getChildView bind
 * headers and children to recycled rows, and a click on a child sets its selected flag and sends
 * the listener the group list, the child id and the new state. No method here filters, so both
 * lists keep the same contents for the adapter's lifetime.
 */
package app.lists;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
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

import listeners.EntitySelectionListener;

public class SelectableGroupAdapter extends BaseExpandableListAdapter {

    private EntitySelectionListener listener;
    private Context context;
    /**
     * Behind every count, lookup and view; nothing after the constructor changes it.
     */
    private ArrayList<ExpandableGroup> filteredGroups;
    /**
     * Holds the same group objects as filteredGroups; this is the list the listener receives.
     */
    private ArrayList<ExpandableGroup> allGroups;
    GroupHeaderViewHolder groupHolder;
    GroupChildViewHolder childHolder;

    public SelectableGroupAdapter(Context myContext, ArrayList<ExpandableGroup> menuGroupsFromServer, EntitySelectionListener selectionListener) {
        context = myContext;
        this.filteredGroups = new ArrayList<>();
        this.filteredGroups.addAll(menuGroupsFromServer);
        this.allGroups = new ArrayList<>();
        this.allGroups.addAll(menuGroupsFromServer);
        listener = selectionListener;
        // Called last so the listener gets the fully filled list.
        publishGroups();
    }

    private void tintCheckBox(CheckBox checkBox){
        Resources res;
        int appTheme = ObsanexHelper.getInstance().getAppTheme(context);
        int colorValue = R.color.colorPrimaryDarkThemeOne;
        // Theme values 0 to 2 pick the dark primary colours of themes one to three, 3 picks theme
        // four's primary colour, and anything else falls back to theme one.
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

    private void onChildToggled(DomainItem child, View view){
        boolean checkState = false;
        if (((CheckBox)view).isChecked()) {
            checkState = true;
        } else {
            checkState = false;
        }
        // The child object is the one held in allGroups, so the flag set here is already visible
        // in the list reported next.
        child.setSelected(checkState);
        listener.onDomainGroupToggled(allGroups, child.getId(), checkState);
    }

    private void publishGroups() {
        // The cast is to the type the field already has.
        listener.onGroupSelectionChanged((ArrayList<ExpandableGroup>) allGroups);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return filteredGroups.get(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within their group, and group ids are group positions.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = null;

        final DomainItem child = (DomainItem) getChild(groupPosition, childPosition);

        if (convertView == null) {
            childHolder = new GroupChildViewHolder();
            // The context must be an Activity, and the layout must provide childCheckView.
            view = ((Activity)context).getLayoutInflater().inflate(R.layout.checked_text, parent, false);
            childHolder.checkBox = (CheckBox)view.findViewById(R.id.childCheckView);
            view.setTag(childHolder);
        } else {
            view = convertView;
            childHolder = (GroupChildViewHolder) view.getTag();
        }

        // Names are trimmed so surrounding whitespace never shows.
        childHolder.checkBox.setText(child.getName().trim());
        childHolder.checkBox.setTextColor(Color.BLACK);
        // setChecked does not fire the click listener, so restoring a recycled row's state reports
        // nothing.
        childHolder.checkBox.setChecked(child.isSelected());
        tintCheckBox(childHolder.checkBox);

        // Rebound on every call so a recycled checkbox toggles the child it now shows.
        childHolder.checkBox.setOnClickListener(thisView -> { onChildToggled(child, thisView); });

        return view;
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
        ExpandableGroup group = (ExpandableGroup) getGroup(groupPosition);

        View view = null;

        if (convertView == null) {
            groupHolder = new GroupHeaderViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            // The list_group layout must contain the heading TextView.
            view = inflater.inflate(R.layout.list_group, parent,false);
            groupHolder.title = (TextView)view.findViewById(R.id.heading);
            view.setTag(groupHolder);
        }
        else {
            view = convertView;
            groupHolder = (GroupHeaderViewHolder) view.getTag();
        }

        // Group names are trimmed before display, as child names are.
        groupHolder.title.setText(group.getName().trim());

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private class GroupChildViewHolder {
        CheckBox checkBox;
    }

    private static class GroupHeaderViewHolder {
        TextView title;
    }
}
