package models;

/**
 * A message or statutory notification. extraDetails is the message's extra text (a history id
 * for task messages); the constructor's last value is not read.
 */
public class NotificationItem {
    private int id;
    private String message;
    private String date;
    private String extraDetails;

    public NotificationItem(int id, String text, String createdOn, String extraDetails,
                            String extra) {
        this.id = id;
        this.message = text;
        this.date = createdOn;
        this.extraDetails = extraDetails;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }

    public String getExtraDetails() {
        return extraDetails;
    }
}
