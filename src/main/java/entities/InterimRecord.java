/*
 * Holds one interim save's documents text, remarks, activity time and document size, with getters
 * only, and flattens to a Parcel for transfer. The Parcel constructor must read the three strings
 * and then the int in exactly the order writeToParcel writes them.
 */
package entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One interim save of a task; the list travels to the interim screen in a Bundle.
 */
public class InterimRecord implements Parcelable {
    private String documents;
    private String remarks;
    private String activityOn;
    private int documentSize;

    public InterimRecord(String documents, String remarks, String activityOn, int documentSize) {
        this.documents = documents;
        this.remarks = remarks;
        this.activityOn = activityOn;
        this.documentSize = documentSize;
    }

    protected InterimRecord(Parcel in) {
        documents = in.readString();
        remarks = in.readString();
        activityOn = in.readString();
        // documentSize comes last as an int because it is written last; reading it earlier would
        // shift all three strings.
        documentSize = in.readInt();
    }

    /**
     * The platform looks up CREATOR by name to rebuild single records, and arrays of them, from a
     * Parcel.
     */
    public static final Creator<InterimRecord> CREATOR = new Creator<InterimRecord>() {
        @Override
        public InterimRecord createFromParcel(Parcel in) {
            return new InterimRecord(in);
        }

        @Override
        public InterimRecord[] newArray(int size) {
            return new InterimRecord[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(documents);
        dest.writeString(remarks);
        dest.writeString(activityOn);
        dest.writeInt(documentSize);
    }

    public String getDocuments() {
        return documents;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getActivityOn() {
        return activityOn;
    }

    public int getDocumentSize() {
        return documentSize;
    }
}
