/*
 * Holds one chart reply row as nine ints that only the constructor sets. There are no setters, so
 * a row does not change after construction. Because the getters are named by position rather than
 * by meaning, a caller must know the constructor order to read the right field.
 */
package charts;

/**
 * One row of the compliance status chart reply, written to complianceStatusChart. The getters
 * return the constructor values in order.
 */
public class ComplianceCountItem {
    private int index;
    private int countryId;
    private int compliedCount;
    private int notCompliedCount;
    private int inProgressCount;
    private int delayedCount;
    private int domainId;
    private int year;
    private int filterTypeId;

    public ComplianceCountItem(int index, int countryId, int compliedCount, int notCompliedCount,
                               int inProgressCount, int delayedCount, int domainId, int year,
                               int filterTypeId) {
        this.index = index;
        this.countryId = countryId;
        this.compliedCount = compliedCount;
        this.notCompliedCount = notCompliedCount;
        this.inProgressCount = inProgressCount;
        this.delayedCount = delayedCount;
        this.domainId = domainId;
        this.year = year;
        this.filterTypeId = filterTypeId;
    }

    /**
     * Returns index, not a count.
     */
    public int getFirstCount() {
        return index;
    }

    /**
     * Returns the country id.
     */
    public int getSecondCount() {
        return countryId;
    }

    /**
     * The third through sixth getters return the complied, not complied, in progress and delayed
     * counts.
     */
    public int getThirdCount() {
        return compliedCount;
    }

    public int getFourthCount() {
        return notCompliedCount;
    }

    public int getFifthCount() {
        return inProgressCount;
    }

    public int getSixthCount() {
        return delayedCount;
    }

    /**
     * Returns the domain id.
     */
    public int getSeventhCount() {
        return domainId;
    }

    /**
     * Returns the year as an int.
     */
    public int getEighthCount() {
        return year;
    }

    /**
     * Returns the filter type id.
     */
    public int getNinthCount() {
        return filterTypeId;
    }
}
