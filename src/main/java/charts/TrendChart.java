/*
 * A mutable record of one comparative chart point: complied, not complied and delayed counts, a
 * total, a year label and the filter item it belongs to. The six-argument constructor fills
 * everything except the id.
 */
package charts;

/**
 * The counts of the comparative chart for one filter item and one year, a row of trendChart.
 */
public class TrendChart {
    /**
     * There is no getId, and the constructor leaves the id at 0, so setId is the only way it
     * changes.
     */
    private int id;
    private int compliedCount;
    /**
     * Stored as given rather than derived. For example, complied 8, not complied 1 and delayed 1
     * with a total of 12 keeps 12.
     */
    private int totalCompliances;
    /**
     * A String label, stored and returned unparsed.
     */
    private String domainYear;
    private int filterId;
    private int notCompliedCount;
    private int delayedCount;

    public TrendChart() {
    }

    /**
     * The parameter order is complied, total, year label, filter id, not complied, delayed.
     */
    public TrendChart(int compliedCount, int totalCompliances, String domainYear, int filterId,
                      int notCompliedCount, int delayedCount) {
        this.compliedCount = compliedCount;
        this.totalCompliances = totalCompliances;
        this.domainYear = domainYear;
        this.filterId = filterId;
        this.notCompliedCount = notCompliedCount;
        this.delayedCount = delayedCount;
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

    public int getTotalCompliances() {
        return totalCompliances;
    }

    public void setTotalCompliances(int totalCompliances) {
        this.totalCompliances = totalCompliances;
    }

    public String getDomainYear() {
        return domainYear;
    }

    public void setDomainYear(String domainYear) {
        this.domainYear = domainYear;
    }

    public int getFilterId() {
        return filterId;
    }

    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    public int getNotCompliedCount() {
        return notCompliedCount;
    }

    public void setNotCompliedCount(int notCompliedCount) {
        this.notCompliedCount = notCompliedCount;
    }

    public int getDelayedCount() {
        return delayedCount;
    }

    public void setDelayedCount(int delayedCount) {
        this.delayedCount = delayedCount;
    }
}
