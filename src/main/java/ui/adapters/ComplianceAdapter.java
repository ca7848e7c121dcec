package ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aparajitha.obsanex.R;

import models.ComplianceGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per unit with its number of on-occurrence compliances. As in SearchAdapter, groups is
 * the caller's own list and filter clears and refills it, so a row position always indexes the
 * caller's list; allGroups is a copy taken at construction.
 */
public class ComplianceAdapter extends BaseAdapter {
    private final Context context;
    private List<ComplianceGroup> groups;
    private List<ComplianceGroup> allGroups;

    public ComplianceAdapter(Context context, ArrayList<ComplianceGroup> groups) {
        this.context = context;
        this.groups = groups;
        allGroups = new ArrayList<>();
        allGroups.addAll(groups);
    }

    /**
     * Case-insensitive substring match on the unit name; an empty query restores every unit.
     */
    public void filter(String query) {
        groups.clear();
        if (query.isEmpty()) {
            groups.addAll(allGroups);
        } else {
            for (ComplianceGroup group : allGroups) {
                if (group.getCategory().toLowerCase().contains(query.toLowerCase()))
                    groups.add(group);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_onoccurrence_unit, parent, false);
        }
        ComplianceGroup group = groups.get(position);
        TextView unitText = view.findViewById(R.id.tv_unit_details);
        TextView countText = view.findViewById(R.id.total_compliance);
        unitText.setText(group.getCategory());
        countText.setText(String.valueOf(group.getCompliances().size()));
        return view;
    }
}
