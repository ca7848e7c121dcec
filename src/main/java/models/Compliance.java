/*
 * Holds one compliance's values and parcels them, so one screen can put it in a Bundle and the
 * next can rebuild it. writeToParcel and the Parcel constructor must handle the nine fields in the
 * same order and with the same types. A field added to one and not the other shifts every later
 * value. Values are stored as given, so duration and dueDate stay unparsed text.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One on-occurrence compliance of a unit; passed between the on-occurrence screens in a Bundle.
 */
public class Compliance implements Parcelable {
    private String complianceTask;
    private String pickerMessage;
    private String description;
    private String duration;
    private String statutoryDetails;
    private int unitId;
    private String dueDate;
    private int complianceId;
    private int acId;

    /**
     * tzName is shown as the time picker's message, completeWithinDays ("<n> Day(s)" or
     * "<n> Hour(s)") is the duration and currentDate ("dd-MMM-yyyy HH:mm") the start of the due
     * date.
     */
    public Compliance(String complianceName, String tzName, String description,
                      String completeWithinDays, String statutoryProvision, int unitId,
                      String currentDate, int complianceId, int acId) {
        this.complianceTask = complianceName;
        // tzName lands in pickerMessage and currentDate in dueDate, so these field names differ
        // from the parameter names.
        this.pickerMessage = tzName;
        this.description = description;
        this.duration = completeWithinDays;
        this.statutoryDetails = statutoryProvision;
        this.unitId = unitId;
        this.dueDate = currentDate;
        this.complianceId = complianceId;
        this.acId = acId;
    }

    /**
     * Reads in exactly the order writeToParcel writes: five strings, unitId, dueDate,
     * complianceId, then acId.
     */
    protected Compliance(Parcel in) {
        complianceTask = in.readString();
        pickerMessage = in.readString();
        description = in.readString();
        duration = in.readString();
        statutoryDetails = in.readString();
        unitId = in.readInt();
        dueDate = in.readString();
        complianceId = in.readInt();
        acId = in.readInt();
    }

    /**
     * Android looks up this exact static field name to rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Creator<Compliance> CREATOR = new Creator<Compliance>() {
        @Override
        public Compliance createFromParcel(Parcel in) {
            return new Compliance(in);
        }

        @Override
        public Compliance[] newArray(int size) {
            return new Compliance[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(complianceTask);
        dest.writeString(pickerMessage);
        dest.writeString(description);
        dest.writeString(duration);
        dest.writeString(statutoryDetails);
        dest.writeInt(unitId);
        dest.writeString(dueDate);
        dest.writeInt(complianceId);
        dest.writeInt(acId);
    }

    public String getComplianceTask() {
        return complianceTask;
    }

    public String getPickerMessage() {
        return pickerMessage;
    }

    public String getDescription() {
        return description;
    }

    public String getDuration() {
        return duration;
    }

    public String getStatutoryDetails() {
        return statutoryDetails;
    }

    public int getUnitId() {
        return unitId;
    }

    public String getDueDate() {
        return dueDate;
    }

    public int getComplianceId() {
        return complianceId;
    }

    public int getAcId() {
        return acId;
    }
}
