package pickers;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.fragment.app.DialogFragment;

/**
 * Time picker dialog that opens at the given hour and minute, shows the message as its title and
 * hands the picked time to its listener.
 */
public class TimePickerFragment extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(int hour, int minute);
    }

    private int hour;
    private int minute;
    private String message;
    private OnTimeSetListener listener;

    /** The framework re-creates a shown picker through this constructor, after a rotation for one. */
    public TimePickerFragment() {
    }

    public TimePickerFragment(int hour, int minute, String message) {
        this.hour = hour;
        this.minute = minute;
        this.message = message;
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created picker has lost its screen's listener, so it closes and is opened anew.
        if (listener == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), (view, hourOfDay, minuteOfHour) -> {
            if (listener != null) {
                listener.onTimeSet(hourOfDay, minuteOfHour);
            }
        }, hour, minute, DateFormat.is24HourFormat(getActivity()));
        dialog.setTitle(message);
        return dialog;
    }
}
