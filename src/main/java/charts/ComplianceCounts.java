/*
 * A mutable record of four status counts keyed by an id. It is filled either by the full
 * constructor or through setters after the empty one. All fields start at 0 until one of these
 * paths sets them.
 */
package charts;

/**
 * The status counts of one country, a row of countsTable (id = country id).
 */
public class ComplianceCounts {
    /**
     * Holds the country id. The constructor's countryId parameter is stored here and read back
     * through getId.
     */
    private int id;
    private int compliedCount;
    private int nonCompliedCount;
    private int inProgressCount;
    private int delayedComplianceCount;

    public ComplianceCounts() {
    }

    /**
     * The parameter order is complied, non-complied, in progress, delayed. All are ints, so
     * swapped arguments still compile.
     */
    public ComplianceCounts(int countryId, int compliedCount, int nonCompliedCount,
                            int inProgressCount, int delayedComplianceCount) {
        this.id = countryId;
        this.compliedCount = compliedCount;
        this.nonCompliedCount = nonCompliedCount;
        this.inProgressCount = inProgressCount;
        this.delayedComplianceCount = delayedComplianceCount;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCompliedCount() {
        return compliedCount;
    }

    public void setCompliedCount(int compliedCount) {
        this.compliedCount = compliedCount;
    }

    public int getNonCompliedCount() {
        return nonCompliedCount;
    }

    public void setNonCompliedCount(int nonCompliedCount) {
        this.nonCompliedCount = nonCompliedCount;
    }

    public int getInProgressCount() {
        return inProgressCount;
    }

    public void setInProgressCount(int inProgressCount) {
        this.inProgressCount = inProgressCount;
    }

    public int getDelayedComplianceCount() {
        return delayedComplianceCount;
    }

    public void setDelayedComplianceCount(int delayedComplianceCount) {
        this.delayedComplianceCount = delayedComplianceCount;
    }
}
