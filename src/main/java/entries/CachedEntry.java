/*
 * An immutable per-domain tally whose public final fields are set once by the constructor. Nothing
 * here checks that total equals the sum of the four status counts.
 */
package entries;

/**
 * One assignee row's counts per domain, kept in ComplianceState.listeners.
 */
public class CachedEntry {
    public final String domainName;
    public final int complied;
    public final int delayed;
    public final int inprogress;
    public final int notComplied;
    public final int total;

    public CachedEntry(String domainName, int complied, int delayed, int inprogress, int notComplied, int total) {
        this.domainName = domainName;
        this.complied = complied;
        this.delayed = delayed;
        this.inprogress = inprogress;
        this.notComplied = notComplied;
        this.total = total;
    }
}
