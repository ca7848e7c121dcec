/*
 * An immutable pair of a country id and a domain id, set once in the constructor and read back
 * through the two getters.
 */
package app.model;

/**
 * A (country, domain) pair.
 */
public class CountryDomain {
    private int countryId;
    private int domainId;

    public CountryDomain(int countryId, int domainId) {
        this.countryId = countryId;
        this.domainId = domainId;
    }

    public int getCountryId() {
        return countryId;
    }

    public int getDomainId() {
        return domainId;
    }
}
