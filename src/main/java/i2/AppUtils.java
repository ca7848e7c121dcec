/*
 * Carries one year's task counts as passed in, with no setters. The counts are not checked against
 * each other, so totalCount is whatever the caller supplies and not a sum of the other five.
 */
package i2;

/**
 * The counts of one year of the assignee's year-wise report.
 */
public class AppUtils {
    private int notCompliedCount;
    private int compliedCount;
    private int inProgressCount;
    private int delayedCount;
    private int overdueCount;
    private int totalCount;
    private String year;

    /**
     * Argument order matters because six ints sit side by side: not complied, complied, in
     * progress, delayed, overdue, then total. A swapped pair still compiles.
     */
    public AppUtils(int notCompliedCount, int compliedCount, int inProgressCount, int delayedCount,
                    int overdueCount, int totalCount, String year) {
        this.notCompliedCount = notCompliedCount;
        this.compliedCount = compliedCount;
        this.inProgressCount = inProgressCount;
        this.delayedCount = delayedCount;
        this.overdueCount = overdueCount;
        this.totalCount = totalCount;
        this.year = year;
    }

    public int getNotCompliedCount() {
        return notCompliedCount;
    }

    public int getCompliedCount() {
        return compliedCount;
    }

    public int getInProgressCount() {
        return inProgressCount;
    }

    public int getDelayedCount() {
        return delayedCount;
    }

    public int getOverdueCount() {
        return overdueCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public String getYear() {
        return year;
    }
}
