/*
 * Shows logged headache records from a content provider in a list. The list can be limited to one
 * year, month or week page, and a summary panel above it shows average severity, average duration
 * and total count. onCreate reads the fragment arguments and preferences, then builds a cursor
 * adapter whose CustomViewBinder formats each row and colours its severity and relief circles.
 * onCreateLoader turns the mode, page index and optional filter into a SQL selection and sort
 * order, refreshes the summary with that same selection, and starts a CursorLoader whose cursor is
 * swapped into the adapter. Tapping a row expands or collapses its tag details, read through
 * DBAdapter, and the long-press context menu edits or deletes a record; the host must be a
 * MainActivity implementing OnFragmentInteractionListener.
 */
package lorlelix.andrew.headachelog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own loader callback, so the LoaderManager drives when the adapter gets a new cursor
 * or loses its old one.
 */
public class RecordsListFragment extends ListFragment implements AdapterView.OnItemLongClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Record modes passed in as recordsMode; getPeriodStart, getPeriodEnd and getRecordsMode also
     * use them as period types. Any other value lists all records with no date bound.
     */
    static final int KEY_RECORDS_MODE_ALL = 0;
    static final int KEY_RECORDS_MODE_YEAR = 1;
    static final int KEY_RECORDS_MODE_MONTH = 2;
    static final int KEY_RECORDS_MODE_WEEK = 3;

    private static final String ARG_RECORDS_MODE = "recordsMode";
    private static final String ARG_NAV_SECTION = "navSection";
    private static final String ARG_PAGE_INDEX = "pageIndex";
    private static final String ARG_FILTER = "recordsFilter";
    /**
     * Loader id; initLoader with the same id after recreation reconnects to the existing loader
     * instead of starting a new query.
     */
    private static final int TAG_LIST_LOADER = 1;
    /**
     * Group id given to this fragment's context menu items, so onContextItemSelected can tell them
     * from items added elsewhere.
     */
    private static final int CONTEXT_MENU_ID = 908;
    /**
     * Bounds, in epoch millis, of the period being queried, written in onCreateLoader; being
     * static, they are shared by every instance of the fragment.
     */
    private static  long dateRangeStart;
    private static  long dateRangeEnd = 9223372017126000L;
    SharedPreferences prefs;
    private OnFragmentInteractionListener mListener;
    private AbsListView mListView;
    /**
     * Colour resources chosen by scaleSetting in onCreate. reliefColorArray stays null unless
     * relief tracking is on, which is why onDestroy checks for null and the binder checks
     * displayRelief before using it.
     */
    private TypedArray severityColorArray, reliefColorArray;
    /**
     * Severity scale preference, parsed from a string; 1 selects the five-step colour arrays and
     * any other value the default arrays. The binder also hands it to Utility.convertScaleValue.
     */
    private int scaleSetting;
    private TextView averageEventTextView, averageDurationTextView, totalEventsTextView;
    private boolean displayRelief = false;
    private LinearLayout averageMoodLayout;
    /**
     * Copied from the arguments in onCreate; page_index is the number of periods away from the
     * current one, e.g. -1 is the previous month in month mode.
     */
    private int records_mode, nav_section, page_index;
    private String records_filter;
    private final static int MENU_DELETE = 122;
    private final static int MENU_UPDATE = 123;
    private SimpleCursorAdapter listAdapter;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Puts all four values in the arguments bundle, so a fragment the platform recreates later
     * gets the same mode, page and filter.
     */
    public static RecordsListFragment newInstance(int recordsMode, int navSection, int pageIndex, String filter) {
        RecordsListFragment fragment = new RecordsListFragment();
        Bundle args = new Bundle();

        args.putInt(ARG_RECORDS_MODE, recordsMode);
        args.putInt(ARG_NAV_SECTION, navSection);
        args.putInt(ARG_PAGE_INDEX, pageIndex);
        args.putString(ARG_FILTER, filter);

        fragment.setArguments(args);
        return fragment;
    }

    public RecordsListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());

        // Without arguments the fields keep their defaults: mode 0 lists all records and the
        // filter stays null.
        if (getArguments() != null) {
            records_mode = getArguments().getInt(ARG_RECORDS_MODE);
            nav_section = getArguments().getInt(ARG_NAV_SECTION);
            page_index = getArguments().getInt(ARG_PAGE_INDEX);
            records_filter = getArguments().getString(ARG_FILTER);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        // The preference is stored as text, hence the parse; when it is unset the default scale is
        // used.
        scaleSetting = Integer.parseInt(prefs.getString(requireActivity().getString(R.string.pref_key_severity_scale), "0"));
        if (scaleSetting == 1) {
            severityColorArray = getResources().obtainTypedArray(R.array.severity_color_array_five_scale);
        } else {
            severityColorArray = getResources().obtainTypedArray(R.array.severity_color_array);
        }

        // Relief colours are only loaded when relief tracking is on; otherwise the binder hides
        // the relief view.
        displayRelief = prefs.getBoolean(requireActivity().getString(R.string.pref_key_track_relief), false);
        if (displayRelief) {
            if (scaleSetting == 1) {
                reliefColorArray = getResources().obtainTypedArray(R.array.relief_color_array_five_scale);
            } else {
                reliefColorArray = getResources().obtainTypedArray(R.array.relief_color_array);
            }
        }

        // For the cursor adapter, specify which columns go into which views
        String[] fromColumns = {"start_time", "duration",
                "severity", "notes",
                "relief"};
        // The two arrays are matched by position, so start_time feeds textView_list_start and so
        // on. Because the loader's projection puts _id first, these columns reach the binder as
        // indices 1 to 5.
        int[] toViews = {R.id.textView_list_start, R.id.textView_list_duration,
                R.id.textView_list_severity, R.id.textView_list_notes, R.id.textView_list_relief};

        // create an adapter making use of the cursor
        listAdapter = new SimpleCursorAdapter(requireActivity().getApplicationContext(),
                R.layout.records_item, null, fromColumns, toViews, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        // The custom binder returns true for every column, so the adapter's default text binding
        // never runs.
        listAdapter.setViewBinder(new CustomViewBinder());
        // The adapter starts with no cursor; onLoadFinished supplies one once the query completes.
        setListAdapter(listAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host is cast to MainActivity to report the section, passing nav_section plus one.
        // The summary views found here are filled later by showStats.
        View view = inflater.inflate(R.layout.fragment_records, container, false);
        ((MainActivity) requireActivity()).onSectionAttached(nav_section + 1);

        averageMoodLayout = view.findViewById(R.id.layout_average);
        averageEventTextView = view.findViewById(R.id.textView_averageSeverity);
        averageDurationTextView = view.findViewById(R.id.textView_averageDuration);
        totalEventsTextView = view.findViewById(R.id.textView_total);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Register the listview for the context menu
        registerForContextMenu(getListView());
        // Registering for the context menu is what makes a long press open the update and delete
        // items; the long-click listener does not consume the press.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Prepare the loaders. Loaders continue to live on when you rotate
        // If the loader doesn't already exist, a new one is created.
        Bundle loaderArgs = new Bundle();
        // The filter goes through the loader arguments because onCreateLoader reads it from the
        // bundle, not from the field.
        loaderArgs.putString(ARG_FILTER, records_filter);
        getLoaderManager().initLoader(TAG_LIST_LOADER, loaderArgs, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host lacks the listener, rather than later when a menu
        // action calls it.
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that actions arriving after detach skip the listener; every use checks for
        // null.
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The colour arrays taken in onCreate are released with the fragment.
        severityColorArray.recycle();
        if (reliefColorArray != null) reliefColorArray.recycle();
    }

    private void setBackground(View view, GradientDrawable shape, int color) {
        // View.setBackground exists only from API 16, so older devices get a flat colour instead
        // of the round shape.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            view.setBackground(shape);
        } else {
            view.setBackgroundColor(color);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // If the additional info is currently shown, hide it
        if (v.findViewById(R.id.textView_list_pain).getVisibility() != View.GONE
                || v.findViewById(R.id.textView_list_location).getVisibility() != View.GONE
                || v.findViewById(R.id.textView_list_trigger).getVisibility() != View.GONE
                || v.findViewById(R.id.textView_list_medication).getVisibility() != View.GONE) {

            clearClickedItem(v);
        } else {
            // Tracks whether any of the four lookups returned text, so a row with no tags still
            // gets a message.
            boolean additionalInfoAvailable = false;

            AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics, "log_management",
                    "log_details");

            // One DBAdapter is opened for all four lookups and closed after them; id is the row's
            // _id from the cursor, i.e. the headache id.
            DBAdapter dbHelper = new DBAdapter(requireActivity());
            dbHelper.open();

            String infoText = getTagsForHeadache("painLogs", "painTypes",
                    dbHelper, id);
            // A null result means the headache has no tags of that kind, so that detail view stays
            // hidden.
            if (infoText != null) {
                TextView painDetail = v.findViewById(R.id.textView_list_pain);
                painDetail.setVisibility(View.VISIBLE);
                painDetail.setText(requireActivity().getString(R.string.pains) + ": " + infoText);
                additionalInfoAvailable = true;
            }

            infoText = getTagsForHeadache("locationLogs", "locationTypes",
                    dbHelper, id);
            if (infoText != null) {
                TextView locationDetail = v.findViewById(R.id.textView_list_location);
                locationDetail.setVisibility(View.VISIBLE);
                locationDetail.setText(requireActivity().getString(R.string.locations) + ": " + infoText);
                additionalInfoAvailable = true;
            }

            infoText = getTagsForHeadache("triggerLogs", "triggerTypes",
                    dbHelper, id);
            if (infoText != null) {
                TextView triggerDetail = v.findViewById(R.id.textView_list_trigger);
                triggerDetail.setVisibility(View.VISIBLE);
                triggerDetail.setText(requireActivity().getString(R.string.triggers) + ": " + infoText);
                additionalInfoAvailable = true;
            }

            infoText = getTagsWithAmountForHeadache("medicationLogs", "medicationTypes",
                    dbHelper, id);
            if (infoText != null) {
                TextView medicationDetail = v.findViewById(R.id.textView_list_medication);
                medicationDetail.setVisibility(View.VISIBLE);
                medicationDetail.setText(requireActivity().getString(R.string.medications) + ": " + infoText);
                additionalInfoAvailable = true;
            }

            // With no tags at all, the pain view carries the no-info text; since it is now
            // visible, the next tap on the row collapses it.
            if (!additionalInfoAvailable) {
                TextView painDetail = v.findViewById(R.id.textView_list_pain);
                painDetail.setVisibility(View.VISIBLE);
                painDetail.setText(requireActivity().getString(R.string.no_additional_info));
            }

            dbHelper.close();
        }
    }

    /**
     * Returning false leaves the long press unconsumed, so the registered context menu still
     * opens.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    /**
     * Accepts null, so callers can pass a looked-up parent without checking it first.
     */
    private void clearClickedItem(View v) {
        if (v != null) {
            v.findViewById(R.id.textView_list_pain).setVisibility(View.GONE);
            v.findViewById(R.id.textView_list_location).setVisibility(View.GONE);
            v.findViewById(R.id.textView_list_trigger).setVisibility(View.GONE);
            v.findViewById(R.id.textView_list_medication).setVisibility(View.GONE);
        }
    }

    /**
     * First maps every tag type of tagTypes from id (column 0) to name (column 1), then walks the
     * log rows in tagsTable for this headache, reading the type id from column 2 and the amount
     * from column 3. Two rows would give, e.g., "A (2), B (1)". Returns null when no rows were
     * found.
     */
    static String getTagsWithAmountForHeadache(String tagsTable, String tagTypes, DBAdapter db, long id) {
        String tags = "";
        Cursor allTagsCursor = db.getTagTypes(tagTypes);
        Map<Integer, String> tagNames = new HashMap<Integer, String>();

        // Build a map with the names of the tags
        while (allTagsCursor.moveToNext()) {
            // A repeated id overwrites the earlier entry, so each type id maps to one name.
            tagNames.put(allTagsCursor.getInt(0), allTagsCursor.getString(1));
        }

        Cursor tagLogsCursor = db.getTagInfo(tagsTable, id);
        while (tagLogsCursor.moveToNext()) {
            if (tags != "") {
                tags += ", ";
            }
            tags += tagNames.get(tagLogsCursor.getInt(2)) + " (" + tagLogsCursor.getInt(3) + ")";
        }
        // Both cursors are closed here, after the map and the string are complete.
        allTagsCursor.close();
        tagLogsCursor.close();

        // return null if no tags were added to the string
        if (tags == "") {
            tags = null;
        }
        return tags;
    }

    /**
     * Uses the same map-then-walk approach as the amount variant but prints names only, and skips
     * log rows whose type id has no name. For ids 3, 9 and 5 with 9 unknown the result is "C, E"
     * style with no gap. Returns null when nothing was appended.
     */
    static String getTagsForHeadache(String tagsTable, String tagTypes, DBAdapter db, long id) {
        String tags = "";
        Cursor allTagsCursor = db.getTagTypes(tagTypes);
        Map<Integer, String> tagNames = new HashMap<Integer, String>();

        // Build a map with the names of the tags
        while (allTagsCursor.moveToNext()) {
            tagNames.put(allTagsCursor.getInt(0), allTagsCursor.getString(1));
        }

        Cursor tagLogsCursor = db.getTagInfo(tagsTable, id);
        while (tagLogsCursor.moveToNext()) {
            // The separator is added only when a name will follow, so skipped rows leave no stray
            // commas.
            if (tags != "" && tagNames.get(tagLogsCursor.getInt(2)) != null) {
                tags += ", ";
            }
            if (tagNames.get(tagLogsCursor.getInt(2)) != null) {
                tags += tagNames.get(tagLogsCursor.getInt(2));
            }
        }
        allTagsCursor.close();
        tagLogsCursor.close();

        // return null if no tags were added to the string
        if (tags == "") {
            tags = null;
        }
        return tags;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Order values 5 and 10 place Update above Delete.
        menu.add(CONTEXT_MENU_ID, MENU_UPDATE, 5, R.string.menu_update);
        menu.add(CONTEXT_MENU_ID, MENU_DELETE, 10, R.string.menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.i("GGG", "records frag context: " + item.getGroupId());
        // Items from other groups go to super, so other context menus keep working.
        if (item.getGroupId() == CONTEXT_MENU_ID) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // Copied into a final local so the dialog's click listener can still read it after
            // this method returns.
            final long rowId = info.id;

            switch (item.getItemId()) {
            case MENU_DELETE:
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setMessage(requireActivity().getResources().getString(R.string.delete_record_msg));

                // Deleting the selected item
                builder.setPositiveButton(requireActivity().getResources().getString(R.string.menu_delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The headache id is sent as the selection argument of the provider's
                        // delete.
                        String headacheID = rowId + "";
                        AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics, "log_management",
                                "delete_log");
                        int rows = requireActivity().getContentResolver().delete(TagListProvider.MAIN_TABLE_URI, headacheID, null);
                        // delete returns the number of removed rows; when it is zero, no toast is
                        // shown.
                        if (rows > 0) {
                            // if the delete was successful, inform the user
                            Toast toast = Toast.makeText(requireActivity(),
                                    requireActivity().getResources().getString(R.string.delete_successful), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                });

                // Cancel delete operation
                builder.setNegativeButton(requireActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel the editing process
                    }
                });

                builder.show();
                return true;
            case MENU_UPDATE:
                AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics, "information", "upgrade_from_context_menu");
                // Hands the long-pressed row's id to the host; nothing happens if the fragment is
                // detached.
                if (mListener != null) {
                    mListener.onFragmentInteractionUpdateHeadache(info.id);
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void setEmptyText(CharSequence emptyText) {
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    /**
     * Implemented by the host: onFragmentNavigation receives a navigation index such as
     * MainActivity.NAV_INDEX_NEW, and onFragmentInteractionUpdateHeadache a record id from the
     * context menu.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentNavigation(int viewName);

        void onFragmentInteractionUpdateHeadache(long id);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
// This is called when a new Loader needs to be created.
        String projectionFields[] = {"_id", "start_time",
                "duration", "severity", "notes",
                "relief"};

        // Every mode branch below overwrites this value, so the bundle's filter reaches the query
        // only through the concatenation further down.
        String whereClause = bundle.getString(ARG_FILTER);
        String sortOrder = null;

        // Check if we need to use a valid default sorting choice
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        // Default 0 means start_time ascending in getSortOrder.
        int sortingPreference = preferences.getInt(requireActivity().getString(R.string.pref_key_sorting_preference),
                0);

        // If Relief tracking is disabled, and a relief sorting was selected, select
        // another sorting choice
        if ((!displayRelief) && ((sortingPreference == 6) ||
                (sortingPreference == 7))) {
            // Options 6 and 7 are the relief sorts; the fallback is written back so the stored
            // choice stays valid while relief is untracked.
            sortingPreference = 0;
            preferences.edit()
                    .putInt(getString(R.string.pref_key_sorting_preference), sortingPreference)
                    .apply();
        }

        // Get the sort order based on sorting setting
        sortOrder = getSortOrder(sortingPreference);

        // All mode matches every row with a non-empty _id. Year, month and week bound start_time
        // with exclusive limits: month page 0 in March covers 1 March 00:00:00 to 31 March
        // 23:59:59.
        if (records_mode == KEY_RECORDS_MODE_ALL) {
            dateRangeStart = 0;
            dateRangeEnd = 9223372017126000L;
            whereClause = "((_id NOTNULL) AND (_id != '' ))";
        } else if (records_mode == KEY_RECORDS_MODE_YEAR) {
            dateRangeStart = getPeriodStart(records_mode, page_index, requireActivity()).getTimeInMillis();
            dateRangeEnd = getPeriodEnd(records_mode, page_index, requireActivity()).getTimeInMillis();
            whereClause = "((start_time > " + dateRangeStart + ") AND (start_time < " + dateRangeEnd + " ))";
        } else if (records_mode == KEY_RECORDS_MODE_MONTH) {
            dateRangeStart = getPeriodStart(records_mode, page_index, requireActivity()).getTimeInMillis();
            dateRangeEnd = getPeriodEnd(records_mode, page_index, requireActivity()).getTimeInMillis();
            whereClause = "((start_time > " + dateRangeStart + ") AND (start_time < " + dateRangeEnd + " ))";
        } else if (records_mode == KEY_RECORDS_MODE_WEEK) {
            dateRangeStart = getPeriodStart(records_mode, page_index, requireActivity()).getTimeInMillis();
            dateRangeEnd = getPeriodEnd(records_mode, page_index, requireActivity()).getTimeInMillis();
            whereClause = "((start_time > " + dateRangeStart + ") AND (start_time < " + dateRangeEnd + " ))";
        } else {
            whereClause = "((_id NOTNULL) AND (_id != '' ))";
        }
        Uri baseUri;

        baseUri = TagListProvider.MAIN_TABLE_URI;

        // Add a custom filter if a filter was supplied
        String selection;
        // The filter is prepended with no separator, so it must supply its own joining operator,
        // e.g. a trailing " AND ".
        if (bundle.getString(ARG_FILTER) != null) {
            selection = bundle.getString(ARG_FILTER) + whereClause;
        } else {
            selection = whereClause;
        }

        // Summary stats use the same selection, so the panel describes exactly the records the
        // loader will list.
        showStats(selection);

        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        return new CursorLoader(requireActivity(), baseUri, projectionFields, selection, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        listAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        listAdapter.swapCursor(null);
    }

    /**
     * Binds each column by its index in the projection (1 start_time, 2 duration, 3 severity, 4
     * notes, 5 relief). It returns true for every index, including the unused _id, so the adapter
     * never sets text itself.
     */
    public class CustomViewBinder implements SimpleCursorAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Cursor c, int columnIndex) {
            int severity;

            switch (columnIndex) {
                case 1:
                    // start_time is read as text and parsed as epoch millis, then formatted with
                    // the date format Utility provides.
                    String time = c.getString(c.getColumnIndex("start_time"));

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(Long.parseLong(time));

                    time = Utility.getDateFormat(requireActivity()).format(calendar.getTime());

                    ((TextView) view).setText(time);
                    return true;
                case 2:
                    float durationValue = c.getFloat(c.getColumnIndex("duration"));

                    // Shows the duration in Utility's cleaned form followed by its unit label.
                    String value = Utility.getCleanDuration(durationValue);
                    value += " " + Utility.getTimeLabel(durationValue, requireActivity());

                    ((TextView) view).setText(value);
                    return true;
                case 3:
                    // The stored severity is converted to the chosen scale before display, and the
                    // converted number is also the index into severityColorArray.
                    severity = Utility.convertScaleValue(c.getInt(c.getColumnIndex("severity")), scaleSetting);
                    ((TextView) view).setText(String.valueOf(severity));

                    int color = severityColorArray.getColor(severity, 0);

                    GradientDrawable bgShape = (GradientDrawable) getResources().getDrawable(R.drawable.small_circle);
                    // mutate gives this row its own drawable state; without it, setting the colour
                    // would change the shared small_circle drawable for every row.
                    bgShape.mutate();
                    bgShape.setColor(color);

                    // The TextView being bound sits two levels below the row layout, so the
                    // grandparent is used to reach sibling views.
                    View severityText = ((View) view.getParent().getParent()).findViewById(R.id.textView_list_severity);
                    setBackground(severityText, bgShape, color);

                    View parentCells = (View) view.getParent().getParent();
                    // List rows are reused, so binding a row collapses any details left expanded
                    // from its previous use.
                    clearClickedItem(parentCells);
                    return true;
                case 4:
                    ((TextView) view).setText(c.getString(c.getColumnIndex("notes")));
                    return true;
                case 5:
                    // When tracking is off, reliefColorArray is null, so the relief view is hidden
                    // instead of coloured.
                    if (displayRelief) {
                        // Set the relief value
                        int relief = Utility.convertScaleValue(c.getInt(c.getColumnIndex("relief")), scaleSetting);
                        ((TextView) view).setText(String.valueOf(relief));

                        int reliefColor = reliefColorArray.getColor(relief, 0);

                        // Make a circle out of the background
                        GradientDrawable reliefBgShape = (GradientDrawable) getResources().getDrawable(R.drawable.small_circle);
                        reliefBgShape.mutate();
                        reliefBgShape.setColor(reliefColor);

                        View reliefText = ((View) view.getParent().getParent()).findViewById(R.id.textView_list_relief);
                        setBackground(reliefText, reliefBgShape, reliefColor);
                    } else {
                        // hide the relief on the UI
                        ((View) view.getParent().getParent()).findViewById(R.id.textView_list_relief).setVisibility(View.GONE);
                    }
                    return true;
                default:
                    return true;
            }
        }
    }

    /**
     * Shows or hides the summary panel depending on the show-average setting. When shown, it runs
     * three aggregate queries with the given selection through a short-lived DBAdapter and writes
     * labelled results into the views found in onCreateView, so it needs the view to exist.
     */
    private void showStats(String whereClause) {

Utility.log("AVGZ", "show average");
        if (SettingsHelper.getShowAverage(requireContext())) {
            DBAdapter dbHelper = new DBAdapter(getActivity());
            dbHelper.open();

            // get average severity
            String averageLabel = requireContext().getString(R.string.average_severity_colon) + " ";
            String averageSeverity = averageLabel + dbHelper.getAverageSeverityForSelection(requireContext(), whereClause);

            // get average duration
            float avgDuration = dbHelper.getAverageDuration(whereClause);
            String durationStr = Utility.getCleanDuration(avgDuration);
            String averageDuration = requireContext().getString(R.string.average_duration) + ": " + durationStr + " " + Utility.getTimeLabel(avgDuration, getActivity());

            // get total number
            String totalLabel = requireContext().getString(R.string.total_headaches) + ": ";
            String totalEventsText = totalLabel + dbHelper.getTotalNumberOfLogsForSelection(whereClause);
            dbHelper.close();

            // Show the values in the UI
            totalEventsTextView.setText(totalEventsText);
            averageEventTextView.setText(averageSeverity);
            averageDurationTextView.setText(averageDuration);
            averageMoodLayout.setVisibility(View.VISIBLE);
        } else {
            averageMoodLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the first moment of the period that is index steps from the current one. The time is
     * set to 00:00:00 today, then shifted by weeks, years or months; all mode returns the epoch.
     * The lenient Calendar normalises overflow: January with index -1 becomes December of the
     * previous year.
     */
    static Calendar getPeriodStart(int periodType, int index, Context context) {
        Calendar periodStart = Calendar.getInstance();
        periodStart.set(Calendar.HOUR_OF_DAY, periodStart.getMinimum(Calendar.HOUR_OF_DAY));
        periodStart.set(Calendar.MINUTE, periodStart.getMinimum(Calendar.MINUTE));
        periodStart.set(Calendar.SECOND, periodStart.getMinimum(Calendar.SECOND));

        switch (periodType) {
            case KEY_RECORDS_MODE_WEEK:
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                int firstDayOfWeek = Integer.parseInt(preferences.getString(context.getString(R.string.pref_key_first_day_of_week), "0"));

                periodStart.add(Calendar.WEEK_OF_YEAR, index);
                // DAY_OF_WEEK runs from 1 for Sunday to 7. On a Wednesday (4) with firstDayOfWeek
                // 2, the offset is (4 - 2 + 7) % 7 = 2, so the start moves back to Monday; adding
                // 7 keeps the value non-negative before the modulo.
                periodStart.add(Calendar.DAY_OF_YEAR, -((periodStart.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7));
                break;
            case KEY_RECORDS_MODE_ALL:
                periodStart.setTimeInMillis(0);
                break;
            case KEY_RECORDS_MODE_YEAR:
                periodStart.set(Calendar.YEAR, periodStart.get(Calendar.YEAR) + index);
                // Day 1 of the shifted year.
                periodStart.set(Calendar.DAY_OF_YEAR, periodStart.getMinimum(Calendar.DAY_OF_YEAR));
                break;
            case KEY_RECORDS_MODE_MONTH:
                periodStart.set(Calendar.MONTH, periodStart.get(Calendar.MONTH) + index);
                // First day of the shifted month.
                periodStart.set(Calendar.DAY_OF_MONTH, periodStart.getMinimum(Calendar.DAY_OF_MONTH));
                break;
        }
        return periodStart;
    }

    /**
     * Mirror of getPeriodStart for the last moment, 23:59:59 on the final day of the period; all
     * mode uses the same end constant as onCreateLoader.
     */
    static Calendar getPeriodEnd(int periodType, int index, Context context) {
        Calendar periodEnd = Calendar.getInstance();
        periodEnd.set(Calendar.HOUR_OF_DAY, periodEnd.getActualMaximum(Calendar.HOUR_OF_DAY));
        periodEnd.set(Calendar.MINUTE, periodEnd.getActualMaximum(Calendar.MINUTE));
        periodEnd.set(Calendar.SECOND, periodEnd.getActualMaximum(Calendar.SECOND));

        switch (periodType) {
            case KEY_RECORDS_MODE_WEEK:
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                int firstDayOfWeek = Integer.parseInt(preferences.getString(context.getString(R.string.pref_key_first_day_of_week), "0"));

                periodEnd.add(Calendar.WEEK_OF_YEAR, index);
                // With the same Wednesday and firstDayOfWeek 2, 6 - 2 = 4 days forward lands on
                // Sunday, the last day of a week that starts on Monday.
                periodEnd.add(Calendar.DAY_OF_YEAR, 6 - (periodEnd.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7);
                break;
            case KEY_RECORDS_MODE_ALL:
                periodEnd.setTimeInMillis(9223372017126000L);
                break;
            case KEY_RECORDS_MODE_YEAR:
                periodEnd.set(Calendar.YEAR, periodEnd.get(Calendar.YEAR) + index);
                // getActualMaximum is taken for the shifted year, so a leap year ends on day 366.
                periodEnd.set(Calendar.DAY_OF_YEAR, periodEnd.getActualMaximum(Calendar.DAY_OF_YEAR));
                break;
            case KEY_RECORDS_MODE_MONTH:
                // Day 1 is set before shifting the month: on 31 January, moving to February would
                // otherwise give 31 February, which the lenient calendar rolls into March, and the
                // month end would then be taken for March.
                periodEnd.set(Calendar.DAY_OF_MONTH, 1);
                periodEnd.set(Calendar.MONTH, periodEnd.get(Calendar.MONTH) + index);
                periodEnd.set(Calendar.DAY_OF_MONTH, periodEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
        }
        return periodEnd;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The add action asks the host to navigate to the new-record screen.
        if (id == R.id.action_add) {
            if (mListener != null) {
                mListener.onFragmentNavigation(MainActivity.NAV_INDEX_NEW);
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Maps a mode constant to a label; an unknown mode gives the empty string.
     */
    static String getRecordsMode(int mode) {
        String str = "";
        if (mode == KEY_RECORDS_MODE_ALL) {
            str = "All";
        } else if (mode == KEY_RECORDS_MODE_YEAR) {
            str = "Year";
        } else if (mode == KEY_RECORDS_MODE_MONTH) {
            str = "Month";
        } else if (mode == KEY_RECORDS_MODE_WEEK) {
            str = "Week";
        }

        return str;
    }

    /**
     * Maps the sorting preference to ORDER BY text; 0 and any unknown value fall back to
     * start_time ascending. 6 and 7 sort by relief and are replaced in onCreateLoader when relief
     * tracking is off.
     */
    private String getSortOrder(int sortOption) {
        String order = "start_time ASC";
        switch (sortOption) {
            case 0:
                // default value
                break;
            case 1:
                order = "start_time DESC";
                break;
            case 2:
                order = "severity ASC";
                break;
            case 3:
                order = "severity DESC";
                break;
            case 4:
                order = "duration ASC";
                break;
            case 5:
                order = "duration DESC";
                break;
            case 6:
                order = "relief ASC";
                break;
            case 7:
                order = "relief DESC";
                break;
            default:
                break;
        }

        return order;
    }

}
