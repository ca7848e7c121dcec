/*
 * A mutable record of an id and four overdue-day bucket counts. It is set either all at once by
 * the constructor or one field at a time through the setters.
 */
package charts;

/**
 * The overdue counts by days past due (0-30, 31-60, 61-90, above 90), a row of
 * nonComplianceStatusChart.
 */
public class NonComplianceChart {
    private int id;
    /**
     * The four buckets split overdue tasks by days past due, so their sum gives the row's overdue
     * total. For example, 5, 3, 0 and 2 make 10.
     */
    private int belowThirty;
    private int belowSixty;
    private int belowNinety;
    private int aboveNinety;

    public NonComplianceChart() {
    }

    /**
     * The arguments go in ascending bucket order, ending with the above-ninety count.
     */
    public NonComplianceChart(int id, int belowThirty, int belowSixty, int belowNinety,
                              int aboveNinety) {
        this.id = id;
        this.belowThirty = belowThirty;
        this.belowSixty = belowSixty;
        this.belowNinety = belowNinety;
        this.aboveNinety = aboveNinety;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBelowThirty() {
        return belowThirty;
    }

    public void setBelowThirty(int belowThirty) {
        this.belowThirty = belowThirty;
    }

    public int getBelowSixty() {
        return belowSixty;
    }

    public void setBelowSixty(int belowSixty) {
        this.belowSixty = belowSixty;
    }

    public int getBelowNinety() {
        return belowNinety;
    }

    public void setBelowNinety(int belowNinety) {
        this.belowNinety = belowNinety;
    }

    public int getAboveNinety() {
        return aboveNinety;
    }

    public void setAboveNinety(int aboveNinety) {
        this.aboveNinety = aboveNinety;
    }
}
