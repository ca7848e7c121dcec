/*
 * Shows one row per FilteredDomain with its domain name and compliance counts, in a ListView whose
 * ListViewHelper is built in the constructor. getView inflates a fresh row, lets the helper
 * prepare it and apply its position, and fills an AssigneeHolder's text views from the item at
 * that position. It then animates the row. lastPosition is shared across getView calls, so the
 * animation direction depends on whether the list is moving to higher or lower positions.
 */
package ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aparajitha.obsanex.R;

import filters.FilteredDomain;

import java.util.List;

import helpers.ListViewHelper;

public class AssigneeAdapter extends BaseAdapter {
    private Context context;
    private List<FilteredDomain> items;
    private LayoutInflater inflater = null;
    /**
     * Starts at -1 so the first row bound, position 0, counts as moving forward.
     */
    private int lastPosition = -1;
    private ListViewHelper rowHelper;

    public class AssigneeHolder {
        TextView domainText;
        TextView compiledText;
        TextView inProgressDueText;
        TextView notCompletedText;
        TextView delayedText;
        TextView inProgressOverdueText;
        TextView totalText;
        TextView reassignedText;
    }

    public AssigneeAdapter(ListView listView, Context context, List<FilteredDomain> list) {
        this.context = context;
        // The list is stored without copying, so getCount and getView always read the caller's
        // current contents.
        this.items = list;
        inflater = LayoutInflater.from(context);
        rowHelper = new ListViewHelper(listView);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint({"SetTextI18n", "ViewHolder"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every call inflates a new row and builds a new holder; convertView is not used and the
        // holder is not stored on the view.
        View rowView = inflater.inflate(R.layout.row_assignee_dtls, null);
        AssigneeHolder holder = new AssigneeHolder();

        // The helper receives the row before any text is set, first to prepare it and then with
        // its position.
        rowHelper.prepareView(rowView);
        rowHelper.applyPosition(rowView, position);

        holder.domainText = (TextView) rowView.findViewById(R.id.txt_domain);
        holder.compiledText = (TextView) rowView.findViewById(R.id.txt_compiled);
        holder.delayedText = (TextView) rowView.findViewById(R.id.txt_delayed);
        holder.reassignedText = (TextView) rowView.findViewById(R.id.txt_reassigned);
        holder.inProgressDueText = (TextView) rowView.findViewById(R.id.txt_inprogress_duedate);
        holder.inProgressOverdueText = (TextView) rowView.findViewById(R.id.txt_inprogress_overdue);
        holder.notCompletedText = (TextView) rowView.findViewById(R.id.txt_notcompiled);
        holder.totalText = (TextView) rowView.findViewById(R.id.txt_total);

        holder.domainText.setText(items.get(position).getDomainName());
        // The compiled cell shows getTotalCount, while totalText below shows getTotalCompliance.
        holder.compiledText.setText(String.valueOf(items.get(position).getTotalCount()));
        holder.inProgressDueText.setText(String.valueOf(items.get(position).getInProgressCount()));
        holder.inProgressOverdueText.setText(String.valueOf(items.get(position).getInProgressOverDue()));
        holder.notCompletedText.setText(String.valueOf(items.get(position).getNotCompliedCount()));
        holder.delayedText.setText(items.get(position).getRejectedCount() + "");
        holder.totalText.setText(String.valueOf(items.get(position).getTotalCompliance()));

        // When there are reassigned items, the delayed cell shows rejected plus reassigned and the
        // reassigned cell shows the reassigned share in brackets: rejected 3 and reassigned 2 give
        // "5" and " (+2)". With none, the delayed cell shows only the rejected count and the
        // bracket text is cleared. Either branch replaces the delayed value set just above.
        if (items.get(position).getReassignedCount() != 0) {
            int count = items.get(position).getRejectedCount() + items.get(position).getReassignedCount();
            holder.delayedText.setText(count + "");
            holder.reassignedText.setText(" (" + "+" + items.get(position).getReassignedCount() + ")");
        } else {
            holder.delayedText.setText(items.get(position).getRejectedCount() + "");
            holder.reassignedText.setText("");
        }

        // A row at a higher position than the last one bound slides up from the bottom; otherwise
        // it slides down from the top, so going back from position 10 to 9 uses down_from_top.
        rowView.startAnimation(AnimationUtils.loadAnimation(context, position > lastPosition ? R.anim.up_from_bottom : R.anim.down_from_top));
        lastPosition = position;
        return rowView;
    }
}
