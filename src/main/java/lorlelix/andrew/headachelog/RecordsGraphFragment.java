/*
 * Plots headache severity over time for one period page (all time, a year, a month or a week) and
 * shows summary statistics under the plot. newInstance stores the mode, section, page index and
 * filter as arguments, and onCreate reads them back. onCreateView queries logs between the period
 * bounds from RecordsListFragment, converts each time to seconds and each severity to the chosen
 * scale, then sets up the AndroidPlot axes. It then builds a SQL selection from the same filter
 * and bounds for showAverageMood. The host activity must implement OnFragmentInteractionListener;
 * the listener is set in onAttach and cleared in onDetach.
 */
package lorlelix.andrew.headachelog;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that displays a plot using AndroidPlot
 */
public class RecordsGraphFragment extends Fragment implements View.OnClickListener {

    private int records_mode;   //0 - all, 1 - year, 2 - month, 3 - week
    private int nav_section;
    /**
     * Index of the period page; it is passed with records_mode to
     * RecordsListFragment.getPeriodStart and getPeriodEnd.
     */
    private int page_index;
    /**
     * SQL fragment passed to the query and placed directly in front of the period condition in the
     * selection string.
     */
    private String records_filter;

    /**
     * Summary views, looked up in onCreateView before showAverageMood fills them.
     */
    private TextView averageEventTextView;
    private LinearLayout averageMoodLayout;
    private TextView averageDurationTextView;
    private TextView totalEventsTextView;
    /**
     * Bundle keys shared by newInstance and onCreate; both must use the same key for each value.
     */
    private static final String ARG_RECORDS_MODE = "recordsMode";
    private static final String ARG_NAV_SECTION = "navSection";
    private static final String ARG_PAGE_INDEX = "pageIndex";
    private static final String ARG_FILTER = "recordsFilter";

    private OnFragmentInteractionListener mListener;
    private FirebaseAnalytics mFirebaseAnalytics;

    public RecordsGraphFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment RecordsGraphFragment.
     */
    public static RecordsGraphFragment newInstance(int recordsMode, int navSection, int pageIndex, String filter) {
        RecordsGraphFragment fragment = new RecordsGraphFragment();
        // Values go into the arguments bundle rather than fields, so the framework can restore
        // them when it recreates the fragment.
        Bundle args = new Bundle();
        args.putInt(ARG_RECORDS_MODE, recordsMode);
        args.putInt(ARG_NAV_SECTION, navSection);
        args.putInt(ARG_PAGE_INDEX, pageIndex);
        args.putString(ARG_FILTER, filter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework routes menu clicks, such as action_add, to
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        // Without arguments the fields keep their defaults: mode 0 (all), page 0 and a null
        // filter.
        if (getArguments() != null) {
            records_mode = getArguments().getInt(ARG_RECORDS_MODE);
            nav_section = getArguments().getInt(ARG_NAV_SECTION);
            page_index = getArguments().getInt(ARG_PAGE_INDEX);
            records_filter = getArguments().getString(ARG_FILTER);
        }

        //initialize the analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_graph, container, false);

        // Java string concatenation would write a null filter as the text "null" into the
        // selection built below, so it is replaced with an empty string.
        if (records_filter == null)
            records_filter = "";

        XYPlot plot = rootView.findViewById(R.id.plot);
        rootView.findViewById(R.id.fab_new_log).setOnClickListener(this);

        DBAdapter dba = new DBAdapter(getActivity());
        dba.open();

        //pass the filter to the cursor so it only returns relevant data
        Cursor logs = dba.getMainLogsOrdered(RecordsListFragment.getPeriodStart(records_mode, page_index, getActivity()).getTimeInMillis(),
                RecordsListFragment.getPeriodEnd(records_mode, page_index, getActivity()).getTimeInMillis(),
                "start_time", records_filter);
        // Parallel lists: entry i of times and entry i of severities describe the same log.
        List<Long> times = new ArrayList<>();
        List<Integer> severities = new ArrayList<>();

        // The scale preference is stored as a string, so it is parsed, with "0" as the default;
        // value 1 selects the 0 to 5 range further down.
        int severityScale = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getActivity().getString(R.string.pref_key_severity_scale), "0"));

        if (logs != null) {
            // Column 1 holds milliseconds and is divided by 1000. For example, 86,400,000 ms
            // becomes 86,400 s, the same unit as the domain boundaries and the label formatter.
            while (logs.moveToNext()) {
                //store time in seconds
                times.add(logs.getLong(1)/1000);
                severities.add((Utility.convertScaleValue(logs.getInt(3), severityScale)));
            }

            // The cursor is closed before the adapter that produced it.
            logs.close();
        }
        dba.close();

        // create a series of severities over time to plot:
        SimpleXYSeries severitySeries = new SimpleXYSeries(times, severities, "");

        //make the values not format into scientific notation
        plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new DecimalFormat("0"));

        // Dashed black grid lines on the over-line background colour.
        plot.getGraph().getGridBackgroundPaint().setColor(getResources().getColor(R.color.graph_over_line));
        plot.getGraph().getDomainGridLinePaint().setColor(Color.BLACK);
        plot.getGraph().getDomainGridLinePaint().setPathEffect(new DashPathEffect(new float[]{1, 1}, 1));
        plot.getGraph().getRangeGridLinePaint().setColor(Color.BLACK);
        plot.getGraph().getRangeGridLinePaint().setPathEffect(new DashPathEffect(new float[]{1, 1}, 1));
        plot.getGraph().getDomainOriginLinePaint().setColor(Color.BLACK);
        plot.getGraph().getRangeOriginLinePaint().setColor(Color.BLACK);

        Paint paint = new Paint();
        // Fill is drawn partly transparent (100 of 255) under the line.
        paint.setAlpha(100);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The gradient ends at three quarters of the screen height, so a 1920 px tall display
        // gives 480 × 3 = 1440. CLAMP keeps the end colours beyond y 200 and 1440.
        int height = (size.y / 4) * 3;
        paint.setShader(new LinearGradient(0, 200, 0, height, Color.RED, getResources().getColor(R.color.graph_under_line), Shader.TileMode.CLAMP));

        //set colors for line, vertices and fill
        LineAndPointFormatter lpFormatter = new LineAndPointFormatter(getResources().getColor(R.color.graph_line),
                getResources().getColor(R.color.graph_line),
                getResources().getColor(R.color.graph_over_line), null);
        // The custom gradient paint replaces the formatter's own fill paint.
        lpFormatter.setFillPaint(paint);
        lpFormatter.getVertexPaint().setStrokeWidth(10f);
        lpFormatter.getVertexPaint().setStrokeJoin(Paint.Join.MITER);
        lpFormatter.getVertexPaint().setColor(getActivity().getResources().getColor(R.color.graph_vertices));
        plot.getGraph().setPaddingRight(2);

        //fill in the point to y-values
        plot.addSeries(severitySeries, lpFormatter);
        // Number of x-axis subdivisions depends on the period; see getNumOfDivisions.
        plot.setDomainStep(StepMode.SUBDIVIDE, getNumOfDivisions());
        plot.setRangeLabel(getActivity().getResources().getString(R.string.severity));
        // Fixed range 0 to 10 with 11 subdivisions gives one tick per whole severity. With scale 1
        // it is 0 to 5 with 6 subdivisions.
        int rangeMax = 10;
        int rangeStep = 11;
        if (severityScale == 1){
            rangeMax = 5;
            rangeStep = 6;
        }

        plot.setRangeBoundaries(0, rangeMax, BoundaryMode.FIXED);
        plot.setRangeStep(StepMode.SUBDIVIDE, rangeStep);

        //define x-axis
        if (records_mode != RecordsListFragment.KEY_RECORDS_MODE_ALL) {
            // For a period page the x-axis spans the whole period in seconds, even when it holds
            // few or no logs.
            plot.setDomainBoundaries(RecordsListFragment.getPeriodStart(records_mode, page_index, getActivity()).getTimeInMillis()/1000, RecordsListFragment.getPeriodEnd(records_mode, page_index, getActivity()).getTimeInMillis()/1000, BoundaryMode.FIXED);
        } else if (times.size() == 1){

            //set the x-axis bounds to be +/- 1 year
            long lower_x = times.get(0) - (365*24*60*60);
            long upper_x = times.get(0) + (365*24*60*60);

            plot.setDomainBoundaries(lower_x, upper_x, BoundaryMode.FIXED);

        }
        plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("0"));

        //format the domain values as dates
        plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new Format() {
            @Override
            public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                // The pattern is looked up per label from the current records_mode.
                SimpleDateFormat sdf;
                sdf = getDateFormat();

                long timestamp = ((Number) object).longValue() * 1000;
                Date date = new Date(timestamp);
                return sdf.format(date, buffer, field);
            }

            @Override
            public Object parseObject(String string, ParsePosition position) {
                // Labels are only formatted, never parsed, so parsing returns null.
                return null;
            }
        });


        averageMoodLayout = rootView.findViewById(R.id.layout_averageMood);
        averageEventTextView = rootView.findViewById(R.id.textView_averageSeverity);
        averageDurationTextView = rootView.findViewById(R.id.textView_averageDuration);
        totalEventsTextView = rootView.findViewById(R.id.textView_total);

        //selection of the logs in the current period
        String selection = records_filter + "(" + "start_time" + " BETWEEN " + RecordsListFragment.getPeriodStart(records_mode, page_index, getActivity()).getTimeInMillis() +
                " AND " + RecordsListFragment.getPeriodEnd(records_mode, page_index, getActivity()).getTimeInMillis() +
                ")";

        showAverageMood(selection);

        return rootView;
    }

    /**
     * Subdivision count per mode: all 6, month 10, week 7, year 12 above JELLY_BEAN and otherwise
     * 6. Any other mode keeps 6.
     */
    private int getNumOfDivisions() {
        int num_of_divisions = 6;

        switch (records_mode) {

            case RecordsListFragment.KEY_RECORDS_MODE_ALL:
                num_of_divisions = 6;
                break;
            case RecordsListFragment.KEY_RECORDS_MODE_YEAR:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
                    num_of_divisions = 12;
                break;
            case RecordsListFragment.KEY_RECORDS_MODE_MONTH:
                num_of_divisions = 10;
                break;
            case RecordsListFragment.KEY_RECORDS_MODE_WEEK:
                num_of_divisions = 7;
                break;
        }

        return num_of_divisions;
    }

    /**
     * Shows average severity, average duration and the total log count for the selection when the
     * show-average setting is on, and otherwise hides the layout.
     */
    private void showAverageMood(String sqlFilter) {
        Utility.log("AVGZ", "show average");
        if(SettingsHelper.getShowAverage(requireContext())) {
            //average severity, average duration, total number of logs for filter
            float averageDuration;


            //get the average
            DBAdapter dba = new DBAdapter(getActivity());
            dba.open();

            String severityString = requireContext().getString(R.string.average_severity_colon) + " ";
            severityString += dba.getAverageSeverityForSelection(requireContext(), sqlFilter);

            // The same average feeds both the cleaned duration value and its time unit label.
            averageDuration = dba.getAverageDuration(sqlFilter);
            String averageDurationString = requireContext().getString(R.string.average_duration) + ": ";
            averageDurationString += (Utility.getCleanDuration(averageDuration)) + " " + Utility.getTimeLabel(averageDuration, getActivity());

            String totalEventsString = requireContext().getString(R.string.total_headaches)+ ": ";
            totalEventsString += dba.getTotalNumberOfLogsForSelection(sqlFilter);
            // The database is closed after all three queries, before the views are updated.
            dba.close();



            totalEventsTextView.setText(totalEventsString);
            averageEventTextView.setText(severityString);
            averageDurationTextView.setText(averageDurationString);
            averageMoodLayout.setVisibility(View.VISIBLE);
        } else {
            averageMoodLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the date pattern for x-axis labels: year for all time, month name for year, day of
     * month for month, day name for week. The year pattern is also the fallback for any other
     * mode.
     */
    private SimpleDateFormat getDateFormat() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());

        switch (records_mode) {

            case RecordsListFragment.KEY_RECORDS_MODE_ALL:
                sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
                break;
            case RecordsListFragment.KEY_RECORDS_MODE_YEAR:
                // Uses the same API split as getNumOfDivisions, so the label pattern matches the
                // 12 or 6 subdivisions.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
                    sdf = new SimpleDateFormat("MMMMM", Locale.getDefault());
                else
                    sdf = new SimpleDateFormat("MMM", Locale.getDefault());
                break;
            case RecordsListFragment.KEY_RECORDS_MODE_MONTH:
                sdf = new SimpleDateFormat("d", Locale.getDefault());
                break;
            case RecordsListFragment.KEY_RECORDS_MODE_WEEK:
                sdf = new SimpleDateFormat("E", Locale.getDefault());
                break;
        }

        return sdf;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time, with a message naming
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
        super.onDetach();
        // Cleared so that later clicks do not call into a detached activity; both click handlers
        // check for null.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Only the new-log button registers this fragment as a click listener, so every click logs
        // the analytics event and then asks the host to open the new-log screen.
        AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics, "navigation", "new_log_from_graph");
        if (mListener != null)
            mListener.onFragmentNavigation(MainActivity.NAV_INDEX_NEW);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Adds nothing itself; action_add is handled in onOptionsItemSelected.
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true to consume the event even when no listener is attached.
        if (item.getItemId() == R.id.action_add) {
            if (mListener != null)
                mListener.onFragmentNavigation(MainActivity.NAV_INDEX_NEW);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Implemented by the host activity, which receives a navigation index such as
     * MainActivity.NAV_INDEX_NEW.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentNavigation(int fragmentID);
    }


}
