package country;

/**
 * An id and a name from the country or legal entity lists; unitCount is set for legal entities.
 */
public class CountryItem {
    private int id;
    private String name;
    private int unitCount;

    public CountryItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public CountryItem(int id, String name, int unitCount) {
        this(id, name);
        this.unitCount = unitCount;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getUnitCount() {
        return unitCount;
    }
}
