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

    private final int hour;
    private final int minute;
    private final String message;
    private OnTimeSetListener listener;

    public TimePickerFragment(int hour, int minute, String message) {
        this.hour = hour;
        this.minute = minute;
        this.message = message;
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        this.listener = listener;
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
