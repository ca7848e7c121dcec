/*
 * Lists one row of compliance counts per year. The counts come from the given list, which is held
 * as it is and not copied. Each row is inflated from a layout and passed through a ListViewHelper
 * built on the list the adapter serves. Year text and six counts are then written into the row's
 * fixed text views.
 */
package w1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aparajitha.obsanex.R;

import helpers.ListViewHelper;

import i2.AppUtils;

import java.util.ArrayList;

/**
 * One row of counts per year, in the column order of the screen's header: year, complied,
 * delayed, in progress, in progress overdue, not complied, total. Rows slide in as they are shown.
 */
public class YearWiseComplianceAdapter extends BaseAdapter {
    /**
     * One entry per year row; the position indexes this list directly.
     */
    private ArrayList<AppUtils> years;
    private LayoutInflater inflater;
    private ListViewHelper rowHelper;

    /**
     * The list view goes only to the row helper, so the adapter is tied to that one ListView.
     */
    public YearWiseComplianceAdapter(ListView listView, Context context, ArrayList<AppUtils> years) {
        this.years = years;
        inflater = LayoutInflater.from(context);
        rowHelper = new ListViewHelper(listView);
    }

    @Override
    public int getCount() {
        return years.size();
    }

    @Override
    public Object getItem(int position) {
        return years.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row, so the helper always works on a fresh view.
        View rowView = inflater.inflate(R.layout.row_year_wise, parent, false);
        // Both helper calls run before the texts are set; applyPosition is given the row's
        // position in the list.
        rowHelper.prepareView(rowView);
        rowHelper.applyPosition(rowView, position);

        // Counts are ints, so each one goes through String.valueOf; setText with an int would be
        // read as a resource id.
        AppUtils year = years.get(position);
        ((TextView) rowView.findViewById(R.id.txt_year)).setText(year.getYear());
        ((TextView) rowView.findViewById(R.id.txt_compiled)).setText(String.valueOf(year.getCompliedCount()));
        ((TextView) rowView.findViewById(R.id.txt_delayed)).setText(String.valueOf(year.getDelayedCount()));
        ((TextView) rowView.findViewById(R.id.txt_inprogress_duedate)).setText(String.valueOf(year.getInProgressCount()));
        ((TextView) rowView.findViewById(R.id.txt_inprogress_overdue)).setText(String.valueOf(year.getOverdueCount()));
        ((TextView) rowView.findViewById(R.id.txt_notcompiled)).setText(String.valueOf(year.getNotCompliedCount()));
        ((TextView) rowView.findViewById(R.id.txt_total)).setText(String.valueOf(year.getTotalCount()));
        return rowView;
    }
}
