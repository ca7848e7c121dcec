package charts;

/**
 * One year label of the comparative chart, a row of trendYears.
 */
public class ChartLabel {
    private int id;
    private String year;

    public ChartLabel() {
    }

    public ChartLabel(int id, String year) {
        this.id = id;
        this.year = year;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }
}
