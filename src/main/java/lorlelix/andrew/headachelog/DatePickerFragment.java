package lorlelix.andrew.headachelog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Shows a date picker, starting at the "date" argument if one is given and otherwise at today. The
 * host activity must implement DatePickedListener.
 */
public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {
    private DatePickedListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar cal = Calendar.getInstance();

        if (getArguments() != null) {
            // "date" is epoch milliseconds; only its day reaches the dialog.
            cal.setTimeInMillis(getArguments().getLong("date"));
        }

        return new DatePickerDialog(getActivity(), this, cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (DatePickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + DatePickedListener.class.getName());
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Only the date is replaced; the time of day keeps the current values.
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, dayOfMonth);

        mListener.onDatePicked(cal);
    }

    public interface DatePickedListener {
        void onDatePicked(Calendar cal);
    }
}
