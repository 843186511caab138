/*
 * Shows a title-less dialog of radio buttons for choosing how the records list is sorted and
 * reports the choice to the hosting activity. newInstance puts the sort code now in use into the
 * arguments, and that code decides which button starts checked. onCreateView casts the activity to
 * onSortingUpdateListener and wires the buttons; when relief tracking is on in the default
 * preferences it also shows the two relief options. A tap sends a code from 0 to 7 through
 * onUpdateSort unless it matches the current setting, then closes the dialog.
 */
package lorlelix.andrew.headachelog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Launches dialog of radio buttons giving user ways to sort records list
 */
public class SortingDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Bundle key shared by newInstance and onCreateView for the current sort code.
     */
    private static final String ARG_SORT_SETTING = "param1";
    /**
     * Set in onCreateView before any click listener is attached, so onClick always has it.
     */
    onSortingUpdateListener mCallback;
    /**
     * Current sort code; stays 0 when no argument was given, so the first button is checked then.
     */
    private int passedSortSetting;

    public SortingDialogFragment() {
        // Required empty public constructor
    }

    /**
     * For example newInstance(3) checks the fourth radio button, and a tap on that button sends
     * nothing.
     */
    public static SortingDialogFragment newInstance(int sortSetting) {
        SortingDialogFragment fragment = new SortingDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SORT_SETTING, sortSetting);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Interface to main activity
     */
    public interface onSortingUpdateListener {
        void onUpdateSort(int sortType);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here because the style must be in place before the dialog is created; theme 0 keeps
        // the default theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.records_sorting_dialog, container);

        //try to initialize touch listener interface in main activity
        try {
            // The cast throws if the activity does not implement the interface, and the catch
            // rethrows with a message naming the activity.
            mCallback = (SortingDialogFragment.onSortingUpdateListener) getActivity();

        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must "
                    + "implement onSortingUpdateListener");
        }

        // The int stored by newInstance is held boxed, so getSerializable finds it; without
        // arguments the field keeps 0.
        if (getArguments() != null && getArguments().getSerializable(ARG_SORT_SETTING) != null) {
            passedSortSetting = getArguments().getInt(ARG_SORT_SETTING, 0);
        }

        // The setting is used as a child index, so it must lie within the group's child count, and
        // that child must be a RadioButton.
        RadioGroup radioGroup = v.findViewById(R.id.radioGroup_sorting);
        ((RadioButton) radioGroup.getChildAt(passedSortSetting)).setChecked(true);

        //listeners
        v.findViewById(R.id.radioButton_date_low).setOnClickListener(this);
        v.findViewById(R.id.radioButton_date_high).setOnClickListener(this);
        v.findViewById(R.id.radioButton_severity_low).setOnClickListener(this);
        v.findViewById(R.id.radioButton_severity_high).setOnClickListener(this);
        v.findViewById(R.id.radioButton_duration_low).setOnClickListener(this);
        v.findViewById(R.id.radioButton_duration_high).setOnClickListener(this);

        //relief sorting
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(inflater.getContext());
        // Reads false when the preference was never saved, and then the relief buttons get neither
        // listeners nor VISIBLE.
        boolean trackRelief = settings.getBoolean(inflater.getContext().getString(R.string.pref_key_track_relief), false);

        if (trackRelief) {
            v.findViewById(R.id.radioButton_relief_low).setOnClickListener(this);
            v.findViewById(R.id.radioButton_relief_high).setOnClickListener(this);

            //make them visible
            v.findViewById(R.id.radioButton_relief_low).setVisibility(View.VISIBLE);
            v.findViewById(R.id.radioButton_relief_high).setVisibility(View.VISIBLE);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Dismisses after every tap, including a tap on the sort already in use, which sends nothing.
     */
    @Override
    public void onClick(View v) {
        // The button's place in the group is its sort code, so the sort in use is not re-applied.
        if (((RadioGroup) v.getParent()).indexOfChild(v) != passedSortSetting) {
            //interface returns the chosen sort setting
            switch (v.getId()) {
                // Codes pair low and high for date, severity, duration and relief in that order,
                // e.g. severity_high sends 3.
                case R.id.radioButton_date_low:
                    mCallback.onUpdateSort(0);
                    break;
                case R.id.radioButton_date_high:
                    mCallback.onUpdateSort(1);
                    break;
                case R.id.radioButton_severity_low:
                    mCallback.onUpdateSort(2);
                    break;
                case R.id.radioButton_severity_high:
                    mCallback.onUpdateSort(3);
                    break;
                case R.id.radioButton_duration_low:
                    mCallback.onUpdateSort(4);
                    break;
                case R.id.radioButton_duration_high:
                    mCallback.onUpdateSort(5);
                    break;
                case R.id.radioButton_relief_low:
                    mCallback.onUpdateSort(6);
                    break;
                case R.id.radioButton_relief_high:
                    mCallback.onUpdateSort(7);
                    break;
            }
        }

        //dismiss dialog
        dismiss();
    }
}
