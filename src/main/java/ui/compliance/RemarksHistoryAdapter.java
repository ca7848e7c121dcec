package ui.compliance;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsanex.activities.compliancetask.ComplianceRemarksHistory;

import java.text.DecimalFormat;
import java.util.ArrayList;

import models.RemarkEntry;

/**
 * Rows of the remarks history: date and role, the remarks, and the attached document, if any. A
 * tap on the document asks the screen to download it.
 */
public class RemarksHistoryAdapter extends BaseAdapter {

    private ComplianceRemarksHistory activity;
    private ArrayList<RemarkEntry> items;

    public RemarksHistoryAdapter(ComplianceRemarksHistory activity, ArrayList<RemarkEntry> items) {
        this.activity = activity;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            int padding = Math.round(10 * activity.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            holder = new ViewHolder();
            holder.headerView = new TextView(activity);
            holder.headerView.setTypeface(null, Typeface.BOLD);
            holder.remarksView = new TextView(activity);
            holder.documentView = new TextView(activity);
            holder.documentView.setPaintFlags(holder.documentView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            row.addView(holder.headerView);
            row.addView(holder.remarksView);
            row.addView(holder.documentView);
            row.setTag(holder);
            convertView = row;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RemarkEntry entry = items.get(position);
        holder.headerView.setText(entry.getActivityOn() + (entry.getUser().isEmpty() ? "" : " - " + entry.getUser()));
        holder.remarksView.setText(entry.getRemarks());
        String documentName = entry.getDocumentName();
        if (documentName.isEmpty()) {
            holder.documentView.setVisibility(View.GONE);
            holder.documentView.setOnClickListener(null);
        } else {
            holder.documentView.setVisibility(View.VISIBLE);
            holder.documentView.setText(documentName + " (" + new DecimalFormat("0.00").format(entry.getDocumentSize() / 1024.0 / 1024.0) + " MB)");
            holder.documentView.setOnClickListener(v -> activity.downloadRemarkFile(documentName));
        }
        return convertView;
    }

    private static class ViewHolder {
        private TextView headerView;
        private TextView remarksView;
        private TextView documentView;
    }
}
