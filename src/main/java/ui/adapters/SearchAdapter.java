/*
 * Shows SearchItem names and narrows them by a text query. The constructor keeps the caller's list
 * as the shown list and copies its items into a separate master list. filter clears the shown
 * list, refills it from that copy and notifies the view. Rows reuse a holder stored in the view's
 * tag.
 */
package ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aparajitha.obsanex.R;

import models.SearchItem;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends BaseAdapter {
    private final Context context;
    private List<SearchItem> filteredItems;
    private List<SearchItem> allItems;

    static class SearchViewHolder {
        TextView nameText;

        SearchViewHolder(View view) {
            this.nameText = (TextView) view.findViewById(R.id.textView);
        }
    }

    public SearchAdapter(Context context, List<SearchItem> items) {
        this.context = context;
        // The caller's list is not copied, so filter changes it in place.
        this.filteredItems = items;

        allItems = new ArrayList<>();

        // This snapshot is taken once, so items added to the caller's list later are lost at the
        // next filter call.
        allItems.addAll(items);
    }

    /**
     * Matching is a case-insensitive substring test, so the query "ab" keeps "Tab" and "ABC". An
     * empty query restores every item from the master list, and a query with no match leaves the
     * shown list empty.
     */
    public void filter(String query) {
        filteredItems.clear();

        if (query.isEmpty()) {
            filteredItems.addAll(allItems);
        } else {
            ArrayList<SearchItem> results = new ArrayList<>();
            for (SearchItem item : allItems) {
                if (item.getName().toLowerCase().contains(query.toLowerCase()))
                    results.add(item);
            }
            if (results.size() > 0)
                filteredItems.addAll(results);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.filteredItems.size();
    }

    @Override
    public Object getItem(int position) {
        return this.filteredItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first equal element, so two equal items share the first one's id.
        return this.filteredItems.indexOf(this.getItem(position));
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SearchViewHolder holder;
        if (view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.custom_search_items, parent, false);
            holder = new SearchViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (SearchViewHolder) view.getTag();
        }
        SearchItem item = this.filteredItems.get(position);
        holder.nameText.setText(item.getName());

        return view;
    }
}
