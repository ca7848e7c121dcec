/*
 * An immutable record of fourteen values for one assignee's tallies in one domain of one unit, set
 * once by the constructor and read back through one getter each. No value is derived, summed or
 * checked here, so every count is exactly what the caller passed.
 */
package filters;

/**
 * The counts of one assignee in one domain of one unit, a row of filteredDomains. totalCount
 * holds the complied count (column totalCount), totalCompliance the total.
 */
public class FilteredDomain {
    private int id;
    private int unitId;
    private String assignedName;
    private int userId;
    private int inProgressCount;
    private int assignedCount;
    private int notCompliedCount;
    private String domainName;
    private int domainId;
    private int rejectedCount;
    private int totalCompliance;
    private int reassignedCount;
    private int totalCount;
    private int inProgressOverDue;

    /**
     * Twelve of the fourteen parameters are ints, so two swapped counts at a call site still
     * compile and silently land in the wrong fields. Callers must keep this exact order, in which
     * totalCompliance comes before reassignedCount and totalCount.
     */
    public FilteredDomain(int id, int unitId, String assignedName, int userId, int inProgressCount,
                          int assignedCount, int notCompliedCount, String domainName, int domainId,
                          int rejectedCount, int totalCompliance, int reassignedCount,
                          int totalCount, int inProgressOverDue) {
        this.id = id;
        this.unitId = unitId;
        this.assignedName = assignedName;
        this.userId = userId;
        this.inProgressCount = inProgressCount;
        this.assignedCount = assignedCount;
        this.notCompliedCount = notCompliedCount;
        this.domainName = domainName;
        this.domainId = domainId;
        this.rejectedCount = rejectedCount;
        this.totalCompliance = totalCompliance;
        this.reassignedCount = reassignedCount;
        this.totalCount = totalCount;
        this.inProgressOverDue = inProgressOverDue;
    }

    public int getId() {
        return id;
    }

    public int getUnitId() {
        return unitId;
    }

    public String getAssignedName() {
        return assignedName;
    }

    public int getUserId() {
        return userId;
    }

    public int getInProgressCount() {
        return inProgressCount;
    }

    public int getAssignedCount() {
        return assignedCount;
    }

    public int getNotCompliedCount() {
        return notCompliedCount;
    }

    public String getDomainName() {
        return domainName;
    }

    public int getDomainId() {
        return domainId;
    }

    public int getRejectedCount() {
        return rejectedCount;
    }

    public int getTotalCompliance() {
        return totalCompliance;
    }

    public int getReassignedCount() {
        return reassignedCount;
    }

    /**
     * Returns the value the constructor stored from its totalCount argument, with no adding up of
     * the other counts.
     */
    public int getTotalCount() {
        return totalCount;
    }

    public int getInProgressOverDue() {
        return inProgressOverDue;
    }
}
