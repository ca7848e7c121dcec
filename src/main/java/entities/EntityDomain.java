package entities;

/**
 * One domain of one legal entity in one country, a row of entityDomainInfo.
 */
public class EntityDomain {
    private int countryId;
    private int domainId;
    private int legalEntityId;

    public EntityDomain(int countryId, int domainId, int legalEntityId) {
        this.countryId = countryId;
        this.domainId = domainId;
        this.legalEntityId = legalEntityId;
    }

    public int getCountryId() {
        return countryId;
    }

    public int getDomainId() {
        return domainId;
    }

    public int getLegalEntityId() {
        return legalEntityId;
    }
}
