/*
 * Records screen that shows a month calendar and, if enabled in settings, the average severity,
 * average duration and total count for one period. The factory packs the mode, navigation section,
 * page index and SQL filter into arguments, onCreate reads them back, and onCreateView binds the
 * views. onStart then fills the calendar and the summary each time the fragment starts, using
 * period bounds from RecordsListFragment. The add menu action is forwarded to the host activity
 * through the listener.
 */
package lorlelix.andrew.headachelog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Hosted by an activity that must implement this class's OnFragmentInteractionListener, or
 * onAttach throws.
 */
public class RecordsCalendarFragment extends Fragment {
    private OnFragmentInteractionListener mListener;

    // the fragment initialization parameters
    private static final String ARG_RECORDS_MODE = "recordsMode";
    private static final String ARG_NAV_SECTION = "navSection";
    private static final String ARG_PAGE_INDEX = "pageIndex";
    private static final String ARG_FILTER = "recordsFilter";
    /**
     * Passed to RecordsListFragment to choose the span of the summary period; the calendar ignores
     * it and always uses the month mode.
     */
    private int records_mode;
    private int nav_section;
    /**
     * Together with the mode, it selects which period RecordsListFragment's start and end methods
     * return.
     */
    private int page_index;
    /**
     * Raw SQL text placed in front of the date clause in onStart and also handed to the calendar.
     */
    private String records_filter;
    ExtendedCalendarView calendar;

    private LinearLayout averageMoodLayout;
    private TextView averageEventTextView;
    private TextView averageDurationTextView;
    private TextView totalEventsTextView;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param recordsMode Mode that determines whether to view week, month, or year.
     * @param navSection Navigation section that is showing these records.
     * @param pageIndex Page index to lookup a certain period of time.
     * @param recordsFilter Filter that determines what time periods to calculate.
     * @return A new instance of fragment RecordsCalendarFragment.
     */
    public static RecordsCalendarFragment newInstance(int recordsMode, int navSection, int pageIndex, String recordsFilter) {

        RecordsCalendarFragment fragment = new RecordsCalendarFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_RECORDS_MODE, recordsMode);
        args.putInt(ARG_NAV_SECTION, navSection);
        args.putInt(ARG_PAGE_INDEX, pageIndex);
        args.putString(ARG_FILTER, recordsFilter);
        fragment.setArguments(args);
        return fragment;
    }

    public RecordsCalendarFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            records_mode = getArguments().getInt(ARG_RECORDS_MODE);
            nav_section = getArguments().getInt(ARG_NAV_SECTION);
            page_index = getArguments().getInt(ARG_PAGE_INDEX);
            records_filter = getArguments().getString(ARG_FILTER);
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_calendar, container, false);

        calendar = view.findViewById(R.id.calendar);

        averageMoodLayout = view.findViewById(R.id.layout_average);
        averageEventTextView = view.findViewById(R.id.textView_averageSeverity);
        averageDurationTextView = view.findViewById(R.id.textView_averageDuration);
        totalEventsTextView = view.findViewById(R.id.textView_total);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Null becomes empty because concatenating null would put the text "null" into the SQL
        // selection.
        if (records_filter == null)
            records_filter = "";

        // The calendar always shows a month
        calendar.setCal(RecordsListFragment.getPeriodStart(RecordsListFragment.KEY_RECORDS_MODE_MONTH, page_index, getActivity()), records_filter);
        // A non-empty filter is joined directly to the parenthesis, so it must end with its own
        // connector such as " AND ". With an empty filter and bounds of 1000 and 2000 ms, the
        // selection is "(start_time BETWEEN 1000 AND 2000)", which includes both ends.
        showAverageMood(records_filter + "(start_time BETWEEN " +
                RecordsListFragment.getPeriodStart(records_mode, page_index, getActivity()).getTimeInMillis()
                + " AND " +
                RecordsListFragment.getPeriodEnd(records_mode, page_index, getActivity()).getTimeInMillis() + ")");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void showAverageMood(String selection){

        Utility.log("AVGZ", "show average");
        // When the setting is off, the database is not opened and the summary layout is collapsed.
        if(SettingsHelper.getShowAverage(requireContext())) {

            DBAdapter db = new DBAdapter(getActivity());
            db.open();

            // Severity, duration and total all use the same selection, so they describe the same
            // set of logs.
            String severityString = requireContext().getString(R.string.average_severity_colon) + " " + db.getAverageSeverityForSelection(requireContext(), selection);
            float average = db.getAverageDuration(selection);
            String durationString = requireContext().getString(R.string.average_duration) + ": " +
                                    Utility.getCleanDuration(average) + " " + Utility.getTimeLabel(average, getActivity());
            String totalString = requireContext().getString(R.string.total_headaches) + ": " + db.getTotalNumberOfLogsForSelection(selection);
            // The database is closed before the views are updated, since only the formatted
            // strings are needed afterwards.
            db.close();

            averageEventTextView.setText(severityString);
            averageDurationTextView.setText(durationString);
            totalEventsTextView.setText(totalString);

            averageMoodLayout.setVisibility(View.VISIBLE);
        }else{
            averageMoodLayout.setVisibility(View.GONE);
        }
    }

    // Container Activity must implement this interface
    public interface OnFragmentInteractionListener {
        public void onFragmentNavigation(int section);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds no items of its own, so the action_add branch below applies only when another menu
        // owner supplies that item.
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_add) {

            // The listener is null after onDetach, but the item is still reported as handled.
            if(mListener != null)
                mListener.onFragmentNavigation(MainActivity.NAV_INDEX_NEW);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
