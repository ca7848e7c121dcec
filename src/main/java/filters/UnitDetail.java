/*
 * Holds one unit's values exactly as passed to a constructor, with no setters and no checks
 * between fields, so each getter returns its field unchanged.
 */
package filters;

/**
 * A unit, a row of units and unitsaw, and a unit choice on the approval screen. domainId holds
 * the unit's domain ids as JSON text, for example "[3,7]".
 */
public class UnitDetail {
    private int id;
    private String unitName;
    private String unitCode;
    private String address;
    private boolean isClosed;
    private int divisionId;
    private int businessGroupId;
    private int legalEntityId;
    private int countryId;
    private int unitId;
    /**
     * Kept as the raw JSON text handed in and never parsed or checked in this class.
     */
    private String domainId;
    private int categoryId;

    /**
     * bgId and leId fill businessGroupId and legalEntityId. unitId is a separate value from id,
     * and both are stored as given.
     */
    public UnitDetail(int id, String unitName, String unitCode, String address, boolean isClosed,
                      int divisionId, int bgId, int leId, int countryId, int unitId,
                      String domainIdsJson, int categoryId) {
        this.id = id;
        this.unitName = unitName;
        this.unitCode = unitCode;
        this.address = address;
        this.isClosed = isClosed;
        this.divisionId = divisionId;
        this.businessGroupId = bgId;
        this.legalEntityId = leId;
        this.countryId = countryId;
        this.unitId = unitId;
        this.domainId = domainIdsJson;
        this.categoryId = categoryId;
    }

    /**
     * Name-only form for a choice list. Every other field keeps its Java default, so the ids read
     * 0, the strings null and isClosed false.
     */
    public UnitDetail(int id, String unitName) {
        this.id = id;
        this.unitName = unitName;
    }

    public int getId() {
        return id;
    }

    public String getUnitName() {
        return unitName;
    }

    /**
     * Returns the same field as getUnitName, for callers that ask an item for its name.
     */
    public String getName() {
        return unitName;
    }

    public String getUnitCode() {
        return unitCode;
    }

    public String getAddress() {
        return address;
    }

    public boolean isClosed() {
        return isClosed;
    }

    public int getDivisionId() {
        return divisionId;
    }

    public int getBusinessGroupId() {
        return businessGroupId;
    }

    public int getLegalEntityId() {
        return legalEntityId;
    }

    public int getCountryId() {
        return countryId;
    }

    public int getUnitId() {
        return unitId;
    }

    public String getDomainId() {
        return domainId;
    }

    public int getCategoryId() {
        return categoryId;
    }
}
