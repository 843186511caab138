/*
 * Builds the screen for entering or editing one headache log: start date and time, a duration with
 * a minutes, hours or days unit, a severity and an optional relief rating picked from rows of
 * numbered colored circles, pain, location and trigger tags picked with check boxes, medication
 * tags with counts, and notes. Arguments and saved state fill fields that initializeViews turns
 * into the shown values on each start, loading an existing log through DBAdapter when a row id is
 * given. Every click goes through one onClick switch to the pickers, the tag dialogs and the
 * circle selectors, which all update shared fields such as logTime, severitySelected and the tag
 * arrays. saveLog converts these fields to stored units, inserts or updates the log, reports the
 * result and goes back. The host activity, reached through OnFragmentInteractionListener, is told
 * the start time and when a passed id or event date has been used.
 */
package lorlelix.andrew.headachelog;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

@SuppressWarnings("FieldCanBeLocal")
public class NewLogFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument keys written by newInstance and read once in onCreate.
     */
    private static final String ARG_LOG_ID = "headache_log_id";
    private static final String ARG_NEW_EVENT_MILLIS = "param2";

    private OnFragmentInteractionListener mListener;
    /**
     * -1 means a new log; MainActivity.HEADACHE_FROM_TIMER starts a log from the timer and is then
     * reset to -1; any other value above -1 is a row id to load, and saveLog then updates that row
     * instead of inserting one.
     */
    private long prev_headache_id = -1;
    /**
     * Start time taken from the arguments; initializeViews copies it into logTime once and sets it
     * back to null, so later starts don't apply it again.
     */
    private Calendar newEvent = null;

    /**
     * Color lists indexed by circle number and chosen by scaleSetting; they are recycled in
     * onDetach and obtained again in the next onCreateView.
     */
    private TypedArray severityColorArray, reliefColorArray;
    private HorizontalScrollView horSeverityView, horReliefView;
    private EditText notesEditText, editTextDuration;
    private TextView startTimeTextView, startDateTextView;

    /**
     * Check states per tag type, where index i matches row i of that type's tag cursor; null until
     * a log is loaded, state is restored or the tag dialog is first opened.
     */
    private boolean[] painTagsChecked = null, locationTagsChecked = null, triggerTagsChecked = null;
    /**
     * Indices follow the row order of the tag-type cursor. medicationTagsAmountChange is the working
     * copy edited while the amount dialog is open.
     */
    private int[] medicationTagsAmount = null, medicationTagsAmountChange;
    /**
     * Log start in epoch milliseconds; 0 means not yet set, which initializeViews uses to tell a
     * fresh start from a restored or already set one.
     */
    private long logTime = 0;
    /**
     * -1 means no severity has been chosen yet; initializeViews replaces it with the scale's
     * default before any circle is drawn as selected.
     */
    private int severitySelected = -1;
    private int reliefSelected = 0;
    private Button timePeriodButton;

    /**
     * Last clicked view, kept so addNewTag can click it again and reopen the same tag dialog with
     * the new tag listed.
     */
    private View clickedView;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Parsed from a string preference; 1 selects the five-point scale with circles 0 to 5 only, 0
     * the full 0 to 10 scale.
     */
    private int scaleSetting;

    /**
     * Bundle keys shared by onSaveInstanceState and onActivityCreated; each field must be written
     * and read under the same key.
     */
    private final static String SAVED_TAG_PAIN = "saved_tag_pain";
    private final static String SAVED_TAG_LOCATIONS = "saved_tag_locations";
    private final static String SAVED_TAG_TRIGGERS = "saved_tag_triggers";
    private final static String SAVED_TAG_MEDICATIONS = "saved_tag_medications";
    private final static String SAVED_TAG_SEVERITY = "saved_severity";
    private final static String SAVED_TAG_RELIEF = "saved_relief";
    private final static String SAVED_TAG_LOG_TIME = "saved_timestamp";
    private final static String SAVED_TAG_TIME_PERIOD = "saved_time_period";


    /**
     * Package-visible flag that saveLog and the leave warning dialog set to false right before
     * they trigger back navigation.
     */
    boolean saveWarning = true;
    /**
     * Unit of the number in the duration field; convertDurationToHours reads it to turn that
     * number into hours when saving.
     */
    private int timePeriod = Utility.PERIOD_HOURS;

    public NewLogFragment() {
    }

    /**
     * headacheId follows the same rules as prev_headache_id. newEventMillis is an event start in ms,
     * where values of 1 or less mean none.
     */
    public static NewLogFragment newInstance(long headacheId, long newEventMillis) {
        NewLogFragment fragment = new NewLogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_LOG_ID, headacheId);
        args.putLong(ARG_NEW_EVENT_MILLIS, newEventMillis);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Without arguments the screen starts as a new log at the current time.
        if (getArguments() != null) {
            // Bundle.getLong returns 0 for a missing key, and 0 is above -1, so it would be
            // handled as a row id.
            prev_headache_id = getArguments().getLong(ARG_LOG_ID);
            if (getArguments().getLong(ARG_NEW_EVENT_MILLIS) > 1) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(getArguments().getLong(ARG_NEW_EVENT_MILLIS));
                newEvent = c;
            }
        }

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        // The preference is stored as text; parseInt throws on non-numeric text, and the default
        // "0" gives the 0 to 10 scale.
        this.scaleSetting = Integer.parseInt(settings.getString(requireActivity().getString(R.string.pref_key_severity_scale), "0"));

        if (scaleSetting == 1) {
            severityColorArray = getResources().obtainTypedArray(R.array.severity_color_array_five_scale);
        } else {
            severityColorArray = getResources().obtainTypedArray(R.array.severity_color_array);
        }

        View mView = inflater.inflate(R.layout.fragment_new_log, container, false);

        // Set various on click listeners.
        mView.findViewById(R.id.editText_pain).setOnClickListener(this);
        mView.findViewById(R.id.editText_location).setOnClickListener(this);
        mView.findViewById(R.id.editText_triggers).setOnClickListener(this);
        mView.findViewById(R.id.editText_medications).setOnClickListener(this);
        mView.findViewById(R.id.textView_startDate).setOnClickListener(this);
        mView.findViewById(R.id.textView_startTime).setOnClickListener(this);
        // The same button gets the click listener and is kept for setTimePeriodButton to relabel.
        mView.findViewById(R.id.button_timePeriod).setOnClickListener(this);
        timePeriodButton = mView.findViewById(R.id.button_timePeriod);
        editTextDuration = mView.findViewById(R.id.editText_duration);

        // Severity circles (setting up circles and colors).
        initializeSeverityCircles(mView);

        // Relief circles (setting up circles and colors).
        if (scaleSetting == 1) {
            reliefColorArray = getResources().obtainTypedArray(R.array.relief_color_array_five_scale);
        } else {
            reliefColorArray = getResources().obtainTypedArray(R.array.relief_color_array);
        }

        // When relief is not tracked the row is only hidden; initializeViews still calls
        // setSelectedRelief on its circles, which is why reliefColorArray is obtained above in
        // both cases.
        boolean track_relief = settings.getBoolean(requireActivity().getString(R.string.pref_key_track_relief), false);
        horReliefView = mView.findViewById(R.id.horizontalScrollView_relief);
        if (track_relief) {
            initializeReliefCircles(mView);
        } else {
            horReliefView.setVisibility(View.GONE);
            mView.findViewById(R.id.textView_relief).setVisibility(View.GONE);
        }

        mView.findViewById(R.id.imageButton_increaseDuration).setOnClickListener(this);
        mView.findViewById(R.id.imageButton_decreaseDuration).setOnClickListener(this);

        horSeverityView = mView.findViewById(R.id.horizontalScrollView_severity);

        FloatingActionButton fab = mView.findViewById(R.id.fab_save_log);
        fab.setOnClickListener(this);

        startTimeTextView = mView.findViewById(R.id.textView_startTime);
        startDateTextView = mView.findViewById(R.id.textView_startDate);
        notesEditText = mView.findViewById(R.id.editText_notes);

        // MainActivity.showAds decides whether the ad slot is filled with an AdManager or emptied.
        if (MainActivity.showAds) showAds();
        else removeAds();
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView and before onStart, so restored values are in place when
        // initializeViews reads logTime; a nonzero restored logTime stops it from reloading the
        // stored log over the user's edits.
        if (savedInstanceState != null) {
            this.logTime = savedInstanceState.getLong(SAVED_TAG_LOG_TIME);
            this.severitySelected = savedInstanceState.getInt(SAVED_TAG_SEVERITY);
            this.reliefSelected = savedInstanceState.getInt(SAVED_TAG_RELIEF);
            this.timePeriod = savedInstanceState.getInt(SAVED_TAG_TIME_PERIOD);
            this.painTagsChecked = savedInstanceState.getBooleanArray(SAVED_TAG_PAIN);
            this.locationTagsChecked = savedInstanceState.getBooleanArray(SAVED_TAG_LOCATIONS);
            this.triggerTagsChecked = savedInstanceState.getBooleanArray(SAVED_TAG_TRIGGERS);
            this.medicationTagsAmount = savedInstanceState.getIntArray(SAVED_TAG_MEDICATIONS);
        } else {
            Utility.log("SINS", "no saved instance state");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not only the first; after the first pass logTime is nonzero, so
        // later starts only relabel the unit button and replay the circle selections.
        initializeViews();
    }

    private void initializeViews() {
        // The branches are tested in order and at most one runs: a time already set or restored,
        // then a passed event start, then a log begun from the timer, then an existing log id.
        if (logTime != 0) {
            setTimePeriodButton(timePeriod);
        } else if (newEvent != null) {
            // The event start is cleared here and in the host so it is applied only once.
            logTime = newEvent.getTimeInMillis();
            newEvent = null;
            mListener.clearPassedEventDate();
        } else if (prev_headache_id == MainActivity.HEADACHE_FROM_TIMER) {
            prev_headache_id = -1;
            final String action = "new log from timer";
            AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics, "log_management", action);
            Calendar currentTime = Calendar.getInstance();
            Calendar endTime = Calendar.getInstance();
            endTime.setTimeInMillis(SettingsHelper.getFinalHeadacheTimer(requireContext()));
            // Hours from the stored timer time to now; the difference is cast to float before the
            // divisions, so 5,400,000 ms gives 1.5 instead of a truncated 1.
            float duration_hours = (float) (currentTime.getTimeInMillis() - endTime.getTimeInMillis()) /1000/60/60;
            // The unit is picked before the number is written, since saveLog later reads the field
            // and timePeriod together.
            setDurationPeriod(duration_hours);
            editTextDuration.setText(Utility.getCleanDuration(duration_hours));
            // The stored timer value and the host's id are cleared so this timer produces a single
            // log.
            SettingsHelper.clearFinalHeadacheTimer(requireContext());
            mListener.clearHeadacheId();
        } else if (prev_headache_id > -1) {
            // The database is opened only for loading; the cursor and the database are both closed
            // before the branch ends.
            DBAdapter db = new DBAdapter(requireActivity());
            db.open();
            Cursor headacheLog = db.getHeadacheLog(prev_headache_id);
            if (headacheLog.moveToFirst()) {
                // Columns by position: 1 start time, 2 duration as text, 3 severity, 4 notes, 5
                // relief; Float.parseFloat throws if the duration text is not a number.
                this.logTime = headacheLog.getLong(1);
                float duration = Float.parseFloat(headacheLog.getString(2));
                setDurationPeriod(duration);
                editTextDuration.setText(Utility.getCleanDuration(duration));
                // Stored ratings pass through Utility.convertScaleValue with the current scale,
                // because saveLog doubles five-point ratings before storing them (3 is stored as
                // 6).
                this.severitySelected = Utility.convertScaleValue(headacheLog.getInt(3), scaleSetting);
                this.reliefSelected = Utility.convertScaleValue(headacheLog.getInt(5), scaleSetting);
                notesEditText.setText(headacheLog.getString(4));
                // Populate pain, location, trigger and medications values.
                initializeBooleanTagArrays(TagHelper.KEY_PAIN, prev_headache_id, db);
                initializeBooleanTagArrays(TagHelper.KEY_LOCATION, prev_headache_id, db);
                initializeBooleanTagArrays(TagHelper.KEY_TRIGGER, prev_headache_id, db);
                // Medication keeps amounts instead of flags, so it has its own loader; a type with
                // no rows for this log leaves its array as it was.
                initializeAmountTagArrays(TagHelper.KEY_MEDICATION, prev_headache_id, db);
            }
            headacheLog.close();
            db.close();
            // Tells the host the id has been used; prev_headache_id itself is kept so saveLog
            // updates this row.
            mListener.clearHeadacheId();
        }

        // Default rating is 5 on the 0 to 10 scale and 3 on the five-point scale.
        if (this.severitySelected == -1) {
            this.severitySelected = (scaleSetting == 1) ? 3 : 5;
        }

        // Set time and date.
        Calendar c_time = Calendar.getInstance();
        // A zero logTime means a new log starting now; otherwise the calendar is moved to the
        // stored time before the host shows it.
        if (logTime == 0) {
            logTime = c_time.getTimeInMillis();
        } else {
            c_time.setTimeInMillis(logTime);
        }
        mListener.setTimeAndDate(c_time);

        // Animate default severity selection.
        int severity = severitySelected;
        // setSelectedSeverity redraws only when the value changes, so the field is first moved one
        // step to a neighbor: 5 becomes 4 and 0 becomes 1, then selecting 5 deselects 4 and
        // animates 5 as chosen.
        severitySelected = (severity == 0) ? severitySelected+1 : severitySelected-1;
        setSelectedSeverity(severity);

        // Animate default relief selection.
        int relief = reliefSelected;
        // Same neighbor step for relief; the default 0 is first moved to 1.
        reliefSelected = (relief == 0) ? reliefSelected+1 : reliefSelected-1;
        setSelectedRelief(relief);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes only while attached; null tag arrays are saved as null and come back as null in
        // onActivityCreated.
        if (isAdded()) {
            outState.putLong(SAVED_TAG_LOG_TIME, logTime);
            outState.putInt(SAVED_TAG_SEVERITY, severitySelected);
            outState.putInt(SAVED_TAG_RELIEF, reliefSelected);
            outState.putInt(SAVED_TAG_TIME_PERIOD, timePeriod);
            outState.putBooleanArray(SAVED_TAG_PAIN, painTagsChecked);
            outState.putBooleanArray(SAVED_TAG_LOCATIONS, locationTagsChecked);
            outState.putBooleanArray(SAVED_TAG_TRIGGERS , triggerTagsChecked);
            outState.putIntArray(SAVED_TAG_MEDICATIONS, medicationTagsAmount);
        }

    }

    /**
     * Takes a duration in hours, lets Utility.getDisplayTimePeriod pick the unit for it and
     * relabels the button to match.
     */
    private void setDurationPeriod(float duration) {
        timePeriod = Utility.getDisplayTimePeriod(duration);
        setTimePeriodButton(timePeriod);
    }

    private void setTimePeriodButton(int value) {
        // Sets the button label and the duration hint for the unit; any other value leaves both
        // unchanged.
        switch(value) {
            case Utility.PERIOD_MINUTES: timePeriodButton.setText(getResources().getString(R.string.minutes));
                    editTextDuration.setHint(getResources().getString(R.string.minutes_brackets));
                    break;
            case Utility.PERIOD_HOURS: timePeriodButton.setText(getResources().getString(R.string.hours));
                    editTextDuration.setHint(getResources().getString(R.string.hours_brackets));
                    break;
            case Utility.PERIOD_DAYS: timePeriodButton.setText(getResources().getString(R.string.days_capitalized));
                    editTextDuration.setHint(getResources().getString(R.string.days_brackets));
                    break;
            default:
        }
    }

    /**
     * Builds medication amounts for one log: slot i holds the amount logged for the tag in row i
     * of the tag type cursor, or 0 when that tag was not logged.
     */
    @SuppressWarnings("SameParameterValue")
    private void initializeAmountTagArrays(int typeKey, long headacheId, DBAdapter db) {
        // Get data.
        Cursor tagLogData = db.getTagInfo(TagHelper.getTagLogTableName(typeKey), headacheId);
        // The tag type rows fix the order that every tag array index follows; column 0 is the tag
        // id.
        Cursor tags = db.getTagTypes(TagHelper.getTagLabelTableName(typeKey));

        // With no logged rows for this log nothing changes, so a null or restored array stays as
        // it is.
        if (tagLogData.getCount() > 0) {
            // Create an array to hold amount values for tag items.
            int[] tagAmount = new int[tags.getCount()];
            // Stored in the field before filling, because updateTagSelection reads each displayed
            // count from medicationTagsAmount; both names refer to one array.
            this.medicationTagsAmount = tagAmount;

            // Set the amount for each item that is associated with this log.
            int i = 0;
            while(tags.moveToNext()) {
                // Scans every log row for each tag type, matching log column 2 against the tag id
                // and copying column 3 as the amount; 5 types and 3 log rows make 15 comparisons.
                while(tagLogData.moveToNext()) {
                    if (tags.getInt(0) == tagLogData.getInt(2)) {
                        tagAmount[i] = tagLogData.getInt(3);
                    }
                }
                // Rewinds to before the first row so the inner scan restarts for the next tag
                // type; without it only the first type would find matches.
                tagLogData.moveToPosition(-1);
                i++;
            }
            updateTagSelection(typeKey, tagAmount, null);
        }
        tagLogData.close();
        tags.close();
    }
    /**
     * Same matching as initializeAmountTagArrays, but a match sets true instead of copying an
     * amount, and updateTagSelection stores the array in the field for typeKey.
     */
    @SuppressWarnings("SameParameterValue")
    private void initializeBooleanTagArrays(int typeKey, long headacheId, DBAdapter db) {
        // Get data.
        Cursor tagLogData = db.getTagInfo(TagHelper.getTagLogTableName(typeKey), headacheId);
        Cursor tags = db.getTagTypes(TagHelper.getTagLabelTableName(typeKey));

        if (tagLogData.getCount() > 0) {
            // Create an array to hold boolean values for tag items.
            boolean[] tagBool = new boolean[tags.getCount()];

            // Set true for each item that is associated with this log.
            int i = 0;
            while(tags.moveToNext()) {
                while(tagLogData.moveToNext()) {
                    if (tags.getInt(0) == tagLogData.getInt(2)) {
                        tagBool[i] = true;
                    }
                }
                tagLogData.moveToPosition(-1);
                i++;
            }
            updateTagSelection(typeKey, null, tagBool);
        }
        tagLogData.close();
        tags.close();
    }
    /**
     * Circles 0 to 5 always get colors and click handling; 6 to 10 do only when scaleSetting is 0
     * and are hidden otherwise.
     */
    private void initializeSeverityCircles(View mView) {
        setupSeverityCircle(mView.findViewById(R.id.button_severity_circle0), 0);
        setupSeverityCircle(mView.findViewById(R.id.button_severity_circle1), 1);
        setupSeverityCircle(mView.findViewById(R.id.button_severity_circle2), 2);
        setupSeverityCircle(mView.findViewById(R.id.button_severity_circle3), 3);
        setupSeverityCircle(mView.findViewById(R.id.button_severity_circle4), 4);
        setupSeverityCircle(mView.findViewById(R.id.button_severity_circle5), 5);
        if (this.scaleSetting == 0) {
            setupSeverityCircle(mView.findViewById(R.id.button_severity_circle6), 6);
            setupSeverityCircle(mView.findViewById(R.id.button_severity_circle7), 7);
            setupSeverityCircle(mView.findViewById(R.id.button_severity_circle8), 8);
            setupSeverityCircle(mView.findViewById(R.id.button_severity_circle9), 9);
            setupSeverityCircle(mView.findViewById(R.id.button_severity_circle10), 10);
        } else {
            mView.findViewById(R.id.button_severity_circle6).setVisibility(View.GONE);
            mView.findViewById(R.id.button_severity_circle7).setVisibility(View.GONE);
            mView.findViewById(R.id.button_severity_circle8).setVisibility(View.GONE);
            mView.findViewById(R.id.button_severity_circle9).setVisibility(View.GONE);
            mView.findViewById(R.id.button_severity_circle10).setVisibility(View.GONE);
        }
    }
    /**
     * Mirrors initializeSeverityCircles, but hides circles 6 to 10 only when scaleSetting is 1.
     */
    @SuppressWarnings("deprecation")
    private void initializeReliefCircles(View mView) {
        setupReliefCircle(mView.findViewById(R.id.button_relief_circle0), 0);
        setupReliefCircle(mView.findViewById(R.id.button_relief_circle1), 1);
        setupReliefCircle(mView.findViewById(R.id.button_relief_circle2), 2);
        setupReliefCircle(mView.findViewById(R.id.button_relief_circle3), 3);
        setupReliefCircle(mView.findViewById(R.id.button_relief_circle4), 4);
        setupReliefCircle(mView.findViewById(R.id.button_relief_circle5), 5);
        if (this.scaleSetting == 1) {
            mView.findViewById(R.id.button_relief_circle6).setVisibility(View.GONE);
            mView.findViewById(R.id.button_relief_circle7).setVisibility(View.GONE);
            mView.findViewById(R.id.button_relief_circle8).setVisibility(View.GONE);
            mView.findViewById(R.id.button_relief_circle9).setVisibility(View.GONE);
            mView.findViewById(R.id.button_relief_circle10).setVisibility(View.GONE);
        } else {
            setupReliefCircle(mView.findViewById(R.id.button_relief_circle6), 6);
            setupReliefCircle(mView.findViewById(R.id.button_relief_circle7), 7);
            setupReliefCircle(mView.findViewById(R.id.button_relief_circle8), 8);
            setupReliefCircle(mView.findViewById(R.id.button_relief_circle9), 9);
            setupReliefCircle(mView.findViewById(R.id.button_relief_circle10), 10);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context without the listener fails with a ClassCastException that names
        // the context.
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Recycled here and obtained again in the next onCreateView; they must not be read in
        // between.
        if (severityColorArray != null) {
            severityColorArray.recycle();
        }
        if (reliefColorArray != null) {
            reliefColorArray.recycle();
        }
        super.onDetach();
        // Cleared after detaching, so the listener calls in initializeViews and saveLog need the
        // fragment attached.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Stored before the switch so addNewTag can reopen whichever tag dialog was open.
        clickedView = v;
        switch(v.getId()) {
            case R.id.editText_pain: showTagSelectionDialog(TagHelper.KEY_PAIN, painTagsChecked); break;
            case R.id.editText_location: showTagSelectionDialog(TagHelper.KEY_LOCATION, locationTagsChecked); break;
            case R.id.editText_triggers: showTagSelectionDialog(TagHelper.KEY_TRIGGER, triggerTagsChecked); break;
            // Medication goes to the int[] overload with amounts, the other three tag types to the
            // boolean[] overload.
            case R.id.editText_medications: showTagSelectionDialog(TagHelper.KEY_MEDICATION, medicationTagsAmount); break;
            case R.id.textView_startDate:
                DatePickerFragment dialogFragment = new DatePickerFragment();

                Bundle bundle = new Bundle();
                // The picker receives logTime under the key "date"; the time picker below gets it
                // under "time".
                bundle.putLong("date", logTime);
                dialogFragment.setArguments(bundle);

                dialogFragment.show(requireFragmentManager(), "datePicker"); break;
            case R.id.textView_startTime:
                DialogFragment timePickerFragment = new TimePickerFragment();

                Bundle bundleTime = new Bundle();
                bundleTime.putLong("time", logTime);
                timePickerFragment.setArguments(bundleTime);

                timePickerFragment.show(requireFragmentManager(), "timePicker"); break;
            case R.id.button_timePeriod: timePeriodChange(); break;
            case R.id.button_severity_circle0: setSelectedSeverity(0); break;
            case R.id.button_severity_circle1: setSelectedSeverity(1); break;
            case R.id.button_severity_circle2: setSelectedSeverity(2); break;
            case R.id.button_severity_circle3: setSelectedSeverity(3); break;
            case R.id.button_severity_circle4: setSelectedSeverity(4); break;
            case R.id.button_severity_circle5: setSelectedSeverity(5); break;
            case R.id.button_severity_circle6: setSelectedSeverity(6); break;
            case R.id.button_severity_circle7: setSelectedSeverity(7); break;
            case R.id.button_severity_circle8: setSelectedSeverity(8); break;
            case R.id.button_severity_circle9: setSelectedSeverity(9); break;
            case R.id.button_severity_circle10: setSelectedSeverity(10); break;
            case R.id.button_relief_circle0: setSelectedRelief(0); break;
            case R.id.button_relief_circle1: setSelectedRelief(1); break;
            case R.id.button_relief_circle2: setSelectedRelief(2); break;
            case R.id.button_relief_circle3: setSelectedRelief(3); break;
            case R.id.button_relief_circle4: setSelectedRelief(4); break;
            case R.id.button_relief_circle5: setSelectedRelief(5); break;
            case R.id.button_relief_circle6: setSelectedRelief(6); break;
            case R.id.button_relief_circle7: setSelectedRelief(7); break;
            case R.id.button_relief_circle8: setSelectedRelief(8); break;
            case R.id.button_relief_circle9: setSelectedRelief(9); break;
            case R.id.button_relief_circle10: setSelectedRelief(10); break;
            case R.id.imageButton_increaseDuration: {
                // Adds one in the current unit; text that does not parse counts as 0, so an empty
                // field becomes 1.
                float increase = getCurrentDuration() + 1;
                String newDurationString = removeDecimalZero(increase);
                editTextDuration.setText(newDurationString);
                break;
            }
            case R.id.imageButton_decreaseDuration:
                // Values below 1 become 0 instead of going negative: 0.5 becomes 0, 3 becomes 2.
                if (getCurrentDuration() >= 1) {
                    float decrease = getCurrentDuration() - 1;
                    String newDurationString = removeDecimalZero(decrease);
                    editTextDuration.setText(newDurationString);
                } else {
                    editTextDuration.setText("0");
                }
                break;
            case R.id.fab_save_log: saveLog(); break;
        }
    }

    /**
     * Cycles the unit minutes, hours, days, minutes; the number in the field stays, so 90 read as
     * minutes becomes 90 hours after one press.
     */
    private void timePeriodChange() {
        switch(timePeriod) {
            case Utility.PERIOD_MINUTES: timePeriod = Utility.PERIOD_HOURS; break;
            case Utility.PERIOD_HOURS: timePeriod = Utility.PERIOD_DAYS; break;
            case Utility.PERIOD_DAYS: timePeriod = Utility.PERIOD_MINUTES; break;
        }
        setTimePeriodButton(timePeriod);
    }

    /**
     * Colors one circle from index i of the TypedArray, labels it with i and sends its clicks to
     * onClick; its background must be a GradientDrawable or the cast fails.
     */
    private void setupSeverityCircle(View circle, int i) {
        // Get color int for passed value.
        int mColorInt = severityColorArray.getColor(i, 0);

        // Get drawable for button and set circle color.
        TextView b = (TextView) circle;
        GradientDrawable mDrawable = (GradientDrawable) b.getBackground();
        mDrawable.setColor(mColorInt);

        // Set drawable.
        setBackground(b, mDrawable, mColorInt);

        // Set text to number and set text color.
        b.setText(String.valueOf(i));
        b.setTextColor(getResources().getColor(R.color.primary_text));

        // Set on click listener.
        b.setOnClickListener(this);
    }

    private void setupReliefCircle(View circle, int i) {
        // Get color int for passed value.
        int mColorInt = reliefColorArray.getColor(i, 0);

        // Get drawable for button and set circle color.
        TextView b = (TextView) circle;
        GradientDrawable mDrawable = (GradientDrawable) b.getBackground();
        mDrawable.setColor(mColorInt);

        // Set drawable.
        setBackground(b, mDrawable, mColorInt);

        // Set text to number and set text color.
        b.setText(String.valueOf(i));
        b.setTextColor(getResources().getColor(R.color.primary_text));

        // Set on click listener.
        b.setOnClickListener(this);
    }

    /**
     * Redraws only when the value changes: the old circle gets the plain drawable and a shrink
     * animation, the new one the selected drawable, and the neighbors of both are animated too;
     * the scroll is queued in every case.
     */
    private void setSelectedSeverity(int severity) {
        if (severitySelected != severity) {
            // Get color int for old selection.
            int mColorInt = severityColorArray.getColor(severitySelected, 0);

            // Set old selection circle (and neighboring circles) to non-selective state.
            TextView b = (TextView) getCircleViewByNumber(severitySelected);
            GradientDrawable mDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.selection_circle);
            mDrawable.setColor(mColorInt);
            Animation anim = AnimationUtils.loadAnimation(requireActivity(), R.anim.circle_deselected);
            b.startAnimation(anim);
            setBackground(b, mDrawable, mColorInt);

            // The bounds checks keep neighbor indices within 0 to 10; on the five-point scale the
            // hidden circle 6 is still found and animated.
            if (severitySelected > 0) {
                b = (TextView) getCircleViewByNumber(severitySelected-1);
                b.startAnimation(anim);
            }
            if (severitySelected < 10) {
                b = (TextView) getCircleViewByNumber(severitySelected+1);
                b.startAnimation(anim);
            }

            // Set the new selection.
            severitySelected = severity;

            // Get color int for new selection.
            mColorInt = severityColorArray.getColor(severity, 0);

            // Set new selection circle (and neighboring circles) to slightly larger selected state.
            b = (TextView) getCircleViewByNumber(severity);
            mDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.selection_circle_selected);
            mDrawable.setColor(mColorInt);
            anim = AnimationUtils.loadAnimation(requireActivity(), R.anim.circle_selected);
            b.startAnimation(anim);
            // On old platforms the selected circle falls back to the primary theme color instead
            // of its own color.
            setBackground(b, mDrawable, requireActivity().getResources().getColor(R.color.primary));

            anim = AnimationUtils.loadAnimation(requireActivity(), R.anim.circle_side_selection);
            if (severity > 0) {
                b = (TextView) getCircleViewByNumber(severity - 1);
                b.startAnimation(anim);
            }
            if (severity < 10) {
                b = (TextView) getCircleViewByNumber(severity + 1);
                b.startAnimation(anim);
            }
        }
        // Posted so it runs after layout, when getWidth returns the real width.
        horSeverityView.post(new Runnable() {
            @Override
            public void run() {
                // Scroll so that the selected circle is centered.
                int center = horSeverityView.getWidth() / 2;
                // Positions the row in fifths of its width around circle 5: width 1000 gives
                // center 500 and step 200, so selection 7 scrolls to 500 + 200 × 2 = 900 and
                // selection 5 to 500.
                int step = horSeverityView.getWidth() / 5;
                int offset = severitySelected - 5;
                int scrollX = center + (step * offset);
                horSeverityView.smoothScrollTo(scrollX, 0);
            }
        });
    }

    /**
     * Same steps as setSelectedSeverity for the relief row, using the relief drawable and the
     * accent color as fallback.
     */
    private void setSelectedRelief(int relief) {
        if (reliefSelected != relief) {
            // Get color int for old selection.
            int mColorInt = reliefColorArray.getColor(reliefSelected, 0);

            // Set old selection circle (and neighboring circles) to non-selective state.
            TextView b = (TextView) getReliefCircleViewByNumber(reliefSelected);
            GradientDrawable mDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.selection_circle);
            mDrawable.setColor(mColorInt);
            Animation anim = AnimationUtils.loadAnimation(requireActivity(), R.anim.circle_deselected);
            b.startAnimation(anim);
            setBackground(b, mDrawable, mColorInt);

            if (reliefSelected > 0) {
                b = (TextView) getReliefCircleViewByNumber(reliefSelected - 1);
                b.startAnimation(anim);
            }
            if (reliefSelected < 10) {
                b = (TextView) getReliefCircleViewByNumber(reliefSelected + 1);
                b.startAnimation(anim);
            }

            // Set the new selection.
            reliefSelected = relief;

            // Get color int for new selection.
            mColorInt = reliefColorArray.getColor(relief, 0);

            // Set new selection circle (and neighboring circles) to slightly larger selected state.
            b = (TextView) getReliefCircleViewByNumber(relief);
            mDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.selection_circle_selected_relief);
            mDrawable.setColor(mColorInt);
            anim = AnimationUtils.loadAnimation(requireActivity(), R.anim.circle_selected);
            b.startAnimation(anim);
            setBackground(b, mDrawable, requireActivity().getResources().getColor(R.color.accent));

            if (relief > 0) {
                b = (TextView) getReliefCircleViewByNumber(relief - 1);
                b.startAnimation(anim);
            }
            if (relief < 10) {
                b = (TextView) getReliefCircleViewByNumber(relief + 1);
                b.startAnimation(anim);
            }
        }
        horReliefView.post(new Runnable() {
            @Override
            public void run() {
                // Scroll so that the selected circle is centered.
                int center = horReliefView.getWidth() / 2;
                int step = horReliefView.getWidth() / 5;
                int offset = reliefSelected - 5;
                int scrollX = center + (step * offset);
                horReliefView.smoothScrollTo(scrollX, 0);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void setBackground(View b, GradientDrawable mDrawable, int mColorInt) {
        // API 16 and later take the drawable; older versions get a flat background color.
        if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            b.setBackground(mDrawable);
        } else {
            b.setBackgroundColor(mColorInt);
        }
    }

    /**
     * Searches the activity's view tree, so the fragment's view must be attached; numbers outside
     * 0 to 10 return null.
     */
    private View getCircleViewByNumber(int severity) {
        View v = null;
        switch (severity) {
            case 0: v = requireActivity().findViewById(R.id.button_severity_circle0); break;
            case 1: v = requireActivity().findViewById(R.id.button_severity_circle1); break;
            case 2: v = requireActivity().findViewById(R.id.button_severity_circle2); break;
            case 3: v = requireActivity().findViewById(R.id.button_severity_circle3); break;
            case 4: v = requireActivity().findViewById(R.id.button_severity_circle4); break;
            case 5: v = requireActivity().findViewById(R.id.button_severity_circle5); break;
            case 6: v = requireActivity().findViewById(R.id.button_severity_circle6); break;
            case 7: v = requireActivity().findViewById(R.id.button_severity_circle7); break;
            case 8: v = requireActivity().findViewById(R.id.button_severity_circle8); break;
            case 9: v = requireActivity().findViewById(R.id.button_severity_circle9); break;
            case 10: v = requireActivity().findViewById(R.id.button_severity_circle10); break;
        }
        return v;
    }

    /**
     * Relief counterpart of getCircleViewByNumber, with the same 0 to 10 range and null result.
     */
    private View getReliefCircleViewByNumber(int relief) {
        View v = null;
        switch (relief) {
            case 0: v = requireActivity().findViewById(R.id.button_relief_circle0); break;
            case 1: v = requireActivity().findViewById(R.id.button_relief_circle1); break;
            case 2: v = requireActivity().findViewById(R.id.button_relief_circle2); break;
            case 3: v = requireActivity().findViewById(R.id.button_relief_circle3); break;
            case 4: v = requireActivity().findViewById(R.id.button_relief_circle4); break;
            case 5: v = requireActivity().findViewById(R.id.button_relief_circle5); break;
            case 6: v = requireActivity().findViewById(R.id.button_relief_circle6); break;
            case 7: v = requireActivity().findViewById(R.id.button_relief_circle7); break;
            case 8: v = requireActivity().findViewById(R.id.button_relief_circle8); break;
            case 9: v = requireActivity().findViewById(R.id.button_relief_circle9); break;
            case 10: v = requireActivity().findViewById(R.id.button_relief_circle10); break;
        }
        return v;
    }

    /**
     * Whole values print without a decimal part: 3.0f gives "3", while 2.5f gives "2.5" through
     * Float.toString.
     */
    private static String removeDecimalZero(float f) {
        long l = (long) f;
        if (f == l) {
            return String.format(Locale.getDefault(),"%d", l);
        }
        else {
            return String.format("%s", f);
        }
    }
    /**
     * Any text Float.parseFloat rejects, an empty field included, counts as 0.
     */
    private Float getCurrentDuration() {
        float f;
        try {
            f = Float.parseFloat(editTextDuration.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            f = 0;
        }
        return f;
    }

    private void saveLog() {
        // Open the database.
        DBAdapter db = new DBAdapter(requireActivity());
        db.open();
        boolean successfulUpdate;

        float duration = getCurrentDuration();
        // This exact duration toggles the rounding preference; saving then goes on with the same
        // number as an ordinary duration.
        if (duration == 1.111111E06F) {
            specialSave();
        }
        // Convert the duration to hours.
        duration = convertDurationToHours(duration);

        String notes;
        try {
            notes = notesEditText.getText().toString();
        } catch (NumberFormatException e) {
            notes = null;
            e.printStackTrace();
        }

        // Five-point ratings are doubled onto the 0 to 10 range before storing, so severity 3 is
        // saved as 6.
        if (scaleSetting == 1) {
            severitySelected = severitySelected * 2;
            reliefSelected = reliefSelected * 2;
        }

        String type = "save log";
        // An id above -1 kept by initializeViews updates that row; -1 inserts a new log.
        if (prev_headache_id > -1) {
            type = "update log";
            // Each tag array becomes a list of tag ids, with amounts for medication, by walking
            // the named table's rows in order; a null array is passed on as null.
            successfulUpdate = db.updateMainLog(prev_headache_id, logTime, duration, (severitySelected), convertTagSelectionToArrayList(db, "painTypes", painTagsChecked), convertTagSelectionToArrayList(db, "locationTypes", locationTagsChecked), convertTagSelectionToArrayList(db, "triggerTypes", triggerTagsChecked), convertTagSelectionToArrayList(db, "medicationTypes", medicationTagsAmount), notes, (reliefSelected));
        } else {
            successfulUpdate = db.newLog(logTime, duration, (severitySelected), convertTagSelectionToArrayList(db, "painTypes", painTagsChecked), convertTagSelectionToArrayList(db, "locationTypes", locationTagsChecked), convertTagSelectionToArrayList(db, "triggerTypes", triggerTagsChecked), convertTagSelectionToArrayList(db, "medicationTypes", medicationTagsAmount), notes, (reliefSelected));
        }
        db.close();

        // A Dropbox upload is requested only for premium users who have the sync preference on.
        if (successfulUpdate) {
            Toast.makeText(requireActivity(), requireActivity().getResources().getString(R.string.headache_saved), Toast.LENGTH_SHORT).show();
            // Do the dropbox sync (if enabled).
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
            if (MainActivity.mIsPremium && sharedPrefs.getBoolean(requireActivity().getResources().getString(R.string.pref_key_dropbox_sync), false)) {
                mListener.onDropboxInterface("new log", MainActivity.KEY_DROPBOX_UPLOAD);
            }
        }
        else {
            Toast.makeText(requireActivity(), requireActivity().getResources().getString(R.string.error_saving), Toast.LENGTH_LONG).show();
            type = "error saving log";
        }

        // The logged action is "save log", "update log" or "error saving log".
        AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics, "log_management", type);

        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus can return null, making getWindowToken throw; the catch leaves iBinder
        // null and the keyboard as it is.
        IBinder iBinder = null;
        try {
            iBinder = requireActivity().getCurrentFocus().getWindowToken();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (iBinder != null) {
            imm.hideSoftInputFromWindow(iBinder, InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Navigate back.
        saveWarning = false;
        // Back navigation closes the screen once saveWarning has been set to false on the line
        // above.
        requireActivity().onBackPressed();
    }

    /**
     * Turns the field into hours: 90 minutes become 1.5 and 2 days become 48; hours, and any other
     * unit, pass through unchanged.
     */
    private float convertDurationToHours(float duration) {
        switch (timePeriod) {
            case Utility.PERIOD_MINUTES: duration /= 60f; break;
            case Utility.PERIOD_DAYS: duration *= 24f; break;
        }
        return duration;
    }

    /**
     * Flips the stored boolean, logs the old value to analytics and shows the new value in a
     * toast; apply writes the preference in the background.
     */
    private void specialSave() {
        // Toggle the rounding setting.
        SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        boolean bl = pf.getBoolean(requireActivity().getString(R.string.prefs_key_rounding), false);
        SharedPreferences.Editor e = pf.edit();
        e.putBoolean(requireActivity().getString(R.string.prefs_key_rounding), !bl).apply();

        final String action = "override " + bl;
        AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics, "settings", action);
        Toast.makeText(requireActivity(), ("" + !bl), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns {tag id, amount} pairs for rows whose amount is above 0; index i must match row i of
     * the table, so the array needs at least as many slots as rows. Amounts {0, 2, 1} over ids 4,
     * 7, 9 give [{7, 2}, {9, 1}].
     */
    private ArrayList<Integer[]> convertTagSelectionToArrayList(DBAdapter db, String table, int[] tagAmount) {
        if (tagAmount == null) return null;
        ArrayList<Integer[]> al = new ArrayList<>();
        Cursor c = db.getTagTypes(table);
        int i = 0;
        while (c.moveToNext()) {
            if (tagAmount[i] > 0) {
                al.add(new Integer[]{c.getInt(0), tagAmount[i]});
            }
            i++;
        }
        c.close();
        return al;
    }
    /**
     * Returns the ids of checked rows in cursor order; {true, false, true} over ids 4, 7, 9 gives
     * [4, 9].
     */
    private ArrayList<Integer> convertTagSelectionToArrayList(DBAdapter db, String table, boolean[] tagBoolean) {
        if (tagBoolean == null) return null;
        ArrayList<Integer> al = new ArrayList<>();
        Cursor c = db.getTagTypes(table);
        int i = 0;
        while (c.moveToNext()) {
            if (tagBoolean[i]) {
                al.add(c.getInt(0));
            }
            i++;
        }
        c.close();
        return al;
    }

    /**
     * Host callbacks: the start time to show, notices that the passed id and event date have been
     * used, and a Dropbox request with an origin label and action code.
     */
    public interface OnFragmentInteractionListener {
        void setTimeAndDate(Calendar cal);
        void clearHeadacheId();
        void clearPassedEventDate();
        void onDropboxInterface(String origin, int action);
    }

    /**
     * Keeps the time of day from logTime, or from now when it is unset, takes year, month and day
     * from the picked date and refreshes the date label.
     */
    void onDatePicked(Calendar cal) {
        Calendar c_time = Calendar.getInstance();
        if (logTime != 0) c_time.setTimeInMillis(logTime);

        // Set the date.
        c_time.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        c_time.set(Calendar.MONTH, cal.get(Calendar.MONTH));
        c_time.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR));
        logTime = c_time.getTimeInMillis();
        // Formatting errors are caught, so the new logTime is kept even when the label cannot be
        // updated.
        try {
            startDateTextView.setText(Utility.getDateFormat(requireActivity()).format(c_time.getTime()));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the date and the seconds from logTime, takes hour and minute from the pick and
     * refreshes the time label.
     */
    void onTimePicked(Calendar cal) {
        Calendar c_time = Calendar.getInstance();
        if (logTime != 0) c_time.setTimeInMillis(logTime);

        // Set the time.
        c_time.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
        c_time.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
        logTime = c_time.getTimeInMillis();
        try {
            startTimeTextView.setText(Utility.getTimeFormat(requireActivity()).format(c_time.getTime()));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * commitAllowingStateLoss lets the replace run even after state has been saved, at the cost of
     * that change not being kept in the saved state.
     */
    void showAds() {
        FragmentManager fragmentManager = requireFragmentManager();
        fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .replace(R.id.ad_container, new AdManager())
                .commitAllowingStateLoss();
    }

    /**
     * Edits medication amounts in a dialog of number rows; changes go to the working copy
     * medicationTagsAmountChange and reach medicationTagsAmount only on OK.
     */
    @SuppressWarnings("SameParameterValue")
    private void showTagSelectionDialog (final int typeKey, final int[] medicationTagsAmount) {
        DBAdapter db = new DBAdapter(requireActivity());
        db.open();
        Cursor c = db.getTagTypes(TagHelper.getTagLabelTableName(typeKey));

        String[] dialogItems = new String[c.getCount()];
        int[] mtagAmount = medicationTagsAmount;

        // A missing or shorter array is replaced by zeros sized to the current tag count and
        // stored in the field.
        if (mtagAmount == null || mtagAmount.length < c.getCount()) {
            mtagAmount = new int[c.getCount()];
            this.medicationTagsAmount = mtagAmount;
        }
        // The working copy starts equal to the field, so Cancel leaves the stored amounts
        // untouched.
        medicationTagsAmountChange = new int[this.medicationTagsAmount.length];
        System.arraycopy(this.medicationTagsAmount, 0, medicationTagsAmountChange, 0, this.medicationTagsAmount.length);

        int i = 0;
        while (c.moveToNext()) {
            dialogItems[i] = c.getString(1);
            if (mtagAmount == null) {
                mtagAmount[i] = 0;
            }
            i++;
        }

        db.close();
        c.close();

        // Inflate layout.
        LayoutInflater inflator = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout dialogLayout = (LinearLayout) inflator.inflate(R.layout.dialog_layout, null);
        final LinearLayout parent = dialogLayout.findViewById(R.id.numberDialogLayout);

        for (i=0; i<dialogItems.length; i++) {
            final View r = inflator.inflate(R.layout.dialog_number_row, null);
            ((TextView) r.findViewById(R.id.textView_rowLabel)).setText(dialogItems[i]);
            // Row parts get ids at fixed offsets from the row index (777 row, 888 field, 999 plus,
            // 6666 minus) so listeners and the watcher recover the index by subtraction: the
            // second row's field is 889.
            r.setId(i + 777);

            final EditText e = r.findViewById(R.id.editText_rowNumber);

            ImageButton increase = r.findViewById(R.id.imageButton_increaseTag);
            ImageButton decrease = r.findViewById(R.id.imageButton_decreaseTag);

            increase.setId(i+999);
            decrease.setId(i+6666);
            e.setId(i+888);

            // The watcher is added before setText, so the starting amount also passes through it
            // into the working copy.
            e.addTextChangedListener(new GenericTextWatcher(e));
            e.setText("" + mtagAmount[i]);

            parent.addView(r);
        }

        // Create dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        builder.setTitle(TagHelper.getTagLabel(typeKey, requireActivity()));
        builder.setView(dialogLayout);

            // Plus and minus change the working copy and rewrite the matching field; minus does
            // nothing once the amount is 0.
            for (i = 0; i< medicationTagsAmountChange.length; i++) {
                ImageButton increase = parent.findViewById(i+999);
                ImageButton decrease = parent.findViewById(i+6666);

                final int finalI = i;

                increase.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        medicationTagsAmountChange[v.getId()-999] = medicationTagsAmountChange[v.getId()-999] + 1;
                        EditText e = parent.findViewById(finalI +888);
                        e.setText("" + medicationTagsAmountChange[v.getId()-999]);
                    }
                });
                decrease.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (medicationTagsAmountChange[v.getId()-6666] > 0) {
                            medicationTagsAmountChange[v.getId() - 6666] = medicationTagsAmountChange[v.getId()-6666] - 1;
                            EditText e = parent.findViewById(finalI +888);
                            e.setText("" + medicationTagsAmountChange[v.getId()-6666]);
                        }
                    }
                });
            }

        final int[] tagAmount = mtagAmount;
        builder.setPositiveButton(requireActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // OK copies the working copy into medicationTagsAmount; tagAmount is the array the
                // field referred to when the dialog opened, which for calls from onClick is that
                // same array.
                System.arraycopy(medicationTagsAmountChange, 0, NewLogFragment.this.medicationTagsAmount, 0, medicationTagsAmountChange.length);
                updateTagSelection(typeKey, tagAmount, null);
            }
        });
        builder.setNegativeButton(requireActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        // The neutral button opens addNewTag, which reopens this dialog through clickedView after
        // inserting.
        builder.setNeutralButton(requireActivity().getString(R.string.new_capitalized) + " " + TagHelper.getTagLabel(typeKey, requireActivity()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addNewTag(typeKey);
            }
        });

        // Create and show dialog.
        builder.show();
    }
    /**
     * Removes any fragment in the ad slot; errors, a null fragment manager included, are caught
     * and printed.
     */
    void removeAds() {
        try {
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.ad_container);
            if (fragment != null) {
                fragmentManager.beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .remove(fragment)
                        .commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the labels of typeKey as a check list whose starting state comes from tagBool; OK
     * stores the edited array through updateTagSelection.
     */
    @SuppressWarnings("SameParameterValue")
    private void showTagSelectionDialog (final int typeKey, final boolean[] tagBool) {
        // Get data.
        DBAdapter db = new DBAdapter(requireActivity());
        db.open();
        Cursor c = db.getTagTypes(TagHelper.getTagLabelTableName(typeKey));

        // Put data in display arrays.
        String[] dialogItems = new String[c.getCount()];
        // A copy, so that check marks changed before Cancel leave the stored selection as it was.
        boolean[] mBool = tagBool == null ? null : tagBool.clone();

        // A missing or shorter array is replaced by a fresh all-false one sized to the current tag
        // count, and kept for its type, so a cancelled dialog leaves no shorter array to save.
        if (mBool == null || mBool.length < c.getCount()) {
            mBool = new boolean[c.getCount()];
            switch (typeKey) {
                case TagHelper.KEY_PAIN: painTagsChecked = mBool; break;
                case TagHelper.KEY_LOCATION: locationTagsChecked = mBool; break;
                case TagHelper.KEY_TRIGGER: triggerTagsChecked = mBool; break;
            }
        }

        int i = 0;
        while (c.moveToNext()) {
            dialogItems[i] = c.getString(1);
            if (mBool == null) {
                mBool[i] = false;
            }
            i++;
        }

        db.close();
        c.close();

        // Create dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(TagHelper.getTagLabel(typeKey, requireActivity()));

        final boolean[] tagBool1 = mBool;
            // Each toggle writes into tagBool1, the same array given as the starting state.
            builder.setMultiChoiceItems(dialogItems, mBool, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    tagBool1[which] = isChecked;
                }
            });

        builder.setPositiveButton(requireActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                updateTagSelection(typeKey, null, tagBool1);
            }
        });
        builder.setNegativeButton(requireActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.setNeutralButton(requireActivity().getResources().getString(R.string.new_capitalized) + " " + TagHelper.getTagLabel(typeKey, requireActivity()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addNewTag(typeKey);
            }
        });

        // Create and show dialog.
        builder.show();
    }
    /**
     * Expects one of tagAmount and tagBool; walks it in cursor order to build the field text, e.g.
     * checked rows A and C give "A, C" and amounts {2, 0, 1} give "A (2), C (1)". Each count shown
     * is read from medicationTagsAmount, not from tagAmount.
     */
    private void updateTagSelection(int type, int[] tagAmount, boolean[] tagBool) {
        // Open DB.
        DBAdapter db = new DBAdapter(requireActivity());
        db.open();
        Cursor tags = db.getTagTypes(TagHelper.getTagLabelTableName(type));

        // Create display string and update boolean array.
        int nextString = 0;
        if (tagBool != null) {
            String s = "";
            while (tags.moveToNext()) {
                // nextString advances once per row whether or not the label is added, so index and
                // row stay aligned.
                if (tagBool[nextString++]) {
                    if (!s.equals("")) s += ", ";
                    s += tags.getString(1);
                }
            }
            switch (type) {
                // getView must be non-null here, so this runs only while the fragment's view
                // exists.
                case TagHelper.KEY_PAIN: painTagsChecked = tagBool; ((EditText) getView().findViewById(R.id.editText_pain)).setText(s); break;
                case TagHelper.KEY_LOCATION: locationTagsChecked = tagBool; ((EditText) getView().findViewById(R.id.editText_location)).setText(s); break;
                case TagHelper.KEY_TRIGGER: triggerTagsChecked = tagBool; ((EditText) getView().findViewById(R.id.editText_triggers)).setText(s); break;
            }
        } else if (tagAmount != null) {
            String s = "";
            while (tags.moveToNext()) {
                if (tagAmount[nextString++] > 0) {
                    if (!s.equals("")) s += ", ";
                    s += tags.getString(1) + " (" + medicationTagsAmount[nextString-1]  + ")";
                }
            }
            // Amounts are stored and shown only for the medication type; for other types the text
            // is built and dropped.
            if (type == TagHelper.KEY_MEDICATION) {
                medicationTagsAmount = tagAmount;
                ((EditText) getView().findViewById(R.id.editText_medications)).setText(s);
            }
        }

        // Close DB.
        tags.close();
        db.close();
    }
    /**
     * Asks for a label and, if it is not empty, inserts it into the tag table of typeKey through
     * the content provider and reopens the tag dialog.
     */
    private void addNewTag(final int typeKey) {
        // Create dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(requireActivity());
        alert.setTitle(requireActivity().getResources().getString(R.string.new_capitalized) + " " + TagHelper.getTagLabel(typeKey, requireActivity()));

        // Set view.
        final EditText input = new EditText(requireActivity());
        input.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        alert.setView(input);

        // Set dialog buttons.
        alert.setPositiveButton(requireActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Empty text closes the dialog without inserting and without hiding the keyboard.
                if (!input.getText().toString().equals("")) {
                    // Analytics
                    String name = TagHelper.getTagLabel(typeKey, requireActivity());
                    AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics, "tag_management", "new_tag", name);

                    // Insert data.
                    String value = input.getText().toString();
                    ContentValues cv = new ContentValues();
                    cv.put("label", value);
                    // The target URI is the provider's tag table URI followed by the table name
                    // from TagHelper.
                    requireActivity().getContentResolver().insert(Uri.parse(TagListProvider.TAG_TABLE_URI + "/" + TagHelper.getTagLabelTableName(typeKey)), cv);
                    // Clicking the stored view again reopens the same tag dialog, which reads the
                    // tag table anew and so lists the new label.
                    clickedView.performClick();

                    // Close keyboard.
                    InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }
            }
        });
        alert.setNegativeButton(requireActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Close keyboard.
                InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        // Create and show alert.
        AlertDialog mAlert = alert.create();
        // Requests the keyboard when the dialog appears, so typing can start at once.
        mAlert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mAlert.show();
    }

    /**
     * Offers leaving, staying or saving; leaving and cancelling the dialog by back or an outside
     * touch both clear saveWarning and go back, while Save runs saveLog, which goes back itself.
     */
    void leaveWithoutSaveWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.leaving_before_saving_warning);
        builder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveWarning = false;
                requireActivity().onBackPressed();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(getResources().getString(R.string.action_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveLog();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                saveWarning = false;
                requireActivity().onBackPressed();
            }
        });
        builder.create().show();
    }

    // Keeps the edited tag amounts in sync with the number fields of the tag dialog.
    private class GenericTextWatcher implements TextWatcher {

        /**
         * The number field this watcher serves; its id minus 888 is the row index in the working
         * copy.
         */
        private View view;
        private GenericTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text is skipped, so clearing a field keeps the last amount in the working
            // copy; non-numeric text is caught and ignored.
            if (!s.toString().equals("")) {
                try {
                    medicationTagsAmountChange[view.getId()-888] = Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
