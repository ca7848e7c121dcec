/*
 * Shows a filterable list of EntityInfo rows, each a themed CheckBox, and reports selection to a
 * CategorySelectionListener. The constructor copies the given contacts into a fixed master list
 * and a visible list, then hands the visible list to the listener. filterItems rebuilds the
 * visible list in place from the master list, and getView binds each visible item to a recycled
 * row. A click sets the item's selected flag and tells the listener the visible list, the item id
 * and the new state.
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

import java.util.ArrayList;
import java.util.List;

import entities.EntityInfo;

import helpers.ListViewHelper;

import listeners.CategorySelectionListener;

public class ContactListAdapter extends BaseAdapter {

    /**
     * Receives the whole visible list once at construction and again with every checkbox click.
     */
    private CategorySelectionListener listener;
    private Context context;
    /**
     * Master copy filled once in the constructor; filterItems reads it but never changes it, so
     * clearing a filter always brings back every contact.
     */
    private ArrayList<EntityInfo> allItems;
    /**
     * Visible subset behind getCount, getItem and getView; it is cleared and refilled in place, so
     * anyone holding this reference sees each new filter result.
     */
    public ArrayList<EntityInfo> filteredItems;
    /**
     * Scratch field reassigned on every getView call; it carries no state between rows.
     */
    ContactViewHolder holder;
    private ListViewHelper listHelper;
    int layoutId;

    public ContactListAdapter(ListView listView, Context passedContext, int layout, List<EntityInfo> contacts, CategorySelectionListener theListener) {
        context = passedContext;
        layoutId = layout;
        this.filteredItems = new ArrayList<>();
        this.allItems = new ArrayList<>();
        this.filteredItems.addAll(contacts);
        this.allItems.addAll(contacts);
        listener = theListener;
        listHelper = new ListViewHelper(listView);
        // Published after both lists are filled, so the listener receives the full initial list.
        publishItems();
    }

    private void tintCheckBox(CheckBox checkBox){
        Resources res;
        int appTheme = ObsanexHelper.getInstance().getAppTheme(context);
        int colorValue = R.color.colorPrimaryDarkThemeOne;
        // Theme values 0 to 2 pick the dark primary colours of themes one to three, 3 picks theme
        // four's primary colour, and any other value falls back to theme one.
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

    private void onItemToggled(EntityInfo item, View view){
        boolean checkState = false;
        if (((CheckBox)view).isChecked()) {
            checkState = true;
        } else {
            checkState = false;
        }
        // The item object is shared by both lists, so the flag set here survives later filtering
        // and rebinding.
        item.setSelected(checkState);
        listener.onEntitySelectionChanged(filteredItems, item.getId(), checkState);
    }

    private void publishItems(){
        listener.onLegalEntitiesChanged((ArrayList<EntityInfo>) filteredItems);
    }

    public void filterItems(String text){
        filteredItems.clear();
        // The text must not be null; an empty string restores every item, otherwise the match is a
        // case-insensitive substring test, so "ab" keeps "Cabin" but drops "Acme".
        if (text.isEmpty()) {
            filteredItems.addAll(allItems);
        } else {
            for (EntityInfo item : allItems) {
                if (item.getName().toLowerCase().contains(text.toLowerCase())){
                    filteredItems.add(item);
                }
            }
        }
        // Only the ListView is refreshed here; the listener is not called.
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
        // Ids are visible positions, so the same item gets a different id after filtering.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){

        View row = null;

        final EntityInfo item = filteredItems.get(position);

        if (convertView == null)    {
            holder = new ContactViewHolder();
            // The context must be an Activity because its inflater is used directly, and the row
            // layout must contain childCheckView.
            row=((Activity)context).getLayoutInflater().inflate(layoutId, parent, false);
            holder.checkBox = (CheckBox) row.findViewById(R.id.childCheckView);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ContactViewHolder) row.getTag();
        }

        // Applied to fresh and recycled rows alike, before the checkbox is rebound.
        listHelper.prepareView(row);
        listHelper.applyPosition(row,position);

        holder.checkBox.setText(item.getName());
        holder.checkBox.setTextColor(Color.BLACK);
        tintCheckBox(holder.checkBox);
        holder.checkBox.setTag(item);
        // setChecked does not fire the click listener, so restoring a recycled row's state reports
        // nothing.
        holder.checkBox.setChecked(item.isSelected());

        // Replaced on each bind so a recycled row's checkbox acts on the item it now shows, not
        // the one it showed before.
        holder.checkBox.setOnClickListener(thisView -> onItemToggled(item, thisView));

        return row;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    private class ContactViewHolder {
        CheckBox checkBox;
    }
}
