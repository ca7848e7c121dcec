/*
 * A mutable record of three criticality counts (A, B, C) and their year, plus an id. It is built
 * whole by the five-argument constructor or piece by piece through the setters.
 */
package charts;

/**
 * The A/B/C counts of the criticality chart for one year, a row of criticalityStatusChart.
 */
public class CriticalityChart {
    private int id;
    private int countA;
    private int countB;
    private int countC;
    /**
     * The year is an int here, while EscalationChart keeps its year as a String.
     */
    private int chartYear;

    /**
     * Every field stays 0 until a setter runs.
     */
    public CriticalityChart() {
    }

    public CriticalityChart(int id, int countA, int countB, int countC, int chartYear) {
        this.id = id;
        this.countA = countA;
        this.countB = countB;
        this.countC = countC;
        this.chartYear = chartYear;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCountA() {
        return countA;
    }

    public void setCountA(int countA) {
        this.countA = countA;
    }

    public int getCountB() {
        return countB;
    }

    public void setCountB(int countB) {
        this.countB = countB;
    }

    public int getCountC() {
        return countC;
    }

    public void setCountC(int countC) {
        this.countC = countC;
    }

    public int getChartYear() {
        return chartYear;
    }

    public void setChartYear(int chartYear) {
        this.chartYear = chartYear;
    }
}
