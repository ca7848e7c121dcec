/*
 * Backs a ListView of compliance tasks. The list passed in is displayed and filtered in place,
 * while a copy taken at construction keeps the full set for rebuilding. getView inflates a row or
 * reuses one and fills in its text. It also shows or hides the extension and law icons and picks
 * the colour bar and text colours from the task's frequency, recall flag, ageing and status.
 * Finally it wires click handlers that open dialogs, a view intent or a toast. Each position is
 * its own view type, so a recycled row only ever comes back to the position it was built for.
 */
package ui.compliance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.aparajitha.obsanex.R;

import app.calendar.TaskFilterListener;
import app.request.ObsanexHelper;

import compliance.ComplianceDetail;

import toast.ToastUtil;

import helpers.ListViewHelper;

import java.util.ArrayList;
import java.util.List;

public class ComplianceAdapter extends BaseAdapter {
    Context context;
    private LayoutInflater inflater = null;
    /**
     * Shared across calls and reassigned in every getView, so it is only meaningful during the
     * current call.
     */
    private ViewHolder holder;
    /**
     * This is the caller's own list object, not a copy. filter clears and refills it, so the
     * caller sees those changes.
     */
    private List<ComplianceDetail> tasks;
    /**
     * Snapshot taken once at construction. filter always rebuilds from it, so items added to the
     * caller's list later are dropped by the next filter.
     */
    List<ComplianceDetail> allTasks;
    TaskFilterListener listener;
    private ListViewHelper rowTracker;
    /**
     * Holds the row being bound in the current getView call; it is overwritten on the next call.
     */
    private View rowView;

    public ComplianceAdapter(ListView listView, Context context, List<ComplianceDetail> tasks, TaskFilterListener listener) {

        this.context = context;
        this.tasks = tasks;
        allTasks = new ArrayList<>();
        allTasks.addAll(tasks);
        inflater = (LayoutInflater.from(context));
        rowTracker = new ListViewHelper(listView);
        this.listener = listener;
    }

    /**
     * Matches the search text as a case-insensitive substring of each task's compliance name. For
     * example, "gst" keeps a task named "Monthly GST Return". An empty string restores every task
     * from the snapshot. A null argument throws a NullPointerException at isEmpty.
     */
    public void filter(String charText) {
        tasks.clear();
        if (charText.isEmpty()) {
            tasks.addAll(allTasks);
        } else {
            for (ComplianceDetail task : allTasks) {
                if (task.getCompName().toLowerCase().contains(charText.toLowerCase())) {
                    tasks.add(task);
                }
            }
        }
        // Without this the ListView would keep showing rows from before the filter.
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Returns one view type per row. ListView rejects a view type count below one, so with no
        // tasks this returns 1 instead of 0.
        return Math.max(1, getCount());
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Object getItem(int position) {
        return tasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position in the filtered list, so it changes whenever filtering
        // shifts the rows.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Because the type equals the position, the recycler only offers a convertView that was
        // previously built for this same position.
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        rowView = convertView;
        ComplianceDetail rowComplianceDetail = tasks.get(position);

        // A new row inflates the layout and looks up each child once, then stores the lookups as
        // the row's tag. Reused rows read them back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.compliance_details_row, null);
            holder.taskName = rowView.findViewById(R.id.taskNameValue);
            holder.dueDateLabel = rowView.findViewById(R.id.dueDateLabel);
            holder.dueDateValue = rowView.findViewById(R.id.dueDateValue);
            holder.daysLabel = rowView.findViewById(R.id.daysLabel);
            holder.daysValue = rowView.findViewById(R.id.daysValue);
            holder.infoIcon = rowView.findViewById(R.id.img_info);
            holder.assignedOnLabel = rowView.findViewById(R.id.assignedOn);
            holder.domainNameLabel = rowView.findViewById(R.id.domainName);
            holder.startDateLabel = rowView.findViewById(R.id.startDate);
            holder.colorBar = rowView.findViewById(R.id.color_task_type);
            holder.actRuleValue = rowView.findViewById(R.id.text_act_rule);
            holder.downloadIcon = rowView.findViewById(R.id.img_download);
            holder.lawIcon = rowView.findViewById(R.id.img_obsanex_law);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        rowTracker.prepareView(rowView);
        // Receives the original convertView, which is null for a freshly inflated row, rather than
        // rowView.
        rowTracker.applyPosition(convertView, position);
        holder.actRuleValue.setText("" + tasks.get(position).getActRuleName());
        // Numbering is 1-based within the filtered list, so position 0 shows "1. " followed by the
        // name.
        holder.taskName.setText((position + 1) + ". " + tasks.get(position).getCompName());
        holder.assignedOnLabel.setText("Assigned On: " + tasks.get(position).getAssignedOn());
        holder.domainNameLabel.setText("Domain Name: " + tasks.get(position).getDomainName());
        // Duration type 2 shows the start date exactly as stored. Every other type strips
        // everything from the first space to the end: "A B C" becomes "A". A lone trailing space
        // is kept, because the pattern needs at least one character after it.
        if (tasks.get(position).getDurationType() == 2) {
            holder.startDateLabel.setText("Start Date: " + tasks.get(position).getStartDate());
        } else
            holder.startDateLabel.setText("Start Date: " + tasks.get(position).getStartDate().replaceAll(" .+$", ""));
        holder.dueDateValue.setText("Due Date: " + tasks.get(position).getDueDate());
        String taskType = tasks.get(position).getCompFreq();
        String extendedDate = tasks.get(position).getExtendedDueDate();
        String lawUrl = tasks.get(position).getLawUrl();
        // The extension icon appears only when an extended due date is present. A null value would
        // throw here rather than hide the icon.
        if (!extendedDate.equalsIgnoreCase("")) {
            holder.downloadIcon.setVisibility(View.VISIBLE);
        } else {
            holder.downloadIcon.setVisibility(View.GONE);
        }
        if (!lawUrl.equalsIgnoreCase(""))
            holder.lawIcon.setVisibility(View.VISIBLE);
        else
            holder.lawIcon.setVisibility(View.GONE);

        // Each known frequency maps to its own colour. An unmatched frequency leaves the bar's
        // background as it was.
        if (taskType.equalsIgnoreCase("Periodical"))
            holder.colorBar.setBackgroundColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.color_task_periodical));
        else if (taskType.equalsIgnoreCase("Flexi Review"))
            holder.colorBar.setBackgroundColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.color_task_flexi));
        else if (taskType.equalsIgnoreCase("Review"))
            holder.colorBar.setBackgroundColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.color_task_review));
        else if (taskType.equalsIgnoreCase("On Occurrence"))
            holder.colorBar.setBackgroundColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.color_task_onoccurrence));
        else if (taskType.equalsIgnoreCase("One Time"))
            holder.colorBar.setBackgroundColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.color_task_onetime));
        else if (taskType.equalsIgnoreCase("Event"))
            holder.colorBar.setBackgroundColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.color_task_event));


        // Listeners are rebound on every bind and read the task at click time through the captured
        // position. If the list has been filtered since the row was bound, the click reads
        // whatever task now sits at that position.
        holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(context)
                        .setMessage("The due date has been extended to " + tasks.get(position).getExtendedDueDate())
                        .setCancelable(false)
                        .setNegativeButton("Close", null)
                        .show();
            }
        });
        holder.lawIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Unlike the other handlers, this one uses the law URL captured when the row was
                // bound, not the task at click time.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(lawUrl));
                context.startActivity(i);
            }
        });
        holder.colorBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Shows the task's frequency as a toast when the colour bar is tapped.
                ToastUtil.show(context, tasks.get(position).getCompFreq(), Toast.LENGTH_SHORT, 4);
            }
        });


        // Inflates a fresh info layout on each tap and fills it from the task at this position.
        // The address row is made visible explicitly.
        holder.infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater inflater = LayoutInflater.from(context);
                View emailLaout1 = inflater.inflate(R.layout.layout_compliance_info, null);
                TextView txtEmail11 = emailLaout1.findViewById(R.id.unitValue);
                TextView txtEmail12 = emailLaout1.findViewById(R.id.addressValue);
                TextView addressTextView = emailLaout1.findViewById(R.id.divisionValue);
                TextView categoryTextView = emailLaout1.findViewById(R.id.categoryValue);
                TextView actRuleTextView = emailLaout1.findViewById(R.id.actRulesValue);
                TextView descriptionTextView = emailLaout1.findViewById(R.id.descriptionValue);
                TextView penaltyTextView = emailLaout1.findViewById(R.id.penalValue);
                TableRow addressTable = emailLaout1.findViewById(R.id.row_address);

                addressTable.setVisibility(View.VISIBLE);
                // Prefixing with "" turns a null field into the text "null" instead of throwing.
                txtEmail11.setText("" + tasks.get(position).getUnitName());
                txtEmail12.setText("" + tasks.get(position).getAddress());
                addressTextView.setText("" + tasks.get(position).getDivisionName());
                categoryTextView.setText("" + tasks.get(position).getCategoryName());
                actRuleTextView.setText("" + tasks.get(position).getActRuleName());
                descriptionTextView.setText("" + tasks.get(position).getDescription());
                penaltyTextView.setText("" + tasks.get(position).getPenal());

                new AlertDialog.Builder(context)
                        .setView(emailLaout1)
                        .setCancelable(false)
                        .setNegativeButton("Close", null)
                        .show();
            }

        });
        holder.daysValue.setText("" + tasks.get(position).getAgeing());
        holder.daysLabel.setText("Status: " + tasks.get(position).getCompStatus());

        holder.actRuleValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Compares the text the act/rule view has laid out with the full act/rule name,
                // using the helper. Only when the helper reports them different does a dialog show
                // the full name.
                if (ObsanexHelper.isNotEqual(((TextView) view).getLayout().getText().toString(), tasks.get(position).getActRuleName())) {
                    new AlertDialog.Builder(context)
                            .setMessage(tasks.get(position).getActRuleName())
                            .setCancelable(false)
                            .setNegativeButton("Close", null)
                            .show();
                }
            }
        });
        holder.taskName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comparison uses the same numbered string set when the row was bound, so the
                // number prefix alone does not count as a difference.
                if (ObsanexHelper.isNotEqual(((TextView) view).getLayout().getText().toString(), (position + 1) + ". " + tasks.get(position).getCompName())) {
                    new AlertDialog.Builder(context)
                            .setMessage(tasks.get(position).getCompName())
                            .setCancelable(false)
                            .setNegativeButton("Close", null)
                            .show();
                }
            }
        });

        // A recall status of 1 paints all nine text views in the recall colour. Ageing and status
        // are then ignored entirely.
        if (tasks.get(position).getRecallStatus() == 1) {

            holder.taskName.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.color_recall));
            holder.daysValue.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.color_recall));
            holder.dueDateLabel.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.color_recall));
            holder.dueDateValue.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.color_recall));
            holder.daysLabel.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.color_recall));
            holder.startDateLabel.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.color_recall));
            holder.domainNameLabel.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.color_recall));
            holder.assignedOnLabel.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.color_recall));
            holder.actRuleValue.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.color_recall));
        } else {
            // Otherwise the secondary labels start gray, ageing sets the emphasis, and the status
            // checks that follow override it. The order matters because each later step overwrites
            // the earlier ones.
            holder.startDateLabel.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.gray));
            holder.domainNameLabel.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.gray));
            holder.assignedOnLabel.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.gray));
            holder.actRuleValue.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.gray));
            // Ageing text containing "Overdue" paints the days value and status label red;
            // otherwise they stay black and gray.
            if (tasks.get(position).getAgeing().contains("Overdue")) {
                holder.taskName.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.black));
                holder.daysValue.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.red));
                holder.dueDateLabel.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.gray));
                holder.dueDateValue.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.gray));
                holder.daysLabel.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.red));
            } else {

                holder.taskName.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.black));
                holder.dueDateLabel.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.gray));
                holder.dueDateValue.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.gray));
                holder.daysLabel.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.gray));
                holder.daysValue.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.black));
            }

            // "Rectify" in the status turns every label red, overriding the ageing colours set
            // above.
            if (tasks.get(position).getCompStatus().contains("Rectify")) {
                holder.taskName.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.red));
                holder.daysValue.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.red));
                holder.dueDateLabel.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.red));
                holder.dueDateValue.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.red));
                holder.daysLabel.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.red));
                holder.startDateLabel.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.red));
                holder.domainNameLabel.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.red));
                holder.assignedOnLabel.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.red));
                holder.actRuleValue.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.red));
            }
            // Applied after the Rectify check, so a status containing both words keeps the name,
            // days value and due date red but turns these five labels back to gray.
            if (tasks.get(position).getCompStatus().contains("Inprogress")) {

                holder.daysLabel.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.gray));
                holder.actRuleValue.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.gray));
                holder.assignedOnLabel.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.gray));
                holder.domainNameLabel.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.gray));
                holder.startDateLabel.setTextColor(ObsanexHelper.getInstance().getCompatColor(context, R.color.gray));
            }
        }
        return rowView;
    }

    /**
     * Caches a row's child views so that reused rows skip repeated findViewById lookups. It is
     * stored as the row view's tag.
     */
    private class ViewHolder {
        private TextView taskName;
        private TextView assignedOnLabel;
        private TextView domainNameLabel;
        private TextView dueDateValue;
        private TextView daysValue;
        private TextView dueDateLabel;
        private TextView daysLabel;
        private ImageView infoIcon;
        private ImageView downloadIcon;
        private ImageView lawIcon;
        private TextView startDateLabel;
        private View colorBar;
        private TextView actRuleValue;
    }
}
