/*
 * Drives the settings screen as a user would and checks two things for each choice: what lands in
 * the default shared preferences, and how other screens change. The choices covered are the
 * severity scale, the time and date formats, the home and relief switches, and the sync switch
 * while unpaid. pref opens the settings page when needed and finds a preference by its key
 * resource. pick and toggle click that preference and let the main looper settle, and each test
 * then navigates elsewhere to inspect the affected views.
 */
package lorlelix.andrew.headachelog;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestSupport {

    /**
     * Navigates to settings only when another fragment is shown, so repeated calls from pick and
     * toggle reuse the open page; the key is the resource's text, the same string the preferences
     * are stored under.
     */
    private Preference pref(int keyRes) {
        if (!(shownFragment() instanceof PreferencesFragment)) navigate(MainActivity.NAV_INDEX_SETTINGS);
        return ((PreferencesFragment) shownFragment()).findPreference(activity.getString(keyRes));
    }

    /** Opens the list preference's dialog and taps entry {@code index}, as a user does. */
    private void pick(int keyRes, int index) {
        pref(keyRes).performClick();
        idle();
        // The list preference's dialog is the AppCompat AlertDialog, unlike the platform dialog
        // cast in the sync test; the idle before this lets it appear so latestDialog finds it.
        ListView choices = ((androidx.appcompat.app.AlertDialog) latestDialog()).getListView();
        shadowOf(choices).performItemClick(index);
        idle();
    }

    private void toggle(int keyRes) {
        pref(keyRes).performClick();
        idle();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void fivePointScaleShowsSixCirclesAndHalvesListedSeverity() throws Exception {
        start();
        // One log a minute old, stored with severity 7 on the 0..10 scale, so the records list has
        // exactly one row to read later.
        addLog(Calendar.getInstance().getTimeInMillis() - 60000, 2f, 7, null, "scale");
        // Entry 1 is stored as the string "1" and summarised as "0 - 5", which the next two checks
        // confirm.
        pick(R.string.pref_key_severity_scale, 1);
        assertEquals("0 - 5", ((ListPreference) pref(R.string.pref_key_severity_scale)).getSummary());
        assertEquals("1", prefs().getString(activity.getString(R.string.pref_key_severity_scale), null));

        navigate(MainActivity.NAV_INDEX_NEW);
        assertEquals(View.VISIBLE, visibility(R.id.button_severity_circle5));
        int[] hidden = {R.id.button_severity_circle6, R.id.button_severity_circle7, R.id.button_severity_circle8,
                R.id.button_severity_circle9, R.id.button_severity_circle10};
        for (int id : hidden) assertEquals(View.GONE, visibility(id));

        navigate(MainActivity.NAV_INDEX_RECORDS);
        RecordsListFragment list = null;
        // The records screen hosts its lists as child fragments, so the lookup goes through the
        // child fragment manager; the loop keeps the last match it sees.
        for (Fragment f : shownFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof RecordsListFragment) list = (RecordsListFragment) f; // "All" mode: every page lists all logs
        }
        final ListAdapter adapter = list.getListAdapter();
        // The adapter fills asynchronously, so the test waits for the single log first; the null
        // convert view below makes the adapter inflate a fresh row.
        waitUntil(() -> adapter.getCount() == 1);
        View row = adapter.getView(0, null, list.getListView());
        // Stored 7 on the 0..10 scale shows as 4 on the 0..5 scale.
        assertEquals("4", ((TextView) row.findViewById(R.id.textView_list_severity)).getText().toString());
    }

    @Test
    public void timeAndDateFormatsChangeTheShownLogTime() {
        start();
        // Yesterday at 15:05, a time whose 12-hour and 24-hour forms differ.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_YEAR, -1);
        when.set(Calendar.HOUR_OF_DAY, 15);
        when.set(Calendar.MINUTE, 5);
        long id = addLog(when.getTimeInMillis(), 1f, 5, null, "time");

        activity.onFragmentInteractionUpdateHeadache(id);
        idle();
        assertEquals("3:05 PM", ((TextView) activity.findViewById(R.id.textView_startTime)).getText().toString());

        pick(R.string.pref_key_time_format, 1);
        pick(R.string.pref_key_date_format, 2);
        assertEquals("1", prefs().getString(activity.getString(R.string.pref_key_time_format), null));
        assertEquals("2", prefs().getString(activity.getString(R.string.pref_key_date_format), null));

        // Reopening the log rebuilds its fields with the newly stored formats: time entry 1 gives
        // the 24-hour "15:05", and date entry 2 gives day/month/two-digit year in the default
        // locale.
        activity.onFragmentInteractionUpdateHeadache(id);
        idle();
        assertEquals("15:05", ((TextView) activity.findViewById(R.id.textView_startTime)).getText().toString());
        assertEquals(new SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(when.getTime()),
                ((TextView) activity.findViewById(R.id.textView_startDate)).getText().toString());
    }

    @Test
    public void switchesShowReliefAndHideHomeRows() {
        start();
        assertEquals(View.VISIBLE, visibility(R.id.linearLayout_totalHeadache));
        assertEquals(View.VISIBLE, visibility(R.id.fab_start_timer));

        // Each click flips one switch: relief tracking on, the total-logs row off, the timer off.
        toggle(R.string.pref_key_track_relief);
        toggle(R.string.pref_key_home_screen_total_logs);
        toggle(R.string.pref_key_headache_timer_enabled);
        // Each read passes the opposite of the expected value as its default, so a key that was
        // never written fails the check.
        assertTrue(prefs().getBoolean(activity.getString(R.string.pref_key_track_relief), false));
        assertFalse(prefs().getBoolean(activity.getString(R.string.pref_key_home_screen_total_logs), true));

        navigate(MainActivity.NAV_INDEX_NEW);
        assertEquals(View.VISIBLE, visibility(R.id.horizontalScrollView_relief));
        assertEquals(View.VISIBLE, visibility(R.id.button_relief_circle10));

        navigate(MainActivity.NAV_INDEX_HOME);
        assertEquals(View.GONE, visibility(R.id.linearLayout_totalHeadache));
        assertEquals(View.VISIBLE, visibility(R.id.linearLayout_avgSeverity));
        // Only not-visible is required, so either INVISIBLE or GONE passes.
        assertTrue(visibility(R.id.fab_start_timer) != View.VISIBLE);
    }

    @Test
    public void dropboxSyncWhileUnpaidShowsUpgradeAndStaysOff() {
        start();
        // Turning sync on while unpaid opens the upgrade prompt instead, and the switch must end
        // unchecked both on screen and in storage.
        toggle(R.string.pref_key_dropbox_sync);

        AlertDialog upgrade = (AlertDialog) latestDialog();
        assertTrue(upgrade.isShowing());
        assertEquals(activity.getString(R.string.upgrade_prompt_msg),
                shadowOf(upgrade).getMessage().toString());
        assertFalse(((TwoStatePreference) pref(R.string.pref_key_dropbox_sync)).isChecked());
        assertFalse(prefs().getBoolean(activity.getString(R.string.pref_key_dropbox_sync), false));
    }
}
