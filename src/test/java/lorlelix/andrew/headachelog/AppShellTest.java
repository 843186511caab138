/*
 * Tests the app shell end to end on top of AppTestSupport. Each test starts MainActivity and
 * drives it with navigate(), menu clicks and dialog buttons, idling the main looper in between. It
 * then checks the fragment in the container, the toolbar title and views by id. The tests cover
 * the home statistics and share intent, a home row switched off by its preference, every drawer
 * destination with the back stack, the unpaid upgrade flow, the rating prompt's launch count and
 * analytics logging gated by a preference.
 */
package lorlelix.andrew.headachelog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppShellTest extends AppTestSupport {

    /**
     * Fails the test at once with a ClassCastException if the id is not a TextView, or a
     * NullPointerException if it is not in the current layout.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String title() {
        return ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getTitle().toString();
    }

    @Test
    public void homeShowsStatsShareAndNewLogButton() {
        start();
        Calendar threeDaysAgo = Calendar.getInstance();
        // 86400000 ms is one day, so this moves the calendar back three days; the L suffix keeps
        // the product in long arithmetic like getTimeInMillis.
        threeDaysAgo.setTimeInMillis(threeDaysAgo.getTimeInMillis() - 3 * 86400000L);
        // Two logs: this one starts an hour before the other and lasts 2 hours at severity 4; the
        // next lasts 3 hours at severity 7. That gives an average severity of (4+7)/2 = 5.5 and an
        // average duration of (2+3)/2 = 2.5 hours.
        addLog(threeDaysAgo.getTimeInMillis() - 3600000, 2f, 4, new ArrayList<>(Arrays.asList(1, 2)), "a");
        addLog(threeDaysAgo.getTimeInMillis(), 3f, 7, new ArrayList<>(Arrays.asList(1)), "b");
        // The logs went straight into the database, so home is left and then reached again to read
        // its statistics after both logs exist.
        navigate(MainActivity.NAV_INDEX_NEW);
        activity.onBackPressed(); // leave-without-saving warning
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button confirmed leaving, and idling runs the return to home.
        idle();
        assertTrue(shownFragment() instanceof HomeFragment);

        assertEquals("2", text(R.id.textView_total_logs));
        assertEquals(Utility.getDateFormat(activity).format(threeDaysAgo.getTime()), text(R.id.textView_lastLog));
        // Days since counts from the later log, three days ago, not from the one an hour before
        // it.
        assertEquals("3 days", text(R.id.textView_daysSince));
        assertEquals("5.5", text(R.id.textView_averageSeverity));
        assertEquals("2.5 Hours", text(R.id.textView_averageDuration));
        // Pain id 1, the first default pain, is on both logs.
        assertEquals("Throbbing", text(R.id.textView_mostCommonPain));
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayout_commonLoc).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        // Sharing goes through a chooser, so the real share intent is the chooser's EXTRA_INTENT,
        // whose text must carry this package's store id.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=lorlelix.andrew.headachelog"));

        activity.findViewById(R.id.fab_new_log).performClick();
        idle();
        assertTrue(shownFragment() instanceof NewLogFragment);
    }

    @Test
    public void homeRowHidesWhenItsPreferenceIsOff() {
        // Written before start(), so home is built with the row already off; the severity row
        // checks that only this row is hidden.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putBoolean("pref_key_home_screen_total_logs", false).commit();
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayout_totalHeadache).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout_avgSeverity).getVisibility());
    }

    @Test
    public void drawerRowsOpenTheirScreensAndBackReturns() {
        start();
        // Entry i-1 belongs to nav index i across the ten indexes from NAV_INDEX_NEW to
        // NAV_INDEX_EXTRA; null entries are skipped.
        Class<?>[] screens = {NewLogFragment.class, RecordsTabsFragment.class, null, TagTypeListFragment.class,
                TagTypeListFragment.class, TagTypeListFragment.class, TagTypeListFragment.class, null,
                PreferencesFragment.class, ExtrasFragment.class};
        for (int i = MainActivity.NAV_INDEX_NEW; i <= MainActivity.NAV_INDEX_EXTRA; i++) {
            if (screens[i - 1] == null) continue;
            navigate(i);
            // The message names the index and the fragment found, so a failure shows which row
            // went wrong.
            assertTrue(i + " " + shownFragment(), screens[i - 1].isInstance(shownFragment()));
            // On the records screen the period spinner stands in for the title.
            if (i != MainActivity.NAV_INDEX_RECORDS) assertEquals(MainActivity.fullNavList.get(i), title());
        }

        // Each navigate() added a back-stack entry, so back from Extras returns to Settings and
        // restores the drawer position too.
        activity.onBackPressed();
        idle();
        assertTrue(shownFragment() instanceof PreferencesFragment);
        assertEquals("Settings", title());
        assertEquals(MainActivity.NAV_INDEX_SETTINGS, activity.currentNavBarPosition);
        // The skipped null index was never visited, so the next back lands on the last tag-type
        // list, titled Medications.
        activity.onBackPressed();
        idle();
        assertEquals("Medications", title());
    }

    @Test
    public void upgradeWhileUnpaidRunsThePurchaseFlowAndStaysUnpaid() {
        start();
        // showAds was reset to false before the test, so true here means start() turned ads on for
        // the unpaid user and placed an AdManager in ad_container.
        assertTrue(MainActivity.showAds);
        Fragment ad = activity.getSupportFragmentManager().findFragmentById(R.id.ad_container);
        assertTrue(ad instanceof AdManager);

        Menu menu = ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu();
        // The item is found by its numeric id, and its title shows that it is the upgrade entry.
        assertEquals("Upgrade", menu.findItem(222).getTitle().toString());
        shadowOf(activity).clickMenuItem(222);
        AlertDialog upgrade = (AlertDialog) latestDialog();
        // Confirming starts the purchase, which cannot connect under the test runner; the app
        // toasts an error, keeps the user unpaid and leaves the upgrade item in place.
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Error Connecting", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.getIsPremium());
        assertNotNull(menu.findItem(222));
    }

    @Test
    public void ratingPromptAfterLaunchesAndNeverAgain() {
        start();
        // The start-up launch plus this one are not yet enough; five more make the prompt due, and
        // it shows on arrival at records.
        AppRatingManager.trackAppLaunch(activity); // the home screen counted one launch already
        assertFalse(AppRatingManager.shouldPrompt(activity));
        for (int i = 0; i < 5; i++) AppRatingManager.trackAppLaunch(activity);
        navigate(MainActivity.NAV_INDEX_RECORDS);
        AlertDialog prompt = (AlertDialog) latestDialog();
        assertTrue(prompt.isShowing());

        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // later: count starts again
        idle();
        // After "later" the count starts again, so the prompt is not due even though seven
        // launches were tracked.
        assertFalse(AppRatingManager.shouldPrompt(activity));

        // Item 223 opens the store page with ACTION_VIEW; afterwards the item is gone from the
        // menu, and ten more launches still do not bring the prompt back.
        shadowOf(activity).clickMenuItem(223);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=lorlelix.andrew.headachelog"));
        idle();
        assertNull(((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(223));
        for (int i = 0; i < 10; i++) AppRatingManager.trackAppLaunch(activity);
        assertFalse(AppRatingManager.shouldPrompt(activity));
    }

    @Test
    public void analyticsLogsOnlyWhileEnabled() {
        start();
        navigate(MainActivity.NAV_INDEX_PAIN);
        // With the default setting, opening the pain list logs at least one event under the
        // FirebaseAnalytics tag.
        assertFalse(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.pref_key_analytics), false).commit();
        // Clearing the buffer means the next assert sees only what was logged after analytics was
        // switched off.
        ShadowLog.clear();
        navigate(MainActivity.NAV_INDEX_TRIGGER);
        activity.findViewById(R.id.container);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
    }
}
