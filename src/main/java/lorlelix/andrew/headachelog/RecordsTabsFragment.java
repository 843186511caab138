/*
 * Shows headache records as a horizontally swiped pager of period pages. Each page is a list,
 * graph or calendar child fragment for one week, month, year or all records, chosen by the
 * activity's toolbar spinner. The time mode and view mode are saved in default shared preferences
 * and restored in onCreateView. Every change goes through updateRecordsFragment, which installs a
 * fresh adapter so all pages are rebuilt with the current mode and filter string. These changes
 * are a spinner pick, a menu choice, a new filter, a sorting change or the show-average toggle.
 * The options menu is rebuilt from the view mode and filter state, and spreadsheet export uses the
 * period of the page on screen.
 */
package lorlelix.andrew.headachelog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class RecordsTabsFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    public static final String TAG = "RecordsTabsFragment";

    /**
     * View-mode values are saved as integers under pref_key_records_view_mode, so renumbering them
     * changes what a stored preference means.
     */
    static final int KEY_VIEW_MODE_CALENDAR = 2;
    private static final int KEY_VIEW_MODE_GRAPH = 1;
    private static final int KEY_VIEW_MODE_LIST = 0;

    /**
     * Page position p stands for period offset p - MID_PAGE, so position 500 is the current
     * period, 499 the one before and 501 the one after. That allows about 500 swipes back and 499
     * forward.
     */
    private static final int NUM_OF_PAGES = 1000;
    private static final int MID_PAGE = NUM_OF_PAGES / 2;

    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_RECORDS_MODE = "param1";
    private static final String ARG_PARAM2 = "param2";

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Index into the date_range_spinner entries, used directly as the records mode passed to child
     * pages and to the period helpers.
     */
    private int recordsTimeMode = 0;
    private Spinner spinner;
    private OnFragmentInteractionListener mListener;
    int recordsViewMode = KEY_VIEW_MODE_LIST;

    /**
     * A null mFilterArray means no filter is active and selects the plain filter icon.
     * mFilterString is its database form handed to pages and export: null before updateFilter runs
     * and empty after a filter is cleared.
     */
    private ArrayList<ArrayList<Integer>> mFilterArray = null;
    private String mFilterString = null;

    public RecordsTabsFragment() {
        // Required empty public constructor
    }


    /**
     * The records mode stored here is read in onCreate but replaced in onCreateView by the saved
     * preference.
     */
    public static RecordsTabsFragment newInstance(int recordsMode, String param2) {
        RecordsTabsFragment fragment = new RecordsTabsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_RECORDS_MODE, recordsMode);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            recordsTimeMode = getArguments().getInt(ARG_RECORDS_MODE);
        }

        // Created once here because it needs a context; every analytics call in this class reuses
        // it.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(requireActivity());
        // Replaces any value taken from the arguments; with nothing saved the mode becomes 0.
        recordsTimeMode = sharedPref.getInt(
                requireActivity().getString(R.string.pref_key_last_records_mode),
                0);

        recordsViewMode = sharedPref.getInt(
                requireActivity().getString(R.string.pref_key_records_view_mode),
                KEY_VIEW_MODE_LIST);

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_records_tabs, container, false);

        mViewPager = v.findViewById(R.id.pager);

        // features menu spinner
        spinner = requireActivity().findViewById(R.id.spinner_nav);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(requireActivity(),
                R.array.date_range_spinner, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.toolbar_spinner_dropdown);
        spinner.setAdapter(adapter);
        // The listener is attached before the saved selection is applied, so a selection callback
        // goes through onItemSelected and keeps the preference in step.
        spinner.setOnItemSelectedListener(this);
        spinner.setSelection(recordsTimeMode);
        // Builds the pager right away so pages exist without waiting for a spinner callback.
        updateRecordsFragment();

        return v;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
        // pos indexes the spinner array, so the order of date_range_spinner must match the
        // RecordsListFragment mode constants.
        recordsTimeMode = pos;
        AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics,
                "navigation",
                "records_mode_"
                        + RecordsListFragment.getRecordsMode(recordsTimeMode));
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(requireActivity());
        // Saved so the next onCreateView restores the same period type.
        sharedPref.edit().putInt(
                requireActivity().getString(R.string.pref_key_last_records_mode),
                recordsTimeMode).apply();

        updateRecordsFragment();
    }

    void updateRecordsFragment() {
        Utility.log("FRAGZ", "updateRecordsFragment()");
        // A new adapter is built on every update. Together with getItemPosition returning
        // POSITION_NONE, this discards old pages so each one is recreated with the current mode,
        // filter and settings.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // fix for invisible items in Tabs titles
        Animation a = AnimationUtils.loadAnimation(requireActivity(), R.anim.fade_in);
        mViewPager.startAnimation(a);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Adds NUM_OF_PAGES + 1 to baseId, taking this new adapter from 0 to 1001.
        mSectionsPagerAdapter.notifyChangeInPosition(1);
        mSectionsPagerAdapter.notifyDataSetChanged();
        // Returns to the current period at offset 0. In all-records mode the count is 1, and
        // ViewPager clamps the position to page 0.
        mViewPager.setCurrentItem(MID_PAGE, true);

        // manage spinner visibility for calendar
        switch (recordsViewMode) {
            case KEY_VIEW_MODE_LIST:
                spinner.setVisibility(View.VISIBLE);
                break;
            case KEY_VIEW_MODE_GRAPH:
                spinner.setVisibility(View.VISIBLE);
                break;
            case KEY_VIEW_MODE_CALENDAR:
                spinner.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the filter, converts it to its string form through a short-lived database connection,
     * rebuilds the pages and refreshes the menu so the filter icon matches. Passing null clears
     * the filter.
     */
    void updateFilter(ArrayList<ArrayList<Integer>> filterArray) {
        mFilterArray = filterArray;

        if (filterArray != null) {
            final DBAdapter db = new DBAdapter(requireActivity());
            db.open();
            mFilterString = db.convertFilterArrayToString(filterArray);
            db.close();
        } else {
            mFilterString = "";
        }

        updateRecordsFragment();
        // Invalidating makes onCreateOptionsMenu run again and pick menu_filter or
        // menu_filter_selected.
        requireActivity().invalidateOptionsMenu();
    }

    /**
     * Rebuilds every page so each one is created after the sorting preference has changed.
     */
    void updateSorting() {
        updateRecordsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener; otherwise attaching fails with a
            // message naming the context.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that dialog callbacks, which check for null, do nothing after the fragment
        // leaves its activity.
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The rating check runs on every start, and the prompt appears only when AppRatingManager
        // agrees.
        appRatingPrompt();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings back the shared spinner that onStop hid, except in calendar mode where it stays
        // hidden.
        if (recordsViewMode != KEY_VIEW_MODE_CALENDAR) {
            requireActivity().findViewById(R.id.spinner_nav).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the activity's spinner while this fragment is stopped; onResume shows it again.
        requireActivity().findViewById(R.id.spinner_nav).setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_icon_menu, menu);

        // switch to change view when visibility changes
        switch (recordsViewMode) {
            case KEY_VIEW_MODE_LIST:
                inflater.inflate(R.menu.graph, menu);
                inflater.inflate(R.menu.calendar, menu);
                inflater.inflate(R.menu.sort_menu_item, menu);
                break;
            case KEY_VIEW_MODE_GRAPH:
                inflater.inflate(R.menu.list_icon, menu);
                inflater.inflate(R.menu.calendar, menu);
                break;
            case KEY_VIEW_MODE_CALENDAR:
                inflater.inflate(R.menu.graph, menu);
                inflater.inflate(R.menu.list_icon, menu);
                break;
            default:
                break;
        }

        inflater.inflate(R.menu.show_stats, menu);
        // The menu resource cannot know the saved preference, so the show-average check state is
        // set from settings after inflation.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.action_showAverage) {
                menu.getItem(i).setChecked(SettingsHelper.getShowAverage(requireContext()));
            }
        }

        // switch to change filter icon when filter is active
        if (mFilterArray == null) {
            inflater.inflate(R.menu.menu_filter, menu);
        } else {
            inflater.inflate(R.menu.menu_filter_selected, menu);
        }
        // always an extra menu item
        menu.add(Menu.NONE, Menu.NONE, 60, R.string.export_spreadsheet);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(requireActivity());

        switch (item.getItemId()) {
            // Export needs premium and the permission. A non-premium user gets an upgrade prompt,
            // and a missing permission opens the permission dialog instead of exporting.
            case Menu.NONE: // spreadsheet
                if (MainActivity.getIsPremium()) {
                    if (!PermissionHelper.isPermissionGranted(requireContext())) {
                        PermissionHelper.showPermissionsDialog(requireActivity(),
                                0);
                    } else {
                        AlertDialog.Builder prompt =
                                new AlertDialog.Builder(requireContext());
                        prompt.setTitle(getString(R.string.export_spreadsheet));
                        prompt.setMessage(getResources().getText(R.string.records_export_msg));

                        prompt.setPositiveButton(
                                getString(R.string.csv),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Type 0 is saved for CSV here, and the TSV button saves
                                        // 1, before exporting.
                                        SettingsHelper.setSpreadsheetType(requireContext(),
                                                0);
                                        AnalyticsHelper.logAnalytic(requireContext(),
                                                mFirebaseAnalytics,
                                                "log_management",
                                                "export_records_as_csv");
                                        // The period comes from the page on screen: current item
                                        // 498 gives offset -2, two periods before the current one.
                                        Calendar start = RecordsListFragment.getPeriodStart(
                                                recordsTimeMode,
                                                mViewPager.getCurrentItem() - MID_PAGE,
                                                requireActivity());
                                        Calendar end = RecordsListFragment.getPeriodEnd(
                                                recordsTimeMode,
                                                mViewPager.getCurrentItem() - MID_PAGE,
                                                requireActivity());

                                        // Exports records between the period start and end, sorted
                                        // by start_time and limited by the active filter string.
                                        FileHelper.exportSpreadsheet(requireContext(),
                                                start.getTimeInMillis(), end.getTimeInMillis(),
                                                "start_time",
                                                mFilterString);
                                    }
                                });

                        prompt.setNegativeButton(
                                getString(R.string.tsv),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        SettingsHelper.setSpreadsheetType(requireContext(),
                                                1);
                                        AnalyticsHelper.logAnalytic(requireContext(),
                                                mFirebaseAnalytics,
                                                "log_management",
                                                "export_records_as_tsv");
                                        Calendar start = RecordsListFragment.getPeriodStart(
                                                recordsTimeMode,
                                                mViewPager.getCurrentItem() - MID_PAGE,
                                                requireActivity());
                                        Calendar end = RecordsListFragment.getPeriodEnd(
                                                recordsTimeMode,
                                                mViewPager.getCurrentItem() - MID_PAGE,
                                                requireActivity());

                                        FileHelper.exportSpreadsheet(requireContext(),
                                                start.getTimeInMillis(), end.getTimeInMillis(),
                                                "start_time",
                                                mFilterString);
                                    }
                                });

                        prompt.setNeutralButton(
                                getResources().getText(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                });
                        prompt.show();
                    }
                } else {
                    AlertDialog.Builder checkUpgrade = new AlertDialog.Builder(requireActivity());
                    checkUpgrade.setTitle(requireActivity().getResources()
                            .getString(R.string.upgrade_prompt_title));
                    checkUpgrade.setMessage(requireActivity().getResources()
                            .getString(R.string.upgrade_prompt_msg));

                    checkUpgrade.setPositiveButton(
                            requireActivity().getResources().getString(R.string.upgrade_prompt_upgrade),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The listener may be null if the fragment was detached while
                                    // the dialog was open.
                                    if (mListener != null) {
                                        mListener.onUpgradeAttempt();
                                    }
                                }
                            });

                    checkUpgrade.setNegativeButton(
                            requireActivity().getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                    checkUpgrade.show();
                }
                // Returns without calling super, unlike the view and settings cases, which break
                // and fall through to super.
                return true;
            case R.id.action_add:
                if (mListener != null) {
                    mListener.onFragmentNavigation(MainActivity.NAV_INDEX_NEW);
                }
                return true;
            case R.id.action_graph:
                AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics,
                        "navigation",
                        "view_graph");
                // Each view switch saves the mode, rebuilds the pages and refreshes the menu so
                // the icon for the new current mode disappears.
                recordsViewMode = KEY_VIEW_MODE_GRAPH;
                sharedPref.edit().putInt(
                        requireActivity().getString(R.string.pref_key_records_view_mode),
                        recordsViewMode).apply();
                updateRecordsFragment();
                requireActivity().invalidateOptionsMenu();
                break;
            case R.id.action_list_view:
                AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics,
                        "navigation",
                        "view_list");
                recordsViewMode = KEY_VIEW_MODE_LIST;
                sharedPref.edit().putInt(
                        requireActivity().getString(R.string.pref_key_records_view_mode),
                        recordsViewMode).apply();
                updateRecordsFragment();
                requireActivity().invalidateOptionsMenu();
                break;
            case R.id.action_calendar_view:
                AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics,
                        "navigation",
                        "view_calendar");
                recordsViewMode = KEY_VIEW_MODE_CALENDAR;
                // Calendar pages work per month, so the spinner, which is hidden in this mode, is
                // moved to the month entry.
                spinner.setSelection(RecordsListFragment.KEY_RECORDS_MODE_MONTH, true);
                sharedPref.edit().putInt(
                        requireActivity().getString(R.string.pref_key_records_view_mode),
                        recordsViewMode).apply();
                updateRecordsFragment();
                requireActivity().invalidateOptionsMenu();
                break;
            case R.id.action_filter:
                // The current filter is passed in so the dialog can open with the existing
                // selection.
                FilterDialogFragment.newInstance(mFilterArray)
                        .show(requireFragmentManager(), "");
                break;
            case R.id.action_sort:
                // Opens the sorting dialog preset to the saved sorting type, 0 when none is saved.
                int savedType = sharedPref.getInt(requireActivity()
                        .getString(R.string.pref_key_sorting_preference), 0);
                SortingDialogFragment.newInstance(savedType).show(
                        requireFragmentManager(), "");
                break;
            case R.id.action_showAverage:
                // isChecked still holds the old state here. The new value is its negation: it is
                // saved, then mirrored on the item, and the pages rebuild to show or hide the
                // average.
                if (!item.isChecked()) {
                    AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics,
                            "settings",
                            "show_average_enable");
                } else {
                    AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics,
                            "settings",
                            "show_average_disable");
                }
                SettingsHelper.setShowAverage(requireContext(), !item.isChecked());
                item.setChecked(!item.isChecked());
                updateRecordsFragment();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    private void appRatingPrompt() {
        final Activity mActivity = requireActivity();
        if (AppRatingManager.shouldPrompt(mActivity)) {
            AppRatingManager.showRatingPrompt(mActivity);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentNavigation(int mode);
        void onUpgradeAttempt();
    }

    /**
     * A {@link FragmentStatePagerAdapter} that returns a list, graph or calendar fragment for each period page.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        private long baseId = 0;
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (recordsViewMode) {
                case KEY_VIEW_MODE_LIST:
                    spinner.setVisibility(View.VISIBLE);
                    fragment = RecordsListFragment.newInstance(recordsTimeMode,
                            MainActivity.NAV_INDEX_RECORDS, position - MID_PAGE, mFilterString);
                    break;
                case KEY_VIEW_MODE_GRAPH:
                    spinner.setVisibility(View.VISIBLE);
                    fragment = RecordsGraphFragment.newInstance(recordsTimeMode,
                            MainActivity.NAV_INDEX_RECORDS, position - MID_PAGE, mFilterString);
                    break;
                case KEY_VIEW_MODE_CALENDAR:
                    spinner.setVisibility(View.GONE);
                    fragment = RecordsCalendarFragment.newInstance(
                            recordsTimeMode,
                            MainActivity.NAV_INDEX_RECORDS,
                            position - MID_PAGE,
                            mFilterString);
                    break;
                default:
                    spinner.setVisibility(View.VISIBLE);
                    fragment = RecordsListFragment.newInstance(recordsTimeMode,
                            MainActivity.NAV_INDEX_RECORDS, position - MID_PAGE, mFilterString);
                    break;
            }
            return fragment;

        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop every existing page instead of reusing
            // it.
            return POSITION_NONE;
        }

        void notifyChangeInPosition(int n) {
            baseId += NUM_OF_PAGES + n;
        }

        @Override
        public int getCount() {
            // All-records mode has a single page at position 0, so its child gets offset -500.
            if (recordsTimeMode == RecordsListFragment.KEY_RECORDS_MODE_ALL) {
                return 1;
            }
            return NUM_OF_PAGES;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Calendar start = RecordsListFragment.getPeriodStart(recordsTimeMode,
                    position - MID_PAGE, requireActivity());
            Calendar end = RecordsListFragment.getPeriodEnd(recordsTimeMode,
                    position - MID_PAGE, requireActivity());
            switch (recordsTimeMode) {
                case RecordsListFragment.KEY_RECORDS_MODE_ALL:
                    return requireActivity().getResources().getString(R.string.all_records);
                case RecordsListFragment.KEY_RECORDS_MODE_WEEK:
                    DateFormat df = new SimpleDateFormat("EEE, MMM dd", Locale.getDefault());
                    return df.format(start.getTime()) + " - " + df.format(end.getTime());
                case RecordsListFragment.KEY_RECORDS_MODE_MONTH:
                    DateFormat df2 = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
                    return df2.format(start.getTime());

                case RecordsListFragment.KEY_RECORDS_MODE_YEAR:
                    return start.get(Calendar.YEAR) + " "
                            + requireActivity().getResources().getString(R.string.records);
                default:
                    return requireActivity().getResources().getString(R.string.page) + ": "
                            + (position - MID_PAGE);
            }
        }
    }
}
