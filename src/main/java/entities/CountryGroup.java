package entities;

import country.CountryItem;

import java.util.ArrayList;

/**
 * A country heading of the legal entity list with its entities.
 */
public class CountryGroup {
    private String name;
    private ArrayList<CountryItem> items;

    public CountryGroup(String countryName, ArrayList<CountryItem> items) {
        this.name = countryName;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public ArrayList<CountryItem> getItems() {
        return items;
    }
}
