/*
 * Home screen that shows summary statistics read through DBAdapter, with one preference per
 * statistic that can hide its row. It also hosts two floating buttons. The new-log button asks the
 * host activity to navigate through OnFragmentInteractionListener. The timer button starts
 * HeadacheTimerService and hides itself. While a timer runs, a local broadcast receiver waits for
 * the cancel message and calls headacheCancelled to bring the button and its margin back. On the
 * first launch, onCreate seeds default tags through the tag content provider, and each view
 * creation adds or removes the ad fragment according to MainActivity.showAds.
 */
package lorlelix.andrew.headachelog;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.Locale;

/**
 *  Class that shows the homescreen fragment of nav drawer.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle key under which newInstance stores its first argument and onCreate reads it back into
     * mParam1.
     */
    private static final String ARG_PARAM1 = "param1";
    private String mParam1;
    private OnFragmentInteractionListener mListener;
    /**
     * Kept as a field because the click animation, onCreateView and headacheCancelled all change
     * its visibility.
     */
    private FloatingActionButton timerFab;
    /**
     * Wraps the buttons; its bottom margin is set to the single gap while the timer button is
     * hidden and to the double gap when it is shown.
     */
    private LinearLayout fabContainer;
    /**
     * At most one registered cancel receiver; registerForTimerCancelEvent replaces it, and
     * headacheCancelled and onDetach unregister it.
     */
    private BroadcastReceiver receiver;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        // Only param1 is put into the arguments bundle, so it survives the fragment being
        // recreated by the framework.
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes the framework call onCreateOptionsMenu, which adds the share item.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
        }

        // Runs in onCreate, after attachment, because initializeApp needs getActivity() for
        // preferences and the content resolver.
        initializeApp();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        fabContainer = rootView.findViewById(R.id.fab_new_log_container);
        FloatingActionButton fabNewLog = rootView.findViewById(R.id.fab_new_log);
        fabNewLog.setOnClickListener(this);
        timerFab = rootView.findViewById(R.id.fab_start_timer);
        timerFab.setOnClickListener(this);
        if (!SettingsHelper.showTimerButton(requireContext())
                || SettingsHelper.getHeadacheTimer(requireContext()) != 0) {

            // Start timer again if it was running when activity was destroyed
            if (SettingsHelper.getHeadacheTimer(requireContext()) != 0)
                getActivity().startService(new Intent(getActivity(), HeadacheTimerService.class));

            // Fix button margin
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) fabContainer.getLayoutParams();
            // Only the bottom margin changes; the other three are copied from the current params,
            // and headacheCancelled later sets it to the double-gap dimension.
            params.setMargins(params.leftMargin,
                    params.topMargin,
                    params.rightMargin,
                    (int) getResources().getDimension(R.dimen.fab_gap_margin)); // left, top, right, bottom
            fabContainer.setLayoutParams(params);

            // Hide the timer button if it is disabled or a headache is running
            timerFab.setVisibility(View.INVISIBLE);
        }

        // Checks if ads are enabled and need to be added to the fragment.
        if (MainActivity.showAds) {
            // showAds uses replace, so recreating the view does not stack a second ad fragment in
            // ad_container.
            showAds();
        } else {
            removeAds();
        }

        AppRatingManager.trackAppLaunch(getActivity());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Open the database and get all stats for the home screen
        DBAdapter db = new DBAdapter(getActivity());
        // The database stays open for every statistic query below and is closed just before the
        // update check.
        db.open();

        // Sets the total logs stat
        if (pref.getBoolean(getActivity().getString(R.string.pref_key_home_screen_total_logs), true))
            ((TextView) rootView.findViewById(R.id.textView_total_logs)).setText("" + db.getTotalNumberOfLogs());
        else {
            rootView.findViewById(R.id.linearLayout_totalHeadache).setVisibility(View.GONE);
        }

        // Sets the most recent log stat
        long mostRecentLog = db.getMostRecentLog();
        // A value of zero or less is treated as no logs, and the date rows are hidden in the else
        // branch.
        if (mostRecentLog > 0) {
            Calendar mostRecent = Calendar.getInstance(Locale.getDefault());
            mostRecent.setTimeInMillis(mostRecentLog);
            if (pref.getBoolean(getActivity().getString(R.string.pref_key_home_screen_most_recent), true))
                ((TextView) rootView.findViewById(R.id.textView_lastLog)).
                        setText(
                                (Utility.getDateFormat(getActivity()))
                                        .format(mostRecent.getTime()));
            else {
                rootView.findViewById(R.id.viewDivider_mostRecent).setVisibility(View.GONE);
                rootView.findViewById(R.id.linearLayout_mostRecent).setVisibility(View.GONE);
            }

            // Sets the number of days since last headache stat
            if (pref.getBoolean(getActivity().getString(R.string.pref_key_home_screen_days_since), true)) {
                Calendar today = Calendar.getInstance();
                // The calendar is reused only to hold the elapsed milliseconds between the newest
                // log and now.
                today.setTimeInMillis(today.getTimeInMillis() - mostRecent.getTimeInMillis());

                // Integer division drops partial days. For example, 47 hours is 169,200,000 ms,
                // which gives 1 and the singular label, and anything under 24 hours shows 0 days.
                long daysSinceLastLog = (today.getTimeInMillis() / 1000 / 60 / 60 / 24);
                String daysLabel = daysSinceLastLog + " " + getActivity().getString(R.string.days);
                if (daysSinceLastLog == 1)
                    daysLabel = daysSinceLastLog + " " + getActivity().getString(R.string.day);

                ((TextView) rootView.findViewById(R.id.textView_daysSince)).setText(daysLabel);
            } else {
                rootView.findViewById(R.id.viewDivider_headacheFree).setVisibility(View.GONE);
                rootView.findViewById(R.id.linearLayout_headacheFree).setVisibility(View.GONE);
            }
        } else {
            // Hides this stats if no logs are in the database
            rootView.findViewById(R.id.viewDivider_headacheFree).setVisibility(View.GONE);
            rootView.findViewById(R.id.linearLayout_headacheFree).setVisibility(View.GONE);
            rootView.findViewById(R.id.viewDivider_mostRecent).setVisibility(View.GONE);
            rootView.findViewById(R.id.linearLayout_mostRecent).setVisibility(View.GONE);
        }

        // Sets the average severity stat
        if (pref.getBoolean(getActivity().getString(R.string.pref_key_home_screen_average_severity), true)) {
            float average = db.getAverageSeverity();

            // Check the severity scale selected in settings to convert the average severity if need to
            if (Integer.parseInt(pref.getString(getActivity().getString(R.string.pref_key_severity_scale), "0")) == 1)
                average = average / 2;
            String averageString = "" + Utility.round(average, 2);
            ((TextView) rootView.findViewById(R.id.textView_averageSeverity)).setText(averageString);
        } else {
            rootView.findViewById(R.id.viewDivider_avgSeverity).setVisibility(View.GONE);
            rootView.findViewById(R.id.linearLayout_avgSeverity).setVisibility(View.GONE);
        }

        // Sets the average duration stat
        if (pref.getBoolean(getActivity().getString(R.string.pref_key_home_screen_average_duration), true)) {
            // Passes null where the calendar screen passes a start_time selection string; the
            // value is split into a number and a unit label by Utility.
            float average = db.getAverageDuration(null);
            String averageString = Utility.getCleanDuration(average) + " " + Utility.getTimeLabel(average, getActivity());
            ((TextView) rootView.findViewById(R.id.textView_averageDuration)).setText(averageString);
        } else {
            rootView.findViewById(R.id.viewDivider_avgDuration).setVisibility(View.GONE);
            rootView.findViewById(R.id.linearLayout_avgDuration).setVisibility(View.GONE);
        }

        // Sets the most common pain stat
        String pain = db.getMostCommonTag(TagHelper.KEY_PAIN);
        if (pref.getBoolean(getActivity().getString(R.string.pref_key_home_screen_common_pain), true) && pain != null)
            ((TextView) rootView.findViewById(R.id.textView_mostCommonPain)).setText(pain);
        else {
            rootView.findViewById(R.id.viewDivider_commonPain).setVisibility(View.GONE);
            rootView.findViewById(R.id.linearLayout_commonPain).setVisibility(View.GONE);
        }

        // Sets the most common location stat
        String location = db.getMostCommonTag(TagHelper.KEY_LOCATION);
        if (pref.getBoolean(getActivity().getString(R.string.pref_key_home_screen_common_location), true) && location != null)
            ((TextView) rootView.findViewById(R.id.textView_mostCommonLocation)).setText(location);
        else {
            rootView.findViewById(R.id.viewDivider_commonLoc).setVisibility(View.GONE);
            rootView.findViewById(R.id.linearLayout_commonLoc).setVisibility(View.GONE);
        }

        // Sets the most common trigger stat
        String trigger = db.getMostCommonTag(TagHelper.KEY_TRIGGER);
        if (pref.getBoolean(getActivity().getString(R.string.pref_key_home_screen_common_trigger), true) && trigger != null)
            ((TextView) rootView.findViewById(R.id.textView_mostCommonTrigger)).setText(trigger);
        else {
            rootView.findViewById(R.id.viewDivider_commonTrig).setVisibility(View.GONE);
            rootView.findViewById(R.id.linearLayout_commonTrig).setVisibility(View.GONE);
        }

        // Sets the most common medication stat
        String medication = db.getMostCommonTag(TagHelper.KEY_MEDICATION);
        if (pref.getBoolean(getActivity().getString(R.string.pref_key_home_screen_common_medication), true) && medication != null)
            ((TextView) rootView.findViewById(R.id.textView_mostCommonMedication)).setText(medication);
        else {
            rootView.findViewById(R.id.viewDivider_commonMed).setVisibility(View.GONE);
            rootView.findViewById(R.id.linearLayout_commonMed).setVisibility(View.GONE);
        }

        // Close database, since we will no longer need it
        db.close();

        // Runs on every view creation, after the database is closed.
        UpdateManager.updateNotifier(getActivity());

        return rootView;
    }

    // Container Activity must implement this interface
    public interface OnFragmentInteractionListener {
        /**
         * Called with a MainActivity navigation index, such as NAV_INDEX_NEW from the new-log
         * button.
         */
        public void onFragmentNavigation(int section);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A running timer means the button is hidden, so the fragment listens for the cancel
        // broadcast to show it again. This can run before onCreateView, which is why
        // headacheCancelled null-checks the views.
        if(SettingsHelper.getHeadacheTimer(requireContext()) != 0)
            registerForTimerCancelEvent();
        try {
            // The host must implement the listener; otherwise attachment fails with a
            // ClassCastException that names the context.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unregistering here keeps the receiver from calling headacheCancelled after the fragment
        // has left its activity.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.share_icon_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_share) {

            Utility.log("RTEST", "share");
            AnalyticsHelper.logAnalytic(requireContext(), FirebaseAnalytics.getInstance(requireContext()), "information", "share_app");

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            // The shared text is the share_msg resource followed by a newline and the app's store
            // page address.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_msg) + "\nhttps://play.google.com/store/apps/details?id=lorlelix.andrew.headachelog");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Add default tags on first run of the app.
    private void initializeApp(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The first-launch flag defaults to true and is written as false only after all four tag
        // groups have been inserted.
        if(pref.getBoolean(getActivity().getString(R.string.pref_key_first_launch), true)) {
            addDefaultTags(R.array.default_pains, "painTypes");
            addDefaultTags(R.array.default_locations, "locationTypes");
            addDefaultTags(R.array.default_triggers, "triggerTypes");
            addDefaultTags(R.array.default_medications, "medicationTypes");

            pref.edit().putBoolean(getActivity().getString(R.string.pref_key_first_launch), false).apply();
        }
    }

    // Add default tags for one type.
    private void addDefaultTags(int resource, String name){
        // Each entry in the string array becomes one inserted row.
        String[] defaultTags = getResources().getStringArray(resource);
        // One ContentValues is reused; its "label" value is overwritten on each pass, so each
        // insert carries only the current tag.
        ContentValues cv = new ContentValues();

        for(int i = 0; i < defaultTags.length; i ++){
            cv.put("label", defaultTags[i]);

            // The table is chosen by appending the name to the provider URI, for example
            // TAG_TABLE_URI + "/painTypes" for default pains.
            getActivity().getContentResolver().insert(Uri.parse(TagListProvider.TAG_TABLE_URI + "/" + name), cv);
        }
    }

    // Removes the Ad fragment
    void removeAds() {

        // requireFragmentManager throws IllegalStateException when the fragment is not attached;
        // the catch only prints it, so removal is simply skipped.
        try {
            FragmentManager fm = requireFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.ad_container);
            if (fragment != null) {
                fm.beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                        .remove(fragment)
                        .commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Add the ad fragment
    void showAds() {

        // Unlike removeAds, this is not wrapped in a try block, so a missing fragment manager
        // throws here.
        requireFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.ad_container, new AdManager())
                .commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.fab_new_log:
                AnalyticsHelper.logAnalytic(requireContext(), FirebaseAnalytics.getInstance(requireContext()), "navigation", "new_log_from_home");

                // mListener is null after onDetach, so a late click does nothing.
                if(mListener != null)
                    mListener.onFragmentNavigation(MainActivity.NAV_INDEX_NEW);
                break;

            case R.id.fab_start_timer:
                Animation animation = AnimationUtils.loadAnimation(requireContext(), R.anim.timer_animation);
                // After the animation the button is set to GONE, whereas onCreateView uses
                // INVISIBLE when it hides the button at creation.
                timerFab.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        timerFab.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                // The receiver is registered before the service is started, so it is in place when
                // the service begins running.
                registerForTimerCancelEvent();
                AnalyticsHelper.logAnalytic(requireContext(), FirebaseAnalytics.getInstance(requireContext()), "navigation", "start_timer");

                getActivity().startService(new Intent(getActivity(), HeadacheTimerService.class));
        }
    }

    private void registerForTimerCancelEvent() {

        // Each call unregisters the receiver the field holds before replacing it, and onDetach and
        // headacheCancelled unregister whichever receiver it holds.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // headacheCancelled unregisters this same receiver, so each registration handles
                // one cancel broadcast.
                headacheCancelled();

                Utility.log("FTEST", "test receive");
                String msg = intent.getStringExtra(HeadacheTimerService.BROADCAST_MSG);
                Utility.log("FTEST", "broadcast received: " + msg);
            }
        };

        // LocalBroadcastManager delivers only broadcasts sent inside this app with the action
        // CANCEL_TIMER_BROADCAST.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, new IntentFilter(HeadacheTimerService.CANCEL_TIMER_BROADCAST));
    }

    /**
     * If the timer-button setting is off, only the receiver is dropped and the button stays
     * hidden.
     */
    public void headacheCancelled(){

        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
        // The button and the double-gap margin come back only if the setting allows the button,
        // reversing what onCreateView did. Before onCreateView there is nothing to reverse.
        if(SettingsHelper.showTimerButton(requireContext()) && fabContainer != null) {

            // The margin below is restored even if timerFab is null, as long as fabContainer
            // exists.
            if (timerFab != null)
                timerFab.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) fabContainer.getLayoutParams();
            params.setMargins(params.leftMargin,
                    params.topMargin,
                    params.rightMargin,
                    (int) getResources().getDimension(R.dimen.fab_double_gap_margin)); // left, top, right, bottom
            fabContainer.setLayoutParams(params);
        }

        Utility.log("FTEST", "cancel headache and show timer button");
    }
}
