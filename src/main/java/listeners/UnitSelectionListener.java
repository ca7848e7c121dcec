package listeners;

import java.util.List;

import entities.ActiveCompany;

/**
 * Selection callbacks of the country list (UserArrayAdapter).
 */
public interface UnitSelectionListener {
    void onCountriesChanged(List<ActiveCompany> countryList);

    void onCountryToggled(List<ActiveCompany> countryList, int countryId, boolean isChildSelected);
}
