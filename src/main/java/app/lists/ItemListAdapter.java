/*
 * Shows a filterable list of BusinessGroup entries as themed checkboxes and reports selection to a
 * CountrySelectionListener. The constructor copies the given list into a visible list and a master
 * list and hands the visible list to the listener. filterItems refills the visible list in place
 * from the master list, and getView binds each visible entry to a recycled row. Clicking a box
 * sets the entry's selected flag and reports the visible list, the entry id and the new state.
 */
package app.lists;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.core.widget.CompoundButtonCompat;

import app.request.ObsanexHelper;

import com.aparajitha.obsanex.R;

import filters.BusinessGroup;

import helpers.ListViewHelper;

import listeners.CountrySelectionListener;

import java.util.ArrayList;
import java.util.List;

public class ItemListAdapter extends BaseAdapter {

    private CountrySelectionListener listener;
    private Context context;
    /**
     * Master copy, filled once; filtering reads it but never changes it.
     */
    private ArrayList<BusinessGroup> allItems;
    /**
     * Visible entries; cleared and refilled in place, so the reference given to the listener at
     * construction tracks each filter result.
     */
    public ArrayList<BusinessGroup> filteredItems;
    ItemViewHolder holder;
    private ListViewHelper listHelper;
    int layoutId;

    public ItemListAdapter(ListView listView, Context passedContext, int layout, List<BusinessGroup> aList, CountrySelectionListener theListener) {
        context = passedContext;
        this.allItems = new ArrayList<>();
        this.filteredItems = new ArrayList<>();
        filteredItems.addAll(aList);
        // filteredItems holds exactly aList at this point, so both lists start with the same
        // entries.
        allItems.addAll(filteredItems);
        listHelper = new ListViewHelper(listView);
        listener = theListener;
        layoutId = layout;
        publishItems();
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

    private void publishItems(){
        // Passes the live visible list itself, not a copy.
        listener.onBusinessGroupsChanged(filteredItems);
    }

    public void filterItems(String text){
        filteredItems.clear();
        // The text must not be null; empty text restores every entry, otherwise matching is a
        // case-insensitive substring test, so "east" keeps "North East" and "Eastern".
        if (text.isEmpty()) {
            filteredItems.addAll(allItems);
        } else {
            for (BusinessGroup item : allItems) {
                if (item.getName().toLowerCase().contains(text.toLowerCase())){
                    filteredItems.add(item);
                }
            }
        }
        // Only the ListView is refreshed; the listener is not called on filtering.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are visible positions and shift when the filter changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){

        View row = null;
        final BusinessGroup item = filteredItems.get(position);

        if (convertView == null) {
            holder = new ItemViewHolder();
            // Requires an Activity context, and the layout must provide childCheckView.
            row=((Activity)context).getLayoutInflater().inflate(layoutId, parent, false);
            holder.checkBox = (CheckBox)row.findViewById(R.id.childCheckView);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ItemViewHolder) row.getTag();
        }

        listHelper.prepareView(row);
        listHelper.applyPosition(row,position);

        holder.checkBox.setText(item.getName());
        holder.checkBox.setTextColor(Color.BLACK);
        // setChecked does not fire the click listener, so rebinding a recycled row reports
        // nothing.
        holder.checkBox.setChecked(item.isSelected());
        tintCheckBox(holder.checkBox);

        // A new listener per bind captures the entry now shown, so a recycled row never toggles
        // its previous entry.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checkState = false;
                if (((CheckBox)v).isChecked()) {
                    checkState = true;
                } else {
                    checkState = false;
                }
                item.setSelected(checkState);
                // Sends the visible list, not the master list; the entry object itself is shared
                // by both.
                listener.onBusinessGroupToggled(filteredItems, item.getId(), checkState);
            }
        });

        return row;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    private class ItemViewHolder {
        CheckBox checkBox;
    }
}
