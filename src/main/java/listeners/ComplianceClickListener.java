package listeners;

/**
 * Tap on the history icon of an on-occurrence compliance row; position is the row's index.
 */
public interface ComplianceClickListener {
    void onComplianceClick(int position);
}
