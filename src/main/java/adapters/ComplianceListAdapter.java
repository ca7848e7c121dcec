/*
 * Binds each compliance to a row showing its task, description and duration. A row is inflated
 * only when the list offers no view to reuse. Only the history icon reaches the listener.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aparajitha.obsanex.R;

import listeners.ComplianceClickListener;

import models.Compliance;

import java.util.ArrayList;

/**
 * The on-occurrence compliances of one unit. A row tap is left to the list; the history icon of a
 * row reports the row's position to the listener.
 */
public class ComplianceListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Compliance> compliances;
    private ComplianceClickListener listener;

    /**
     * The adapter reads the caller's list directly, so its size and rows are whatever that list
     * holds when the view asks.
     */
    public ComplianceListAdapter(Context context, ArrayList<Compliance> compliances, ComplianceClickListener listener) {
        this.context = context;
        this.compliances = compliances;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return compliances.size();
    }

    @Override
    public Object getItem(int position) {
        return compliances.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself; nothing is taken from the compliance for it.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Inflated against the parent without attaching, so the row gets the parent's layout
            // params and the list does the attaching.
            view = LayoutInflater.from(context).inflate(R.layout.row_onoccurrence_compliance, parent, false);
        }
        Compliance compliance = compliances.get(position);

        TextView taskText = view.findViewById(R.id.tv_compliance_task);
        TextView descriptionText = view.findViewById(R.id.tv_description);
        TextView durationText = view.findViewById(R.id.tv_duration);
        ImageView historyImage = view.findViewById(R.id.img_history);

        taskText.setText(compliance.getComplianceTask());
        descriptionText.setText(compliance.getDescription());
        durationText.setText(compliance.getDuration());
        // A new listener is set on every bind, so a reused row reports its current position rather
        // than the one it was first built for.
        historyImage.setOnClickListener(v -> listener.onComplianceClick(position));
        return view;
    }
}
