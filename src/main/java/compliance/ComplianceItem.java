/*
 * Holds one upcoming task's fourteen text fields, filled once by the constructor and read back
 * through plain getters with no setters. Nothing is parsed or checked, so dates stay as the
 * strings passed in and any field may be null.
 */
package compliance;

/**
 * One upcoming task, as listed on the upcoming tab.
 */
public class ComplianceItem {
    /**
     * Getter names follow these field names, not the constructor's parameter names: getTempUrl
     * returns formatFileName, getTaskType returns frequency, getActRule returns statu, getPenalty
     * returns penalConsequences and getUnit returns unitName.
     */
    private String taskName;
    private String description;
    private String startDate;
    private String dueDate;
    private String assignedOn;
    private String domainName;
    private String tempUrl;
    private String taskType;
    private String division;
    private String category;
    private String actRule;
    private String penalty;
    private String unit;
    private String address;

    /**
     * formatFileName is the task's format file, frequency its task type and statu its statutory
     * text.
     */
    public ComplianceItem(String complianceName, String description, String startDate,
                          String dueDate, String assignedOn, String domainName,
                          String formatFileName, String frequency, String division,
                          String category, String statu, String penalConsequences,
                          String unitName, String address) {
        // All fourteen parameters are Strings, so two swapped arguments at a call site still
        // compile and silently land in the wrong fields; callers must keep this exact order.
        this.taskName = complianceName;
        this.description = description;
        this.startDate = startDate;
        this.dueDate = dueDate;
        this.assignedOn = assignedOn;
        this.domainName = domainName;
        this.tempUrl = formatFileName;
        this.taskType = frequency;
        this.division = division;
        this.category = category;
        this.actRule = statu;
        this.penalty = penalConsequences;
        this.unit = unitName;
        this.address = address;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getDescription() {
        return description;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getAssignedOn() {
        return assignedOn;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getTempUrl() {
        return tempUrl;
    }

    public String getTaskType() {
        return taskType;
    }

    public String getDivision() {
        return division;
    }

    public String getCategory() {
        return category;
    }

    public String getActRule() {
        return actRule;
    }

    public String getPenalty() {
        return penalty;
    }

    public String getUnit() {
        return unit;
    }

    public String getAddress() {
        return address;
    }
}
