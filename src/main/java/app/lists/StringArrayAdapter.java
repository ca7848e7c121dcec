/*
 * Lists strings in rows built from a given layout and filters them with a case-insensitive
 * substring match. The adapter reads from its own items list rather than the base class's storage,
 * and StringFilter swaps that list for each result. The first filter run snapshots the current
 * items as originalItems, and every later run filters that snapshot, so an empty query restores
 * the full list.
 */
package app.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.aparajitha.obsanex.R;

import java.util.ArrayList;
import java.util.List;

public class StringArrayAdapter extends ArrayAdapter {

    /**
     * Null until the first filtering; after that it is the fixed source for every query.
     */
    private List<String> originalItems;
    /**
     * The list actually shown; starts as the caller's list and is replaced by each filter result.
     */
    private List<String> items;
    private Context context;
    private int layoutId;
    private StringFilter itemFilter = new StringFilter();

    public StringArrayAdapter(Context context, int row, List<String> aList) {
        super(context, row, aList);
        this.items = aList;
        this.context = context;
        this.layoutId = row;
    }

    @Override
    public String getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return itemFilter;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent){
        if(view == null){
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(layoutId, parent, false);
        }

        // The row layout must contain a TextView with id textView.
        TextView text = (TextView)view.findViewById(R.id.textView);
        text.setText(getItem(position));

        return view;
    }


    public class StringFilter extends Filter {

        private Object lock = new Object();

        @Override
        protected Filter.FilterResults performFiltering(CharSequence chars) {
            Filter.FilterResults results = new Filter.FilterResults();

            // The snapshot is taken once, from whatever items held before the first query.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<String>(items);
                }
            }

            if (chars == null || chars.length() == 0) {

                synchronized (lock) {
                    // The snapshot list itself is returned, so after an empty query items and
                    // originalItems are the same object.
                    results.values = originalItems;
                    results.count = originalItems.size();
                }

            } else {
                // Despite the name, this is matched anywhere in the value; query "an" keeps
                // "Canada" and "Japan" but not "Chile".
                String prefixString = chars.toString().toLowerCase();

                final List<String> values = originalItems;
                final int count = values.size();

                final ArrayList<String> newValues = new ArrayList<String>(count);

                for (int i = 0; i < count; i++) {
                    final String value = values.get(i);
                    final String valueText = value.toLowerCase();
                    // Case-insensitive substring match
                    if (valueText.contains(prefixString)) {
                        newValues.add(value);
                    }
                }
                results.values = newValues;
                results.count = newValues.size();

            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, Filter.FilterResults results) {
            if (results.values != null) {
                items = (ArrayList<String>) results.values;
            } else {
                items = null;
            }
            // A result with no rows invalidates the list instead of just refreshing it.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
