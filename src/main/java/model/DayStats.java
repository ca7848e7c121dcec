/*
 * Holds one calendar cell's day number and five task counts, fixed at construction with no
 * setters. An empty cell (day 0) uses the same constructor, so its counts are whatever the caller
 * passes.
 */
package model;

/**
 * One day cell of the task calendar with its task counts; day 0 is an empty cell.
 */
public class DayStats {
    private int day;
    private int dueCount;
    private int inProgressCount;
    private int overdueCount;
    private int upcomingCount;
    private int recallCount;

    /**
     * Five count ints follow the day in this order: due, in progress, overdue, upcoming, recall.
     * Swapping any two still compiles.
     */
    public DayStats(int day, int dueCount, int inProgressCount, int overdueCount,
                    int upcomingCount, int recallCount) {
        this.day = day;
        this.dueCount = dueCount;
        this.inProgressCount = inProgressCount;
        this.overdueCount = overdueCount;
        this.upcomingCount = upcomingCount;
        this.recallCount = recallCount;
    }

    public int getDay() {
        return day;
    }

    public int getDueCount() {
        return dueCount;
    }

    public int getInProgressCount() {
        return inProgressCount;
    }

    public int getOverdueCount() {
        return overdueCount;
    }

    public int getUpcomingCount() {
        return upcomingCount;
    }

    public int getRecallCount() {
        return recallCount;
    }
}
