/*
 * Base for history lists whose rows are built in code rather than inflated from a layout. Each row
 * holds a bold header, a remarks line and an underlined document link. Subclasses supply the
 * header, remarks, document name and size for an item, and handle the download. getView builds the
 * row and its holder once, then on reuse only refills the texts and shows or hides the link.
 */
package ui.compliance;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Rows of a history list: a bold header, the remarks and the attached document, if any. A tap on
 * the document asks the screen to download it.
 */
abstract class HistoryRowsAdapter<T> extends BaseAdapter {

    private Context context;
    private ArrayList<T> items;

    HistoryRowsAdapter(Context context, ArrayList<T> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * The row's bold first line for an item.
     */
    abstract String header(T item);

    /**
     * The row's second line.
     */
    abstract String remarks(T item);

    /** The attached document's name, empty when there is none. */
    abstract String documentName(T item);

    /**
     * The document size in bytes; getView turns it into megabytes with two decimals.
     */
    abstract long documentSize(T item);

    /**
     * Called from the link's tap with the name shown in that row.
     */
    abstract void download(String documentName);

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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            // 10 dp converted to pixels and rounded: at density 2.0 the padding is 20 px on each
            // side.
            int padding = Math.round(10 * context.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            holder = new ViewHolder();
            holder.headerView = new TextView(context);
            holder.headerView.setTypeface(null, Typeface.BOLD);
            holder.remarksView = new TextView(context);
            holder.documentView = new TextView(context);
            // OR-ing the flag in keeps the paint flags the view already had.
            holder.documentView.setPaintFlags(holder.documentView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            row.addView(holder.headerView);
            row.addView(holder.remarksView);
            row.addView(holder.documentView);
            // The holder rides on the row, so a recycled row reaches its three text views without
            // searching for them.
            row.setTag(holder);
            convertView = row;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        T item = items.get(position);
        holder.headerView.setText(header(item));
        holder.remarksView.setText(remarks(item));
        String documentName = documentName(item);
        // documentName must not return null, since isEmpty is called on it directly.
        if (documentName.isEmpty()) {
            holder.documentView.setVisibility(View.GONE);
            // Clearing the listener keeps a recycled row from downloading the document of the item
            // it showed before.
            holder.documentView.setOnClickListener(null);
        } else {
            holder.documentView.setVisibility(View.VISIBLE);
            // Bytes divided by 1024 twice give MB: 1,572,864 bytes shows as "1.50 MB".
            holder.documentView.setText(documentName + " (" + new DecimalFormat("0.00").format(documentSize(item) / 1024.0 / 1024.0) + " MB)");
            holder.documentView.setOnClickListener(v -> download(documentName));
        }
        return convertView;
    }

    private static class ViewHolder {
        private TextView headerView;
        private TextView remarksView;
        private TextView documentView;
    }
}
