/*
 * A mutable record of not complied, complied and delayed counts for one period label, plus an id.
 * It is built whole by the five-argument constructor or through the setters after the empty one.
 */
package charts;

/**
 * The counts of the escalation (trend) chart for one month or year, a row of escalationChart.
 */
public class EscalationChart {
    private int id;
    private int nonCompliedCount;
    private int compliedCount;
    private int delayedComplianceCount;
    /**
     * Kept as a String, so any period label fits. It is stored and returned unparsed.
     */
    private String chartYear;

    public EscalationChart() {
    }

    /**
     * nonCompliedCount comes before compliedCount here. Swapping the two at a call site would
     * still compile, since both are ints.
     */
    public EscalationChart(int id, int nonCompliedCount, int compliedCount,
                           int delayedComplianceCount, String chartYear) {
        this.id = id;
        this.nonCompliedCount = nonCompliedCount;
        this.compliedCount = compliedCount;
        this.delayedComplianceCount = delayedComplianceCount;
        this.chartYear = chartYear;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNonCompliedCount() {
        return nonCompliedCount;
    }

    public void setNonCompliedCount(int nonCompliedCount) {
        this.nonCompliedCount = nonCompliedCount;
    }

    public int getCompliedCount() {
        return compliedCount;
    }

    public void setCompliedCount(int compliedCount) {
        this.compliedCount = compliedCount;
    }

    public int getDelayedComplianceCount() {
        return delayedComplianceCount;
    }

    public void setDelayedComplianceCount(int delayedComplianceCount) {
        this.delayedComplianceCount = delayedComplianceCount;
    }

    public String getChartYear() {
        return chartYear;
    }

    public void setChartYear(String chartYear) {
        this.chartYear = chartYear;
    }
}
