/*
 * Shows a time picker dialog that starts from a given time or from now, and hands the chosen time
 * back to the host activity as a Calendar. onAttach captures the host as a TimePickedListener,
 * onCreateDialog builds the dialog with the 12- or 24-hour choice from Utility, and onTimeSet
 * reports the pick.
 */
package lorlelix.andrew.headachelog;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {
    private TimePickedListener mListener;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int hour, minute;
        Calendar cal = Calendar.getInstance();
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);

        // An argument "time" in epoch milliseconds overrides the start; for example, a value at
        // 14:30 local time opens the dialog at 14:30.
        if (getArguments() != null){
            cal.setTimeInMillis(getArguments().getLong("time"));
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
        }

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                Utility.isTimeFormatTwentyFour(getActivity()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (TimePickedListener)activity;
        } catch (ClassCastException e){
            throw new ClassCastException(activity.toString()
                    + " must implement " + TimePickedListener.class.getName());
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The reported Calendar holds today's date and the current seconds and milliseconds, with
        // only the hour and minute replaced.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);

        mListener.onTimePicked(cal);
    }
    public interface TimePickedListener {
        void onTimePicked(Calendar cal);
    }
}
