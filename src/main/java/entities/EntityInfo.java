/*
 * Carries one legal entity with its country and business group, built either from a stored row or
 * as a filter item, and crosses screens through a Parcel. writeToParcel and the Parcel constructor
 * must handle the same nine fields in the same order and types. A field added to only one of them,
 * or at a different position, shifts every later read.
 */
package entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A legal entity, a row of entityInfo, and a check item in the filter screen's entity list.
 * Parcelable because the filter screen returns the list to the charts.
 */
public class EntityInfo implements Parcelable {
    /**
     * In the row constructor id is the row id, but in the filter constructor it equals
     * legalEntityId, so code comparing ids depends on which constructor built the object.
     */
    private int id;
    private int countryId;
    private String countryName;
    private int legalEntityId;
    private String legalEntityName;
    private String businessGroupName;
    private int businessGroupId;
    private int unitCount;
    private boolean selected;

    /**
     * Only this constructor sets unitCount and leaves selected false; the filter constructor
     * leaves unitCount 0.
     */
    public EntityInfo(int id, String countryName, int countryId, String legalEntityName,
                      int legalEntityId, String bgName, int bgId, int unitCount) {
        this.id = id;
        this.countryName = countryName;
        this.countryId = countryId;
        this.legalEntityName = legalEntityName;
        this.legalEntityId = legalEntityId;
        this.businessGroupName = bgName;
        this.businessGroupId = bgId;
        this.unitCount = unitCount;
    }

    /**
     * Filter item. Its id is the legal entity id, which the filter screen compares and sends as
     * the selection; the row id is not kept.
     */
    public EntityInfo(int id, int countryId, String countryName, int legalEntityId,
                      String legalEntityName, String bgName, int bgId, boolean selected) {
        this.id = legalEntityId;
        this.countryId = countryId;
        this.countryName = countryName;
        this.legalEntityId = legalEntityId;
        this.legalEntityName = legalEntityName;
        this.businessGroupName = bgName;
        this.businessGroupId = bgId;
        this.selected = selected;
    }

    protected EntityInfo(Parcel in) {
        id = in.readInt();
        countryId = in.readInt();
        countryName = in.readString();
        legalEntityId = in.readInt();
        legalEntityName = in.readString();
        businessGroupName = in.readString();
        businessGroupId = in.readInt();
        unitCount = in.readInt();
        // Decodes the single byte written last by writeToParcel: 1 for selected and 0 otherwise.
        // Any nonzero byte reads as true.
        selected = in.readByte() != 0;
    }

    /**
     * The platform finds a Parcelable's creator by the field name CREATOR. newArray lets it build
     * typed arrays when it unparcels a list.
     */
    public static final Creator<EntityInfo> CREATOR = new Creator<EntityInfo>() {
        @Override
        public EntityInfo createFromParcel(Parcel in) {
            return new EntityInfo(in);
        }

        @Override
        public EntityInfo[] newArray(int size) {
            return new EntityInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(countryId);
        dest.writeString(countryName);
        dest.writeInt(legalEntityId);
        dest.writeString(legalEntityName);
        dest.writeString(businessGroupName);
        dest.writeInt(businessGroupId);
        dest.writeInt(unitCount);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    public int getId() {
        return id;
    }

    public int getCountryId() {
        return countryId;
    }

    public String getCountryName() {
        return countryName;
    }

    public int getLegalEntityId() {
        return legalEntityId;
    }

    public String getLegalEntityName() {
        return legalEntityName;
    }

    /**
     * Returns the same field as getLegalEntityName, matching the getName that the other filter
     * items expose.
     */
    public String getName() {
        return legalEntityName;
    }

    public String getBusinessGroupName() {
        return businessGroupName;
    }

    public int getBusinessGroupId() {
        return businessGroupId;
    }

    public int getUnitCount() {
        return unitCount;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
