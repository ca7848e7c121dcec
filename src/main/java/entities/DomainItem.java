package entities;

/**
 * A domain row of the domains table, and the child item of the filter screen's grouped lists
 * (domains, divisions, categories and units).
 */
public class DomainItem {
    private int id;
    private int domainId;
    private int countryId;
    private String name;
    private boolean isActive;
    private int monthFrom;
    private int monthTo;
    private String code;
    private boolean selected;

    public DomainItem(int id, int domainId, int countryId, String domainName, boolean isActive,
                      int monthFrom, int monthTo) {
        this.id = id;
        this.domainId = domainId;
        this.countryId = countryId;
        this.name = domainName;
        this.isActive = isActive;
        this.monthFrom = monthFrom;
        this.monthTo = monthTo;
    }

    /**
     * Filter item: id is the item's own id (domain, division, category or unit id), and
     * getDomainId returns the same value. parentId is the country or legal entity id.
     */
    public DomainItem(int id, int parentId, String name, boolean selected) {
        this.id = id;
        this.domainId = id;
        this.countryId = parentId;
        this.name = name;
        this.selected = selected;
    }

    /**
     * Category item; code is the name of its division.
     */
    public DomainItem(int id, int parentId, String name, boolean selected, String code) {
        this(id, parentId, name, selected);
        this.code = code;
    }

    public DomainItem(int monthFrom, int monthTo) {
        this.monthFrom = monthFrom;
        this.monthTo = monthTo;
    }

    public DomainItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getDomainId() {
        return domainId;
    }

    public int getCountryId() {
        return countryId;
    }

    public String getDomainName() {
        return name;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return isActive;
    }

    public int getMonthFrom() {
        return monthFrom;
    }

    public int getMonthTo() {
        return monthTo;
    }

    public String getCode() {
        return code;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
