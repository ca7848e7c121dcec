package filters;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A business group, a row of buisinessGroups, and a check item in the filter screen's business
 * group list. Parcelable because the filter screen returns the list to the charts.
 */
public class BusinessGroup implements Parcelable {
    private int id;
    private int businessGroupId;
    private String businessGroupName;
    private int domainId;
    private int countryId;
    private boolean selected;

    public BusinessGroup(int id, int bgId, String bgName, int domainId, int countryId) {
        this.id = id;
        this.businessGroupId = bgId;
        this.businessGroupName = bgName;
        this.domainId = domainId;
        this.countryId = countryId;
    }

    /**
     * Filter item. Its id is the business group id, which the filter screen compares and sends
     * as the selection; the row id is not kept.
     */
    public BusinessGroup(int id, int bgId, String bgName, boolean selected) {
        this.id = bgId;
        this.businessGroupId = bgId;
        this.businessGroupName = bgName;
        this.selected = selected;
    }

    protected BusinessGroup(Parcel in) {
        id = in.readInt();
        businessGroupId = in.readInt();
        businessGroupName = in.readString();
        domainId = in.readInt();
        countryId = in.readInt();
        selected = in.readByte() != 0;
    }

    public static final Creator<BusinessGroup> CREATOR = new Creator<BusinessGroup>() {
        @Override
        public BusinessGroup createFromParcel(Parcel in) {
            return new BusinessGroup(in);
        }

        @Override
        public BusinessGroup[] newArray(int size) {
            return new BusinessGroup[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(businessGroupId);
        dest.writeString(businessGroupName);
        dest.writeInt(domainId);
        dest.writeInt(countryId);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    public int getId() {
        return id;
    }

    public int getBusinessGroupId() {
        return businessGroupId;
    }

    public String getBusinessGroupName() {
        return businessGroupName;
    }

    public String getName() {
        return businessGroupName;
    }

    public int getDomainId() {
        return domainId;
    }

    public int getCountryId() {
        return countryId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
