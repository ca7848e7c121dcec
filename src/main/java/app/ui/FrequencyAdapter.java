/*
 * Feeds a spinner with frequency names. The collapsed view and the dropdown rows both go through
 * bindRow and differ only in the platform layout inflated. Positions index straight into the list
 * passed in, and getItemId returns the item's own id.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import items.FrequencyItem;

/**
 * Frequency choices of the recall filter, shown by name. The spinner position is the list index,
 * which the fragment maps back to the frequency id.
 */
public class FrequencyAdapter extends BaseAdapter {

    private Context context;
    /**
     * The list is held by reference, so changes to it show after notifyDataSetChanged.
     */
    private ArrayList<FrequencyItem> items;

    public FrequencyAdapter(Context context, ArrayList<FrequencyItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The open list uses the platform dropdown layout, and the closed spinner uses the simple
        // item layout.
        return bindRow(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Both platform layouts expose a TextView with id text1, so one lookup serves both.
     */
    private View bindRow(int position, View convertView, ViewGroup parent, int layoutId) {
        if (convertView == null) {
            // A recycled view is reused as it is. A fresh one is inflated with the parent's layout
            // params but is not added to the parent.
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(items.get(position).getName());
        return convertView;
    }
}
