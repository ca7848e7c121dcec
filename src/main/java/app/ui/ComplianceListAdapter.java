package app.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aparajitha.obsanex.R;
import com.obsanex.activities.ClientMainPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import items.ComplianceFiterItem;
import model.EventListener;

/**
 * Rows of the approval lists: the units with tasks to approve (ComplianceApprovalFragment) or the
 * tasks of one unit (InnerComplianceApproval). Given a listener, the task rows of the recall modes
 * carry a check box whose changes are reported as onEvent(history id, checked, position).
 */
public class ComplianceListAdapter extends BaseAdapter {

    private Context context;
    private List<ComplianceFiterItem> allItems;
    private List<ComplianceFiterItem> items;
    private EventListener listener;

    public ComplianceListAdapter(Context context, List<ComplianceFiterItem> items) {
        this(context, items, null);
    }

    public ComplianceListAdapter(Context context, List<ComplianceFiterItem> items, EventListener listener) {
        this.context = context;
        this.allItems = items;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Keeps the rows whose name contains the text, ignoring case; empty text shows every row.
     */
    public void filter(String text) {
        String query = text == null ? "" : text.toLowerCase(Locale.getDefault());
        if (query.isEmpty()) {
            items = allItems;
        } else {
            items = new ArrayList<>();
            for (ComplianceFiterItem item : allItems) {
                if (item.getName() != null && item.getName().toLowerCase(Locale.getDefault()).contains(query)) {
                    items.add(item);
                }
            }
        }
        notifyDataSetChanged();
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
        ViewHolder holder;
        if (convertView == null) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            holder = new ViewHolder();
            holder.checkBox = new CheckBox(context);
            // Not focusable, so a tap beside the box still reaches the list's item click.
            holder.checkBox.setFocusable(false);
            View textRow = LayoutInflater.from(context).inflate(R.layout.custom_search_items, row, false);
            holder.nameView = (TextView) textRow.findViewById(R.id.textView);
            row.addView(holder.checkBox);
            row.addView(textRow, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.setTag(holder);
            convertView = row;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ComplianceFiterItem item = items.get(position);
        holder.nameView.setText(item.getName());
        // The listener is detached first, so binding a recycled row reports nothing.
        holder.checkBox.setOnCheckedChangeListener(null);
        if (listener != null && (ClientMainPage.isRecallMode || ClientMainPage.isApproveRecallMode)) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(item.isChecked());
            holder.checkBox.setOnCheckedChangeListener((button, isChecked) -> {
                item.setChecked(isChecked);
                listener.onEvent(item.getId(), isChecked, position);
            });
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class ViewHolder {
        private CheckBox checkBox;
        private TextView nameView;
    }
}
