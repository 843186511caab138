/*
 * Shows statistics for one tag: its label in the title, the total number of logs, the date of the
 * latest log, and average severity and duration. newInstance puts the tag kind key and id into the
 * arguments, and onCreate reads them back. onCreateView opens a DBAdapter, runs each lookup with
 * that pair and closes it. Rows whose value is zero or less are hidden rather than shown empty.
 * The hosting activity must implement OnFragmentInteractionListener, which onAttach checks.
 */
package lorlelix.andrew.headachelog;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

/**
 * TagStatistics overview Fragment displays all appropriate statistics and graphs for a given tag
 */
public class TagStatsFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    /**
     * Bundle keys shared by newInstance and onCreate.
     */
    private static final String ARG_TAG_ID = "param1";
    private static final String ARG_TAG_TYPE = "param2";

    /**
     * Tag id and TagHelper kind key, read in onCreate; each lookup in onCreateView takes both.
     */
    private int passedTagId;
    private int passedTagTypeKey;
    private FirebaseAnalytics mFirebaseAnalytics;

    public TagStatsFragment() {
        // Required empty public constructor
    }

    /**
     * The id is stored as a long and narrowed to int in onCreate.
     */
    public static TagStatsFragment newInstance(int tagType, long tagId) {
        TagStatsFragment fragment = new TagStatsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TAG_TYPE, tagType);
        args.putLong(ARG_TAG_ID, tagId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the fragment take part in the options menu; the two menu overrides only defer to
        // the superclass.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            passedTagTypeKey = getArguments().getInt(ARG_TAG_TYPE);
            passedTagId = (int) getArguments().getLong(ARG_TAG_ID);
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_tag_details, container, false);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Opened here and closed only after the last lookup, so every query below runs on the open
        // adapter.
        DBAdapter db = new DBAdapter(getActivity());
        db.open();

        //populate title bar
        TextView title = v.findViewById(R.id.textView_tag_stats_title);
        String tagName = db.getTagLabel(passedTagTypeKey, passedTagId);

        title.setText(tagName + " " + getActivity().getString(R.string.statistics));

        //populate total stats
        TextView totalLogs = v.findViewById(R.id.textView_total_logs);
        totalLogs.setText("" + db.getTotalNumberOfLogsForTag(passedTagTypeKey, passedTagId));

        //populate most recent log by parsing result and formatting date correctly
        long mostRecentMilli = db.getMostRecentLogForTag(passedTagTypeKey, passedTagId);
        TextView last = v.findViewById(R.id.textView_lastLog);
        // A result of 0 or less is taken as no logs and hides the whole row.
        if (mostRecentMilli > 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(mostRecentMilli);
            String date = Utility.getDateFormat(getActivity()).format(c.getTime());
            last.setText(date);
        } else {
            //hide most recent display
            v.findViewById(R.id.linearLayout_mostRecent).setVisibility(View.GONE);
        }


        //populate averages
        float averageSeverity = db.getAverageSeverityForTag(passedTagTypeKey, passedTagId, "severity");
        // An average of 0 or less hides the row, as for the most recent log.
        if (averageSeverity > 0) {
            //adjust for user defined upper maximum
            String severityScale = settings.getString(getActivity().getString(R.string.pref_key_severity_scale), "0");

            // Scale preference "1" halves the stored average, e.g. 7.5 shows as 3.75; any other
            // number leaves it as it is, and a non-numeric value throws NumberFormatException.
            if (Integer.parseInt(severityScale) == 1) {
                averageSeverity = averageSeverity / 2;
            }

            String severityReturn = "" + Utility.round(averageSeverity, 2);
            TextView average = v.findViewById(R.id.textView_averageSeverity);
            average.setText(severityReturn);
        } else {
            //hide average severity display
            v.findViewById(R.id.linearLayout_avgSeverity).setVisibility(View.GONE);
        }

        // The same helper averages the duration column when given its name, and the result is
        // shown with an "h" suffix, e.g. 2.5h.
        float averageDuration = db.getAverageSeverityForTag(passedTagTypeKey, passedTagId, "duration");
        if (averageDuration > 0) {
            TextView duration = v.findViewById(R.id.textView_averageDuration);
            duration.setText(Utility.round(averageDuration, 2) + "h");
        } else {
            //hide average duration display
            v.findViewById(R.id.linearLayout_avgDuration).setVisibility(View.GONE);
        }

        db.close();
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Throws with a message naming the activity when it does not implement the interface;
            // onDetach clears the reference again.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    //interface for Activity interaction
    public interface OnFragmentInteractionListener {
        void onFragmentNavigation(int pageCode);
    }
}
