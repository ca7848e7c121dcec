/*
 * A plain mutable record of one row of applicability chart counts: delayed, not complied, not
 * opted, unassigned and not applicable, plus an id and an int flag. The no-argument constructor
 * leaves every field at 0 so the setters can fill them. The full constructor sets all seven in
 * parameter order.
 */
package charts;

/**
 * The counts of the applicability (risk) chart, a row of complianceAppChart. isNotApplicable is
 * 1 when the reply carried a not-applicable count.
 */
public class ComplianceAppChart {
    private int id;
    private int delayedComplianceCount;
    private int notCompliedCount;
    private int notOptedCount;
    private int unassignedCount;
    private int notApplicableCount;
    /**
     * Kept as an int rather than a boolean, so readers compare it with 1 instead of testing it
     * directly.
     */
    private int isNotApplicable;

    public ComplianceAppChart() {
    }

    public ComplianceAppChart(int id, int delayedComplianceCount, int notCompliedCount,
                              int notOptedCount, int unassignedCount, int notApplicableCount,
                              int isNotApplicable) {
        this.id = id;
        this.delayedComplianceCount = delayedComplianceCount;
        this.notCompliedCount = notCompliedCount;
        this.notOptedCount = notOptedCount;
        this.unassignedCount = unassignedCount;
        this.notApplicableCount = notApplicableCount;
        this.isNotApplicable = isNotApplicable;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDelayedComplianceCount() {
        return delayedComplianceCount;
    }

    public void setDelayedComplianceCount(int delayedComplianceCount) {
        this.delayedComplianceCount = delayedComplianceCount;
    }

    public int getNotCompliedCount() {
        return notCompliedCount;
    }

    public void setNotCompliedCount(int notCompliedCount) {
        this.notCompliedCount = notCompliedCount;
    }

    public int getNotOptedCount() {
        return notOptedCount;
    }

    public void setNotOptedCount(int notOptedCount) {
        this.notOptedCount = notOptedCount;
    }

    /**
     * The getter is spelled getUnAssignedCount with a capital A, while its setter is
     * setUnassignedCount. Callers must use each spelling as it stands.
     */
    public int getUnAssignedCount() {
        return unassignedCount;
    }

    public void setUnassignedCount(int unassignedCount) {
        this.unassignedCount = unassignedCount;
    }

    /**
     * This count is stored independently of isNotApplicable, and nothing here keeps the two
     * consistent.
     */
    public int getNotApplicableCount() {
        return notApplicableCount;
    }

    public void setNotApplicableCount(int notApplicableCount) {
        this.notApplicableCount = notApplicableCount;
    }

    /**
     * Returns the raw int flag. It is 0 on an instance built with the no-argument constructor
     * until setIsNotApplicable runs.
     */
    public int getIsNotApplicable() {
        return isNotApplicable;
    }

    public void setIsNotApplicable(int isNotApplicable) {
        this.isNotApplicable = isNotApplicable;
    }
}
