/*
 * Shows the past transactions of one on-occurrence compliance in a list, one row per item. Each
 * item's start and due dates, assignee, completion, concurrence and approval, and its status fill
 * the fixed text views of the row layout. getView recycles the row it is handed and refills every
 * field from the item at that position.
 */
package ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aparajitha.obsanex.R;

import models.ComplianceHistoryItem;

import java.util.ArrayList;

/**
 * The past transactions of one on-occurrence compliance, one row each.
 */
public class ComplianceHistoryAdapter extends BaseAdapter {
    /**
     * Used only to get a LayoutInflater when a row has to be inflated.
     */
    private Context context;
    /**
     * The caller's list, kept as it is and not copied, so counts and rows always follow its
     * current contents.
     */
    private ArrayList<ComplianceHistoryItem> items;

    public ComplianceHistoryAdapter(Context context, ArrayList<ComplianceHistoryItem> items) {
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
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Inflating with the parent but without attaching lets the list size the row from its
            // layout parameters; a recycled row skips this step.
            view = LayoutInflater.from(context).inflate(R.layout.row_onoccurrence_history, parent, false);
        }
        // Every field is set on each call, so a recycled row never keeps text from the item it
        // showed before.
        ComplianceHistoryItem item = items.get(position);
        ((TextView) view.findViewById(R.id.tv_start_date)).setText(item.getStartDate());
        ((TextView) view.findViewById(R.id.tv_due_date)).setText(item.getDueDate());
        ((TextView) view.findViewById(R.id.tv_assignee)).setText(item.getAssignee());
        ((TextView) view.findViewById(R.id.tv_completion_date)).setText(item.getCompletionDate());
        ((TextView) view.findViewById(R.id.tv_concurred_by)).setText(item.getConcurredBy());
        ((TextView) view.findViewById(R.id.tv_concurred_on)).setText(item.getConcurredOn());
        ((TextView) view.findViewById(R.id.tv_approved_by)).setText(item.getApprovedBy());
        ((TextView) view.findViewById(R.id.tv_approved_on)).setText(item.getApprovedOn());
        ((TextView) view.findViewById(R.id.tv_status)).setText(item.getStatus());
        return view;
    }
}
