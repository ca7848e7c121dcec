/*
 * Carries one task as plain fields, with no constructor other than Java's default. Every value
 * therefore arrives through a setter and is read back through the matching getter. There is no
 * validation, conversion or copying: an unset String reads as null, and an unset int or long reads
 * as 0. Date-named fields are held as the strings supplied, counts and flags are ints, and
 * documentSize is the single long. Instances are mutable and unsynchronized, so sharing one across
 * threads needs outside coordination.
 */
package compliance;

/**
 * One task of the assignee's task list, a row of complianceDetails. completionDate, recallType,
 * dueRecallDays, startCheckMode, recallFlag and submitState have no column there and are not
 * stored.
 */
public class ComplianceDetail {
    /**
     * id, complianceId and historyId are three separate ints, each written only by its own setter.
     * Filling one leaves the others at 0.
     */
    private int id;
    private String dueDate;
    private String compFreq;
    private String ageing;
    private String formatFileName;
    private String compName;
    private String compStatus;
    private String valDate;
    private String domainName;
    private String nextDueDate;
    private String unitName;
    private String address;
    private String remarks;
    private int historyId;
    private String description;
    private String startDate;
    private int complianceId;
    private String assignedOn;
    private int validityDays;
    private int unitId;
    private int domainId;
    private int durationType;
    private String files;
    private String tzDate;
    private String timeZone;
    private int compHistoryCount;
    /**
     * The only long field, so a size above Integer.MAX_VALUE (2147483647) fits without overflow.
     * An int passed to the setter is widened automatically.
     */
    private long documentSize;
    private String systemRemarks;
    private String occurrenceRemarks;
    private String divisionName;
    private String categoryName;
    private String actRuleName;
    private String penal;
    private int interimCount;
    private String docReferenceNumber;
    private int isActive;
    private String extendedDueDate;
    private int recallStatus;
    private String recallRemarks;
    private String lawUrl;
    private int approverStatus;
    private int isCtcyTask;
    private int remarksCount;
    private int isNotApplicable;
    private String eventName;
    private String eventDate;
    /**
     * These six are written only through their setters, like every other field. A new instance
     * holds null for completionDate and 0 for the five ints.
     */
    private String completionDate;
    private int recallType;
    private int dueRecallDays;
    private int startCheckMode;
    private int recallFlag;
    private int submitState;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getCompFreq() {
        return compFreq;
    }

    public void setCompFreq(String compFreq) {
        this.compFreq = compFreq;
    }

    public String getAgeing() {
        return ageing;
    }

    /**
     * ageing is kept as a String, so any ordering or arithmetic on it needs parsing by the caller.
     */
    public void setAgeing(String ageing) {
        this.ageing = ageing;
    }

    public String getFormatFileName() {
        return formatFileName;
    }

    public void setFormatFileName(String formatFileName) {
        this.formatFileName = formatFileName;
    }

    public String getCompName() {
        return compName;
    }

    public void setCompName(String compName) {
        this.compName = compName;
    }

    public String getCompStatus() {
        return compStatus;
    }

    public void setCompStatus(String compStatus) {
        this.compStatus = compStatus;
    }

    public String getValDate() {
        return valDate;
    }

    /**
     * valDate is a String while validityDays is an int. Each is set separately, and nothing here
     * keeps them in agreement.
     */
    public void setValDate(String valDate) {
        this.valDate = valDate;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getNextDueDate() {
        return nextDueDate;
    }

    public void setNextDueDate(String nextDueDate) {
        this.nextDueDate = nextDueDate;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public int getHistoryId() {
        return historyId;
    }

    /**
     * historyId is separate from compHistoryCount. One does not update the other.
     */
    public void setHistoryId(int historyId) {
        this.historyId = historyId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public int getComplianceId() {
        return complianceId;
    }

    public void setComplianceId(int complianceId) {
        this.complianceId = complianceId;
    }

    public String getAssignedOn() {
        return assignedOn;
    }

    public void setAssignedOn(String assignedOn) {
        this.assignedOn = assignedOn;
    }

    public int getValidityDays() {
        return validityDays;
    }

    public void setValidityDays(int validityDays) {
        this.validityDays = validityDays;
    }

    public int getUnitId() {
        return unitId;
    }

    public void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    public int getDomainId() {
        return domainId;
    }

    public void setDomainId(int domainId) {
        this.domainId = domainId;
    }

    public int getDurationType() {
        return durationType;
    }

    /**
     * Any int is stored. This class gives no meaning to particular values and does not reject any.
     */
    public void setDurationType(int durationType) {
        this.durationType = durationType;
    }

    public String getFiles() {
        return files;
    }

    /**
     * files is a single String, not a list. Any structure inside it is up to the code that builds
     * and reads it.
     */
    public void setFiles(String files) {
        this.files = files;
    }

    public String getTzDate() {
        return tzDate;
    }

    public void setTzDate(String tzDate) {
        this.tzDate = tzDate;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public int getCompHistoryCount() {
        return compHistoryCount;
    }

    public void setCompHistoryCount(int compHistoryCount) {
        this.compHistoryCount = compHistoryCount;
    }

    public long getDocumentSize() {
        return documentSize;
    }

    /**
     * Negative values are stored too, because nothing checks the size.
     */
    public void setDocumentSize(long documentSize) {
        this.documentSize = documentSize;
    }

    public String getSystemRemarks() {
        return systemRemarks;
    }

    public void setSystemRemarks(String systemRemarks) {
        this.systemRemarks = systemRemarks;
    }

    public String getOccurrenceRemarks() {
        return occurrenceRemarks;
    }

    public void setOccurrenceRemarks(String occurrenceRemarks) {
        this.occurrenceRemarks = occurrenceRemarks;
    }

    public String getDivisionName() {
        return divisionName;
    }

    public void setDivisionName(String divisionName) {
        this.divisionName = divisionName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getActRuleName() {
        return actRuleName;
    }

    public void setActRuleName(String actRuleName) {
        this.actRuleName = actRuleName;
    }

    public String getPenal() {
        return penal;
    }

    public void setPenal(String penal) {
        this.penal = penal;
    }

    public int getInterimCount() {
        return interimCount;
    }

    public void setInterimCount(int interimCount) {
        // This and the other counts here, compHistoryCount and remarksCount, are plain ints with
        // no bound, so a negative value is kept.
        this.interimCount = interimCount;
    }

    public String getDocReferenceNumber() {
        return docReferenceNumber;
    }

    public void setDocReferenceNumber(String docReferenceNumber) {
        this.docReferenceNumber = docReferenceNumber;
    }

    public int getIsActive() {
        return isActive;
    }

    public void setIsActive(int isActive) {
        // An int rather than a boolean, so any value is kept. isCtcyTask and isNotApplicable
        // follow the same pattern.
        this.isActive = isActive;
    }

    public String getExtendedDueDate() {
        return extendedDueDate;
    }

    public void setExtendedDueDate(String extendedDueDate) {
        this.extendedDueDate = extendedDueDate;
    }

    public int getRecallStatus() {
        return recallStatus;
    }

    public void setRecallStatus(int recallStatus) {
        // recallStatus and approverStatus are ints, while compStatus is a String. Each is set
        // independently.
        this.recallStatus = recallStatus;
    }

    public String getRecallRemarks() {
        return recallRemarks;
    }

    public void setRecallRemarks(String recallRemarks) {
        this.recallRemarks = recallRemarks;
    }

    public String getLawUrl() {
        return lawUrl;
    }

    public void setLawUrl(String lawUrl) {
        this.lawUrl = lawUrl;
    }

    public int getApproverStatus() {
        return approverStatus;
    }

    public void setApproverStatus(int approverStatus) {
        // Stored as given, and it does not change recallStatus or compStatus.
        this.approverStatus = approverStatus;
    }

    public int getIsCtcyTask() {
        return isCtcyTask;
    }

    public void setIsCtcyTask(int isCtcyTask) {
        this.isCtcyTask = isCtcyTask;
    }

    public int getRemarksCount() {
        return remarksCount;
    }

    public void setRemarksCount(int remarksCount) {
        this.remarksCount = remarksCount;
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

    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
    }

    public String getCompletionDate() {
        return completionDate;
    }

    public void setCompletionDate(String completionDate) {
        this.completionDate = completionDate;
    }

    public int getRecallType() {
        return recallType;
    }

    public void setRecallType(int recallType) {
        // Any int is accepted. The class does not link this value to recallFlag or dueRecallDays.
        this.recallType = recallType;
    }

    public int getDueRecallDays() {
        return dueRecallDays;
    }

    public void setDueRecallDays(int dueRecallDays) {
        // An int day count. Unlike the date-named String fields, it can be used in arithmetic
        // without parsing.
        this.dueRecallDays = dueRecallDays;
    }

    public int getStartCheckMode() {
        return startCheckMode;
    }

    public void setStartCheckMode(int startCheckMode) {
        this.startCheckMode = startCheckMode;
    }

    public int getRecallFlag() {
        return recallFlag;
    }

    public void setRecallFlag(int recallFlag) {
        // Like the other int flags, it defaults to 0 and stores any value it is given.
        this.recallFlag = recallFlag;
    }

    public void setSubmitState(int submitState) {
        this.submitState = submitState;
    }
}
