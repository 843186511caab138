/*
 * Shows a month as a seven-column grid of days. Tapping a day opens a dialog that lists that day's
 * headache records, with buttons to edit, delete or add a record. setCal stores the calendar and
 * filter, then rebuilds the GridView around a new CalendarAdapter; until setCal runs no grid
 * exists, because init does nothing while cal is null. A tap maps the grid position to an adapter
 * item and builds a customAlertDialog, which reads preferences, looks up tags through DBAdapter
 * and passes edit and new-record requests to the hosting Context cast to OnDayClickListener. A
 * confirmed delete goes through the content resolver, and refreshCalendar then reloads the
 * adapter's days.
 */
package lorlelix.andrew.headachelog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

public class ExtendedCalendarView extends RelativeLayout implements AdapterView.OnItemClickListener
{
    /**
     * Used both as the grid's column count and as the number of header cells that onItemClick
     * subtracts from a tapped position.
     */
    private static final int COLUMNS = 7;

    private Calendar cal = null; //the current calendar being displayed
    /**
     * Passed unchanged to every CalendarAdapter that init creates.
     */
    private String recordsFilter = "";

    private GridView calendar;
    /**
     * Replaced on each init; refreshCalendar and onItemClick use it directly, so setCal must have
     * run before either is reached.
     */
    private CalendarAdapter mAdapter;

    /**
     * Kept for building views and dialogs, and also cast to OnDayClickListener in init.
     */
    private Context context;
    /**
     * Assigned only in init, so it stays null until setCal runs; the dialog buttons check it for
     * null before calling it.
     */
    private OnDayClickListener dayListener;

    /**
     * Must be implemented by the Context this view is created with, or init throws
     * ClassCastException.
     */
    public interface OnDayClickListener
    {
        void onDayClicked(AdapterView<?> adapterView, View view, int i, long l, CalendarDay day);

        /**
         * Receives the tapped day, at the current time of day, as epoch milliseconds.
         */
        void onCalendarFragmentInteractionNewHeadacheWithDate(long millis);

        /**
         * Receives the id of the record whose update button was pressed.
         */
        void onFragmentInteractionUpdateHeadache(long eventID);
    }

    public ExtendedCalendarView(Context context)
    {
        // Unlike the other constructors this one skips init, which would build nothing here anyway
        // because cal is still null.
        super(context);
        this.context = context;
    }

    public ExtendedCalendarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ExtendedCalendarView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * Every call runs init() again, which builds a fresh grid and adapter from this calendar and
     * filter in place of the previous grid.
     */
    public void setCal(Calendar cal, String recordsFilter)
    {
        this.cal = cal;
        this.recordsFilter = recordsFilter;
        init();
    }

    private void init()
    {
        // The constructors' calls to init stop here, because cal is only set by setCal.
        if (cal != null)
        {
            try
            {
                // The listener comes from the Context rather than a setter, so a host that does
                // not implement the interface fails on the first setCal.
                dayListener = (OnDayClickListener) context;
            } catch (ClassCastException e)
            {
                throw new ClassCastException(context.toString()
                        + " must implement OnFragmentInteractionListener");
            }

            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Removing the old grid first keeps exactly one GridView child however often setCal is
            // called.
            if (calendar != null) removeView(calendar);
            calendar = new GridView(context);
            calendar.setLayoutParams(layoutParams);
            calendar.setVerticalSpacing(8);
            calendar.setHorizontalSpacing(8);
            calendar.setNumColumns(COLUMNS);
            calendar.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            calendar.setDrawSelectorOnTop(true);

            mAdapter = new CalendarAdapter(context, cal, recordsFilter);
            calendar.setAdapter(mAdapter);
            // Taps go to onItemClick below, which works out which day was chosen.
            calendar.setOnItemClickListener(this);

            addView(calendar);
        }
    }

    /**
     * Example: tapping position 10, the fourth cell of the second row, subtracts the seven header
     * cells and opens the dialog for adapter item 3.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        // The first row of the grid holds the weekday headers
        new customAlertDialog(context, (CalendarDay)mAdapter.getItem(i - COLUMNS)).show();
    }

    /**
     * Builds its whole content in the constructor, one inflated item per event plus the shared
     * cancel and new-record buttons, and sets it as the view at the end.
     */
    private class customAlertDialog extends AlertDialog
    {

        customAlertDialog(final Context ctx, final CalendarDay dayObject)
        {
            super(ctx);

            // Returning here skips setView, so the dialog that onItemClick shows has none of the
            // rows or buttons built below.
            if (dayObject == null || dayObject.getDay() == 0)
                return;

            // Read the severity scale and relief-tracking preferences
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            // The preference is stored as a string, so it is parsed, with "0" when unset; the
            // result is the scale passed to Utility.convertScaleValue for both severity and
            // relief.
            final int scale = Integer.parseInt(sharedPref.getString(ctx.getString(R.string.pref_key_severity_scale), "0"));
            final boolean showRelief = sharedPref.getBoolean(ctx.getString(R.string.pref_key_track_relief), false);

            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.records_info_dialog, null);

            LinearLayout eventDialogLayout = layout.findViewById(R.id.eventDialogLayout);



            // With no events only a title is set, but the cancel and new-record buttons further
            // down are still wired.
            if (dayObject.getEvents().size() > 0)
                for(int i = 0; i < dayObject.getEvents().size(); i++) {

                    CalendarEvent current_event = dayObject.getEvents().get(i);

                    // Copied into a final local so the button listeners created in this iteration
                    // keep this event's id.
                    final long eventID = current_event.getEventId();

                    View record_info_item = inflater.inflate(R.layout.records_info_item_dialog, null);

                    TextView headacheDate = record_info_item.findViewById(R.id.textView_dialog_date);
                    Calendar headacheDateCal = Calendar.getInstance();
                    headacheDateCal.setTimeInMillis(current_event.getEventDate());
                    // Formatted as date, comma, time, using the formats that Utility picks for
                    // this context.
                    String date = Utility.getDateFormat(ctx).format(headacheDateCal.getTime()) + ", "
                            + Utility.getTimeFormat(ctx).format(headacheDateCal.getTime());
                    headacheDate.setText(date);

                    TextView headacheSeverity = record_info_item.findViewById(R.id.textView_dialog_severity);
                    int severity = Utility.convertScaleValue(current_event.getSeverity(), scale);
                    headacheSeverity.setText(ctx.getResources().getString(R.string.severity) + ": " + severity);

                    TextView headacheDuration = record_info_item.findViewById(R.id.textView_dialog_duration);
                    String duration = Utility.getCleanDuration(current_event.getDuration()) + " " + Utility.getTimeLabel(current_event.getDuration(), ctx);
                    headacheDuration.setText(ctx.getResources().getString(R.string.duration) + ": " + duration);

                    // The relief row is filled only when relief tracking is on; otherwise it is
                    // removed from the layout with GONE.
                    if (showRelief) {
                        TextView headacheRelief = record_info_item.findViewById(R.id.textView_dialog_relief);
                        int relief = Utility.convertScaleValue(current_event.getRelief(), scale);
                        headacheRelief.setText(ctx.getResources().getString(R.string.relief) + ": " + relief);
                    }
                    else {
                        record_info_item.findViewById(R.id.textView_dialog_relief).setVisibility(View.GONE);
                    }

                    TextView headacheNotes = record_info_item.findViewById(R.id.textView_dialog_notes);
                    headacheNotes.setText(ctx.getResources().getString(R.string.notes) + ": " + current_event.getNotes());

                    // A connection is opened for each event and closed after its four tag lookups,
                    // before the buttons are wired.
                    DBAdapter db = new DBAdapter(ctx);
                    db.open();

                    TextView headachePain = record_info_item.findViewById(R.id.textView_dialog_pains);
                    String tags = RecordsListFragment.getTagsForHeadache("painLogs", "painTypes", db, eventID);
                    // A null or empty tag string hides the row instead of showing a bare label.
                    if (tags == null || tags.equals("")) {
                        headachePain.setVisibility(View.GONE);
                    } else {
                        headachePain.setText(ctx.getResources().getString(R.string.pain) + ": " + tags);
                    }

                    TextView headacheLocation = record_info_item.findViewById(R.id.textView_dialog_locations);
                    tags = RecordsListFragment.getTagsForHeadache("locationLogs", "locationTypes", db, eventID);
                    if (tags == null || tags.equals("")) {
                        headacheLocation.setVisibility(View.GONE);
                    } else {
                        headacheLocation.setText(ctx.getResources().getString(R.string.location) + ": " + tags);
                    }

                    TextView headacheTrigger = record_info_item.findViewById(R.id.textView_dialog_triggers);
                    tags = RecordsListFragment.getTagsForHeadache("triggerLogs", "triggerTypes", db, eventID);
                    if (tags == null || tags.equals("")) {
                        headacheTrigger.setVisibility(View.GONE);
                    } else {
                        headacheTrigger.setText(ctx.getResources().getString(R.string.trigger) + ": " + tags);
                    }

                    TextView headacheMedication = record_info_item.findViewById(R.id.textView_dialog_medications);
                    // Medications use the lookup that includes amounts, unlike the three tag rows
                    // above.
                    tags = RecordsListFragment.getTagsWithAmountForHeadache("medicationLogs", "medicationTypes", db, eventID);
                    if (tags == null || tags.equals("")) {
                        headacheMedication.setVisibility(View.GONE);
                    } else {
                        headacheMedication.setText(ctx.getResources().getString(R.string.medication) + ": " + tags);
                    }

                    db.close();

                    Button update = record_info_item.findViewById(R.id.button_update);
                    update.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog closes before the host is asked to open the record for
                            // editing.
                            dismiss();
                            if (dayListener != null) {
                                dayListener.onFragmentInteractionUpdateHeadache(eventID);
                            }
                        }
                    });

                    Button delete = record_info_item.findViewById(R.id.button_delete);
                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // This dialog closes before the confirmation appears, so cancelling
                            // the confirmation does not bring it back.
                            dismiss();

                            AlertDialog.Builder deleteFromLog = new AlertDialog.Builder(ctx);
                            deleteFromLog.setMessage(ctx.getResources().getString(R.string.delete_record_msg));
                            deleteFromLog.setPositiveButton(ctx.getResources().getString(R.string.menu_delete),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {
                                            // The record id as a decimal string goes into the
                                            // selection argument of delete; TagListProvider
                                            // decides how it is applied.
                                            String headacheID = "" + eventID;

                                            AnalyticsHelper.logAnalytic(ctx, FirebaseAnalytics.getInstance(ctx), "log_management", "delete_log_from_calendar");

                                            int row = ctx.getContentResolver().delete(TagListProvider.MAIN_TABLE_URI, headacheID, null);
                                            // The grid is refreshed only when at least one row was
                                            // reported deleted.
                                            if (row > 0) {
                                                Toast.makeText(ctx, ctx.getResources().getString(R.string.delete_successful), Toast.LENGTH_SHORT).show();
                                                refreshCalendar();
                                            }
                                        }
                                    });
                            deleteFromLog.setNegativeButton(ctx.getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {

                                        // Nothing else is needed here, since AlertDialog closes
                                        // itself when one of its buttons is pressed.
                                        public void onClick(DialogInterface dialog,int id) {
                                            // cancel
                                        }
                                    });
                            deleteFromLog.show();
                        }
                    });

                    // Inserting at index 0 places each item above the earlier ones and above the
                    // layout's own buttons, so events A, B, C appear as C, B, A.
                    eventDialogLayout.addView(record_info_item, 0);
                }
            else
                this.setTitle(ctx.getResources().getString(R.string.no_headaches));

            // These buttons belong to the dialog layout itself, not to a record item, so they
            // exist even when the day has no events.
            Button cancel = eventDialogLayout.findViewById(R.id.button_dialog_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            Button newHeadache = eventDialogLayout.findViewById(R.id.button_dialog_new_headache);
            newHeadache.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();

                    Calendar headacheDateCal = Calendar.getInstance();
                    // Only year, month and day are set, and the month is given straight to
                    // Calendar.set, which counts from zero; the hour and minute stay at the
                    // current time, so a tap at 14:30 on 3 March yields 3 March at 14:30.
                    headacheDateCal.set(dayObject.getYear(), dayObject.getMonth(), dayObject.getDay());
                    long headacheDate = headacheDateCal.getTimeInMillis();

                    if (dayListener != null) {
                        dayListener.onCalendarFragmentInteractionNewHeadacheWithDate(headacheDate);
                    }
                }
            });

            // Set only after every record item is added, so the dialog shows the finished layout.
            this.setView(layout);
        }
    }

    public void refreshCalendar() {
        // The days are reloaded before the grid is notified, so it redraws from the new data.
        mAdapter.refreshDays();
        mAdapter.notifyDataSetChanged();
    }
}
