package entities;

/**
 * A country of the user's legal entities: a row of the country table, and a check item in the
 * filter screen's country list.
 */
public class ActiveCompany {
    private int id;
    private boolean isActive;
    private int countryId;
    private String countryName;
    private boolean selected;

    public ActiveCompany(int id, boolean isActive, int countryId, String countryName) {
        this.id = id;
        this.isActive = isActive;
        this.countryId = countryId;
        this.countryName = countryName;
    }

    /**
     * Filter item. Its id is the country id, which the filter screen compares and reports; the
     * row index and the legal entity id are not kept.
     */
    public ActiveCompany(int index, boolean isActive, int countryId, int legalEntityId,
                         String countryName, boolean selected) {
        this(countryId, isActive, countryId, countryName);
        this.selected = selected;
    }

    public int getId() {
        return id;
    }

    public boolean isActive() {
        return isActive;
    }

    public int getCountryId() {
        return countryId;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getName() {
        return countryName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
