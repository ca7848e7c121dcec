/*
 * Holds a division with its business group, legal entity and country ids, and passes between
 * screens through a Parcel. The five-argument constructor leaves countryId 0; the six-argument one
 * delegates to it and then sets countryId. Both Parcel methods must handle the same six fields in
 * one order and type sequence.
 */
package filters;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A division, a row of divisions (whose column domainId holds the division id); the filter
 * screen returns its chosen divisions to the charts as a Parcelable list.
 */
public class Division implements Parcelable {
    private int id;
    private String divName;
    private int businessGroupId;
    private int legalEntityId;
    /**
     * Stores the constructor's divId, so getDomainId returns the division id, not a domain id.
     */
    private int domainId;
    private int countryId;

    public Division(int id, String divName, int bgId, int leId, int divId, int countryId) {
        this(id, divName, bgId, leId, divId);
        this.countryId = countryId;
    }

    public Division(int id, String divName, int bgId, int leId, int divId) {
        this.id = id;
        this.divName = divName;
        this.businessGroupId = bgId;
        this.legalEntityId = leId;
        this.domainId = divId;
    }

    protected Division(Parcel in) {
        id = in.readInt();
        divName = in.readString();
        businessGroupId = in.readInt();
        legalEntityId = in.readInt();
        domainId = in.readInt();
        // countryId is read last, matching writeToParcel; a division built without a country
        // parcels and restores 0.
        countryId = in.readInt();
    }

    /**
     * The platform finds this creator by the field name CREATOR when it rebuilds divisions, or
     * arrays of them, from a Parcel.
     */
    public static final Creator<Division> CREATOR = new Creator<Division>() {
        @Override
        public Division createFromParcel(Parcel in) {
            return new Division(in);
        }

        @Override
        public Division[] newArray(int size) {
            return new Division[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(divName);
        dest.writeInt(businessGroupId);
        dest.writeInt(legalEntityId);
        dest.writeInt(domainId);
        dest.writeInt(countryId);
    }

    public int getId() {
        return id;
    }

    public String getDivName() {
        return divName;
    }

    public int getBusinessGroupId() {
        return businessGroupId;
    }

    public int getLegalEntityId() {
        return legalEntityId;
    }

    public int getDomainId() {
        return domainId;
    }

    public int getCountryId() {
        return countryId;
    }
}
