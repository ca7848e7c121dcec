/*
 * Holds one task as plain mutable fields with no logic of its own. Values go in either all at once
 * through the 51-argument constructor, or one by one through setters on an instance made with the
 * no-argument constructor. They come back out through getters. Nothing is checked, converted or
 * copied on the way in or out, so each getter returns exactly what was last stored, null or any
 * int included. Date-named fields are kept as the strings supplied, with no parsing. The fields
 * are unsynchronized, so an instance shared between threads needs outside coordination.
 */
package compliance;

/**
 * One task of the approval and recall lists, a row of complianceApp. In recall rows some slots
 * carry recall values (see the approval screen's list parser).
 */
public class ComplianceApp {
    /**
     * With the no-argument constructor every int starts at 0 and every String at null. A field
     * that was never set therefore reads the same as a stored 0 or null.
     */
    private int id;
    private String unitName;
    private String divisionName;
    private String uploadDate;
    private int unitId;
    private int assigneeId;
    private String completionDate;
    private int domainId;
    private String unitAddress;
    private String domainName;
    private String statMonth;
    private String statDay;
    private String triggerBeforeDays;
    private String repeatBy;
    private String startDate;
    private String dueDate;
    private String description;
    private String complianceName;
    private String validityDate;
    private String nextDueDate;
    private String delayedBy;
    private String uploadedDocs;
    private String fileName;
    private String remarks;
    private String assigneeName;
    private String concurredBy;
    private String compFreq;
    private String action;
    /**
     * Its setter is setComplianceHistoryId, which pairs with getCompHistoryId despite the
     * differing name.
     */
    private int compHistoryId;
    private String concurrenceStatus;
    private int validityDays;
    private String timeZone;
    private String timeZoneDate;
    private int compHistoryCount;
    private String systemRemarks;
    private String docRefNumber;
    private String onOccurrenceRemarks;
    private String status;
    private int interimCount;
    private int isActive;
    private String extendedDueDate;
    private int compRemarksHistoryCount;
    /**
     * recallId, recallStatus and approveStatus are ints, while the taskStatus and recallRemarks
     * after them are Strings. The constructor takes this group in that same order.
     */
    private int recallId;
    private int recallStatus;
    private int approveStatus;
    private String taskStatus;
    private String recallRemarks;
    private int isCtcyTask;
    private int isNotApplicable;
    private String eventName;
    private String eventDate;

    /**
     * Leaves every field at its default. Callers fill the object through setters, and any field
     * they skip reads back as null or 0.
     */
    public ComplianceApp() {
    }

    /**
     * Arguments are positional and follow the field declaration order exactly, from id first to
     * eventDate last. Runs of same-typed neighbours compile in any order, such as statMonth,
     * statDay, triggerBeforeDays, repeatBy, startDate and dueDate. A swapped pair there silently
     * lands in the wrong fields. For example, the seventh argument becomes completionDate and the
     * eighth, an int, becomes domainId, so check positions against the field list when adding or
     * removing a parameter.
     */
    public ComplianceApp(int id, String unitName, String divisionName, String uploadDate,
                         int unitId, int assigneeId, String completionDate, int domainId,
                         String unitAddress, String domainName, String statMonth, String statDay,
                         String triggerBeforeDays, String repeatBy, String startDate,
                         String dueDate, String description, String complianceName,
                         String validityDate, String nextDueDate, String delayedBy,
                         String uploadedDocs, String fileName, String remarks, String assigneeName,
                         String concurredBy, String compFreq, String action, int compHistoryId,
                         String concurrenceStatus, int validityDays, String timeZone,
                         String timeZoneDate, int compHistoryCount, String systemRemarks,
                         String docRefNumber, String onOccurrenceRemarks, String status,
                         int interimCount, int isActive, String extendedDueDate,
                         int compRemarksHistoryCount, int recallId, int recallStatus,
                         int approveStatus, String taskStatus, String recallRemarks, int isCtcyTask,
                         int isNotApplicable, String eventName, String eventDate) {
        // Every argument is stored as given, with no null checks, so a null String reads back as
        // null from its getter.
        this.id = id;
        this.unitName = unitName;
        this.divisionName = divisionName;
        this.uploadDate = uploadDate;
        this.unitId = unitId;
        this.assigneeId = assigneeId;
        this.completionDate = completionDate;
        this.domainId = domainId;
        this.unitAddress = unitAddress;
        this.domainName = domainName;
        this.statMonth = statMonth;
        this.statDay = statDay;
        this.triggerBeforeDays = triggerBeforeDays;
        this.repeatBy = repeatBy;
        this.startDate = startDate;
        this.dueDate = dueDate;
        this.description = description;
        this.complianceName = complianceName;
        this.validityDate = validityDate;
        this.nextDueDate = nextDueDate;
        this.delayedBy = delayedBy;
        this.uploadedDocs = uploadedDocs;
        this.fileName = fileName;
        this.remarks = remarks;
        this.assigneeName = assigneeName;
        this.concurredBy = concurredBy;
        this.compFreq = compFreq;
        this.action = action;
        this.compHistoryId = compHistoryId;
        this.concurrenceStatus = concurrenceStatus;
        this.validityDays = validityDays;
        this.timeZone = timeZone;
        this.timeZoneDate = timeZoneDate;
        this.compHistoryCount = compHistoryCount;
        this.systemRemarks = systemRemarks;
        this.docRefNumber = docRefNumber;
        this.onOccurrenceRemarks = onOccurrenceRemarks;
        this.status = status;
        this.interimCount = interimCount;
        this.isActive = isActive;
        this.extendedDueDate = extendedDueDate;
        this.compRemarksHistoryCount = compRemarksHistoryCount;
        this.recallId = recallId;
        this.recallStatus = recallStatus;
        this.approveStatus = approveStatus;
        this.taskStatus = taskStatus;
        this.recallRemarks = recallRemarks;
        this.isCtcyTask = isCtcyTask;
        this.isNotApplicable = isNotApplicable;
        this.eventName = eventName;
        this.eventDate = eventDate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getDivisionName() {
        return divisionName;
    }

    public void setDivisionName(String divisionName) {
        this.divisionName = divisionName;
    }

    public String getUploadDate() {
        return uploadDate;
    }

    /**
     * No date format is checked, so any string is accepted and returned unchanged.
     */
    public void setUploadDate(String uploadDate) {
        this.uploadDate = uploadDate;
    }

    public int getUnitId() {
        return unitId;
    }

    public void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    public int getAssigneeId() {
        return assigneeId;
    }

    /**
     * Any int is accepted, including 0 and negatives. Note that 0 is also what an instance that
     * never had this set returns.
     */
    public void setAssigneeId(int assigneeId) {
        this.assigneeId = assigneeId;
    }

    public String getCompletionDate() {
        return completionDate;
    }

    public void setCompletionDate(String completionDate) {
        this.completionDate = completionDate;
    }

    public int getDomainId() {
        return domainId;
    }

    public void setDomainId(int domainId) {
        this.domainId = domainId;
    }

    public String getUnitAddress() {
        return unitAddress;
    }

    public void setUnitAddress(String unitAddress) {
        this.unitAddress = unitAddress;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getStatMonth() {
        return statMonth;
    }

    public void setStatMonth(String statMonth) {
        this.statMonth = statMonth;
    }

    public String getStatDay() {
        return statDay;
    }

    public void setStatDay(String statDay) {
        this.statDay = statDay;
    }

    public String getTriggerBeforeDays() {
        return triggerBeforeDays;
    }

    /**
     * Takes a String, while validityDays and the counts in this class are ints. Code that computes
     * with this value must parse it itself.
     */
    public void setTriggerBeforeDays(String triggerBeforeDays) {
        this.triggerBeforeDays = triggerBeforeDays;
    }

    public String getRepeatBy() {
        return repeatBy;
    }

    public void setRepeatBy(String repeatBy) {
        this.repeatBy = repeatBy;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getComplianceName() {
        return complianceName;
    }

    public void setComplianceName(String complianceName) {
        this.complianceName = complianceName;
    }

    public String getValidityDate() {
        return validityDate;
    }

    public void setValidityDate(String validityDate) {
        // validityDate is a String and validityDays an int. They are set independently, and
        // nothing here keeps them consistent with each other.
        this.validityDate = validityDate;
    }

    public String getNextDueDate() {
        return nextDueDate;
    }

    public void setNextDueDate(String nextDueDate) {
        this.nextDueDate = nextDueDate;
    }

    public String getDelayedBy() {
        return delayedBy;
    }

    public void setDelayedBy(String delayedBy) {
        this.delayedBy = delayedBy;
    }

    public String getUploadedDocs() {
        return uploadedDocs;
    }

    public void setUploadedDocs(String uploadedDocs) {
        this.uploadedDocs = uploadedDocs;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getAssigneeName() {
        return assigneeName;
    }

    public void setAssigneeName(String assigneeName) {
        this.assigneeName = assigneeName;
    }

    public String getConcurredBy() {
        return concurredBy;
    }

    public void setConcurredBy(String concurredBy) {
        this.concurredBy = concurredBy;
    }

    public String getCompFreq() {
        return compFreq;
    }

    public void setCompFreq(String compFreq) {
        this.compFreq = compFreq;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getCompHistoryId() {
        return compHistoryId;
    }

    /**
     * Writes compHistoryId, the field that getCompHistoryId returns.
     */
    public void setComplianceHistoryId(int compHistoryId) {
        this.compHistoryId = compHistoryId;
    }

    public String getConcurrenceStatus() {
        return concurrenceStatus;
    }

    public void setConcurrenceStatus(String concurrenceStatus) {
        this.concurrenceStatus = concurrenceStatus;
    }

    public int getValidityDays() {
        return validityDays;
    }

    public void setValidityDays(int validityDays) {
        this.validityDays = validityDays;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getTimeZoneDate() {
        return timeZoneDate;
    }

    public void setTimeZoneDate(String timeZoneDate) {
        this.timeZoneDate = timeZoneDate;
    }

    public int getCompHistoryCount() {
        return compHistoryCount;
    }

    /**
     * This count, interimCount and compRemarksHistoryCount are plain ints with no lower bound, so
     * a negative value is kept as it is.
     */
    public void setCompHistoryCount(int compHistoryCount) {
        this.compHistoryCount = compHistoryCount;
    }

    public String getSystemRemarks() {
        return systemRemarks;
    }

    public void setSystemRemarks(String systemRemarks) {
        this.systemRemarks = systemRemarks;
    }

    public String getDocRefNumber() {
        return docRefNumber;
    }

    public void setDocRefNumber(String docRefNumber) {
        this.docRefNumber = docRefNumber;
    }

    public String getOnOccurrenceRemarks() {
        return onOccurrenceRemarks;
    }

    public void setOnOccurrenceRemarks(String onOccurrenceRemarks) {
        this.onOccurrenceRemarks = onOccurrenceRemarks;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getInterimCount() {
        return interimCount;
    }

    public void setInterimCount(int interimCount) {
        this.interimCount = interimCount;
    }

    public int getIsActive() {
        return isActive;
    }

    /**
     * Stored as an int rather than a boolean, so any value is kept. The code that reads it decides
     * which ints count as set.
     */
    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }

    public String getExtendedDueDate() {
        return extendedDueDate;
    }

    public void setExtendedDueDate(String extendedDueDate) {
        this.extendedDueDate = extendedDueDate;
    }

    public int getCompRemarksHistoryCount() {
        return compRemarksHistoryCount;
    }

    public void setCompRemarksHistoryCount(int compRemarksHistoryCount) {
        this.compRemarksHistoryCount = compRemarksHistoryCount;
    }

    public int getRecallId() {
        return recallId;
    }

    /**
     * Accepts any int. A row that carries no recall keeps 0 here when built with the no-argument
     * constructor.
     */
    public void setRecallId(int recallId) {
        this.recallId = recallId;
    }

    public int getRecallStatus() {
        return recallStatus;
    }

    public void setRecallStatus(int recallStatus) {
        this.recallStatus = recallStatus;
    }

    public int getApproveStatus() {
        return approveStatus;
    }

    public void setApproveStatus(int approveStatus) {
        // An int status, unlike the String status and taskStatus fields. The three are
        // independent, and setting one leaves the others unchanged.
        this.approveStatus = approveStatus;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getRecallRemarks() {
        return recallRemarks;
    }

    public void setRecallRemarks(String recallRemarks) {
        this.recallRemarks = recallRemarks;
    }

    public int getIsCtcyTask() {
        return isCtcyTask;
    }

    /**
     * An int flag like isActive and isNotApplicable. In the constructor, this flag and
     * isNotApplicable sit between recallRemarks and eventName.
     */
    public void setIsCtcyTask(int isCtcyTask) {
        this.isCtcyTask = isCtcyTask;
    }

    public int getIsNotApplicable() {
        return isNotApplicable;
    }

    public void setIsNotApplicable(int isNotApplicable) {
        this.isNotApplicable = isNotApplicable;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventDate() {
        return eventDate;
    }

    /**
     * eventDate is the last constructor parameter. A field added to the class also needs a
     * constructor parameter and assignment, or the full constructor leaves it at its default.
     */
    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
    }
}
