/*
 * Holds one category with its business group, legal entity, division and country ids, and travels
 * between screens as a Parcel. The six-argument constructor leaves countryId 0; the seven-argument
 * one delegates to it and then sets countryId. writeToParcel and the Parcel constructor must keep
 * the same seven fields in the same order and types.
 */
package filters;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A category, a row of categoryInfo; the filter screen returns its chosen categories to the
 * charts as a Parcelable list.
 */
public class Category implements Parcelable {
    private int id;
    private String categoryName;
    private int categoryId;
    /**
     * Callers filtering by business group read this value through getDomains, since no getter
     * carries a business group name.
     */
    private int domains;
    private int entityId;
    private int divId;
    private int countryId;

    /**
     * domains receives the business group id (column domains of categoryInfo).
     */
    public Category(int id, String catName, int catId, int bgId, int leId, int divId, int countryId) {
        this(id, catName, catId, bgId, leId, divId);
        this.countryId = countryId;
    }

    public Category(int id, String catName, int catId, int bgId, int leId, int divId) {
        this.id = id;
        this.categoryName = catName;
        this.categoryId = catId;
        this.domains = bgId;
        this.entityId = leId;
        this.divId = divId;
    }

    protected Category(Parcel in) {
        id = in.readInt();
        categoryName = in.readString();
        categoryId = in.readInt();
        domains = in.readInt();
        entityId = in.readInt();
        divId = in.readInt();
        // countryId is read last because it is written last. An object built by the six-argument
        // constructor parcels a countryId of 0 and comes back with 0.
        countryId = in.readInt();
    }

    /**
     * The platform finds this creator by the field name CREATOR when it rebuilds categories, or
     * arrays of them, from a Parcel.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(categoryName);
        dest.writeInt(categoryId);
        dest.writeInt(domains);
        dest.writeInt(entityId);
        dest.writeInt(divId);
        dest.writeInt(countryId);
    }

    public int getId() {
        return id;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getDomains() {
        return domains;
    }

    public int getEntityId() {
        return entityId;
    }

    public int getDivId() {
        return divId;
    }

    public int getCountryId() {
        return countryId;
    }
}
