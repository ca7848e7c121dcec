package items;

/**
 * An id and a name from the approval lists and lookups (units, legal entities, divisions, users,
 * business groups), or one task of a unit, keyed by its compliance history id. Of the task's
 * columns only the name and the assignee are kept; checked marks the task for a recall.
 */
public class ComplianceFiterItem {
    private int id;
    private String name;
    private String assigneeName;
    private boolean checked;

    public ComplianceFiterItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public ComplianceFiterItem(int compHistoryId, String complianceName, String assigneeName,
                               String delayedBy, String dueDate, String compFreq,
                               String description, String domainName, String startDate,
                               String status, String validityDate, String unitName,
                               String unitAddress, String divisionName, String nextDueDate,
                               String unused, String description2, String concurrenceStatus,
                               boolean checked, String extendedDueDate, int approveStatus,
                               String taskStatus, String completionDate,
                               String concurrenceStatus2, int isNotApplicable) {
        this(compHistoryId, complianceName);
        this.assigneeName = assigneeName;
        this.checked = checked;
    }

    public int getId() {
        return id;
    }

    public int getComplianceHistoryId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAssigneeName() {
        return assigneeName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
