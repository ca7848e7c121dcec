/*
 * Carries one unit's two ids, name, postal code and address between screens as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the five fields in the same order: two
 * ints, then three strings. CREATOR rebuilds instances, singly or as arrays, when Android
 * unparcels them.
 */
package app.lists;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A unit, a row of assigneeUnits; the filter screen returns its chosen units to the charts as a
 * Parcelable list.
 */
public class AssigneeUnit implements Parcelable {
    private int id;
    private int unitId;
    private String unitName;
    private String postalCode;
    private String address;

    public AssigneeUnit(int id, int unitId, String unitName, String postalCode, String address) {
        this.id = id;
        this.unitId = unitId;
        this.unitName = unitName;
        this.postalCode = postalCode;
        this.address = address;
    }

    /**
     * Filter result item; nothing reads the selection flag, so it is not kept.
     */
    public AssigneeUnit(int id, int unitId, String unitName, String postalCode, String address,
                        boolean selected) {
        // The flag is dropped, so an instance made here parcels exactly like one from the
        // five-argument constructor.
        this(id, unitId, unitName, postalCode, address);
    }

    /**
     * Reads in the exact order writeToParcel writes. A new field must be added in both places at
     * the same position, or every later field shifts.
     */
    protected AssigneeUnit(Parcel in) {
        id = in.readInt();
        unitId = in.readInt();
        unitName = in.readString();
        postalCode = in.readString();
        address = in.readString();
    }

    public static final Creator<AssigneeUnit> CREATOR = new Creator<AssigneeUnit>() {
        @Override
        public AssigneeUnit createFromParcel(Parcel in) {
            return new AssigneeUnit(in);
        }

        @Override
        public AssigneeUnit[] newArray(int size) {
            return new AssigneeUnit[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are among the parcelled contents.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order (id, unitId, unitName, postalCode, address) is the contract the Parcel
        // constructor reads back.
        dest.writeInt(id);
        dest.writeInt(unitId);
        dest.writeString(unitName);
        dest.writeString(postalCode);
        dest.writeString(address);
    }

    public int getId() {
        return id;
    }

    public int getUnitId() {
        return unitId;
    }

    public String getUnitName() {
        return unitName;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getAddress() {
        return address;
    }
}
