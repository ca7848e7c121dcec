/*
 * Holds the nine text columns of one transaction as given, with no setters and no parsing, so
 * dates and status stay in the caller's format.
 */
package models;

/**
 * One past transaction of an on-occurrence compliance.
 */
public class ComplianceHistoryItem {
    /**
     * Every field is text, dates included, so any ordering by date needs parsing outside this
     * class.
     */
    private String startDate;
    private String dueDate;
    private String assignee;
    private String completionDate;
    private String concurredBy;
    private String concurredOn;
    private String approvedBy;
    private String approvedOn;
    private String status;

    /**
     * Nine String parameters in a row: start, due, assignee, completion, concurred by, concurred
     * on, approved by, approved on, status. A swapped pair compiles without warning, so keep
     * callers in this order.
     */
    public ComplianceHistoryItem(String startDate, String dueDate, String assignee,
                                 String completionDate, String concurredBy, String concurredOn,
                                 String approvedBy, String approvedOn, String status) {
        this.startDate = startDate;
        this.dueDate = dueDate;
        this.assignee = assignee;
        this.completionDate = completionDate;
        this.concurredBy = concurredBy;
        this.concurredOn = concurredOn;
        this.approvedBy = approvedBy;
        this.approvedOn = approvedOn;
        this.status = status;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getAssignee() {
        return assignee;
    }

    public String getCompletionDate() {
        return completionDate;
    }

    public String getConcurredBy() {
        return concurredBy;
    }

    public String getConcurredOn() {
        return concurredOn;
    }

    public String getApprovedBy() {
        return approvedBy;
    }

    public String getApprovedOn() {
        return approvedOn;
    }

    public String getStatus() {
        return status;
    }
}
