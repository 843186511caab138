/*
 * Checks the records screen: the week, month, year and all-time periods, the list with its totals,
 * details, sort, filter and context-menu delete, the graph and calendar views, premium-gated CSV
 * and TSV export, the DBAdapter filter string, the calendar grid layout and the period bounds from
 * RecordsListFragment. seed() writes a fixed data set of two logs this month and one the month
 * before, and most tests open it on the month page through openMonthRecords. The helpers reach the
 * visible page by asking the pager's adapter for its current item. rows() waits for the list to
 * reach the expected count before reading ids, since a page's list can fill after the page
 * appears.
 */
package lorlelix.andrew.headachelog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordsTest extends AppTestSupport {
    long a, b; // this month: a on day 3 (severity 3, Throbbing), b on day 10 (severity 8, Pressing + Stabbing)
    /**
     * Id of the Throbbing pain type, looked up in seed() and used both as a filter id and as a
     * view id in the filter dialog.
     */
    int throbbing;

    /**
     * Returns 10:00:00.000 local time on the given day of the month, monthOffset months from now;
     * day(0, 3) is the 3rd of this month at ten. The milliseconds are cleared so times compare
     * exactly.
     */
    private static long day(int monthOffset, int day) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, monthOffset);
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), day, 10, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private int painId(String label) {
        // Pain ids are read from the database, so the tests don't depend on the numbering of the
        // default pain types.
        Cursor t = new DBAdapter(activity).getDB().rawQuery("SELECT _id FROM painTypes WHERE label=?", new String[]{label});
        t.moveToFirst();
        return t.getInt(0);
    }

    private static ArrayList<Integer> list(Integer... ids) {
        // Wraps the fixed-size list from Arrays.asList in a resizable ArrayList.
        return new ArrayList<>(Arrays.asList(ids));
    }

    /** a and b this month, c (Throbbing) in the previous month. */
    private void seed() {
        start();
        throbbing = painId("Throbbing");
        // Durations 1, 2 and 4 with severities 3, 8 and 5; the notes "a" and "b" reappear in the
        // calendar dialog and the export.
        a = addLog(day(0, 3), 1, 3, list(throbbing), "a");
        b = addLog(day(0, 10), 2, 8, list(painId("Pressing"), painId("Stabbing")), "b");
        addLog(day(-1, 15), 4, 5, list(throbbing), "c");
    }

    private void openMonthRecords() {
        seed();
        navigate(MainActivity.NAV_INDEX_RECORDS);
        // The spinner index picks the period mode; month mode opens on the current month's page.
        spinner(RecordsListFragment.KEY_RECORDS_MODE_MONTH);
    }

    private void spinner(int mode) {
        ((Spinner) activity.findViewById(R.id.spinner_nav)).setSelection(mode);
        idle();
    }

    /**
     * The shown records fragment's root view is the ViewPager itself.
     */
    private ViewPager pager() {
        return (ViewPager) shownFragment().getView();
    }

    private CharSequence title(int offset) {
        // Titles are read relative to the current item, so offset -1 is the previous period.
        return pager().getAdapter().getPageTitle(pager().getCurrentItem() + offset);
    }

    private View page() {
        // instantiateItem hands back the fragment already created for the current position, whose
        // view is the visible page.
        return ((Fragment) pager().getAdapter().instantiateItem(pager(), pager().getCurrentItem())).getView();
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu();
    }

    private void menu(int id) {
        // Runs a toolbar action as if it were selected; the export test reaches the export item
        // with Menu.NONE.
        menu().performIdentifierAction(id, 0);
        idle();
    }

    /** Waits for the shown list page to load the given number of rows and returns their ids. */
    private long[] rows(int count) throws InterruptedException {
        ListView list = page().findViewById(android.R.id.list);
        // Ids are read only once waitUntil sees the expected count, so they come from the finished
        // load.
        waitUntil(() -> list.getCount() == count);
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) ids[i] = list.getItemIdAtPosition(i);
        return ids;
    }

    private View dialogView(Class<? extends Fragment> type) {
        // Sort and filter appear as dialog fragments; this returns the view of the first attached
        // one of the type, or null.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) latestDialog();
    }

    private void assertOnlyBDeleted() {
        DBAdapter db = new DBAdapter(activity).open();
        // b's log row and its painLogs rows must all be gone, while a's single pain link remains.
        assertEquals(0, db.getHeadacheLog(b).getCount() + db.getTagInfo("painLogs", b).getCount());
        assertEquals(1, db.getTagInfo("painLogs", a).getCount());
        db.close();
    }

    /**
     * The preference is stored as a string; the tests map 0, 1 and 2 to Saturday, Sunday and
     * Monday.
     */
    private void firstDayOfWeek(int pref) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_key_first_day_of_week), "" + pref).commit();
    }

    @Test
    public void listShowsPeriodLogsWithStatsTagsSortAndFilter() throws Exception {
        openMonthRecords();
        SimpleDateFormat month = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
        // Page titles use "MMM yyyy"; day(0, 1) and day(-1, 1) just pick dates in this and last
        // month.
        assertEquals(month.format(new Date(day(0, 1))), title(0));
        assertEquals(month.format(new Date(day(-1, 1))), title(-1));
        // Only a and b fall in this month, listed a then b.
        assertArrayEquals(new long[]{a, b}, rows(2));
        assertEquals("Total headaches: 2", text(page(), R.id.textView_total));

        ListView list = page().findViewById(android.R.id.list);
        // Clicking a row toggles its details: the first click shows the pains line, the second
        // hides it.
        View row = list.getChildAt(1);
        list.performItemClick(row, 1, b);
        assertEquals("Pains: Pressing, Stabbing", text(row, R.id.textView_list_pain));
        list.performItemClick(row, 1, b);
        assertEquals(View.GONE, row.findViewById(R.id.textView_list_pain).getVisibility());

        // Toggling averages hides the averages layout; rows(2) waits for the page to load again
        // after the menu action.
        menu(R.id.action_showAverage);
        rows(2);
        assertEquals(View.GONE, page().findViewById(R.id.layout_average).getVisibility());

        menu(R.id.action_sort);
        // Sorting by highest severity puts b (8) before a (3).
        dialogView(SortingDialogFragment.class).findViewById(R.id.radioButton_severity_high).performClick();
        idle();
        assertArrayEquals(new long[]{b, a}, rows(2));

        menu(R.id.action_filter);
        View filter = dialogView(FilterDialogFragment.class);
        // The filter dialog's first group is pain types; its label is tapped before the Throbbing
        // option, whose view id is the tag id.
        View pains = ((ViewGroup) filter.findViewById(R.id.filterDialogLayout)).getChildAt(0);
        pains.findViewById(R.id.textView_tagTypeLabel).performClick();
        pains.findViewById(throbbing).performClick();
        assertEquals("Filters:\nPain: Throbbing", text(filter, R.id.textView_currentFilterDetails));
        filter.findViewById(R.id.button_dialog_filter).performClick();
        idle();
        // Only a has Throbbing this month, since c lies in last month; the menu title marks the
        // filter as on.
        assertArrayEquals(new long[]{a}, rows(1));
        assertEquals("Filter (on)", menu().findItem(R.id.action_filter).getTitle().toString());
        menu(R.id.action_filter);
        dialogView(FilterDialogFragment.class).findViewById(R.id.button_dialog_clear_filter).performClick();
        idle();
        // Clearing brings both rows back, still in the severity order chosen earlier.
        assertArrayEquals(new long[]{b, a}, rows(2));
        assertEquals("Filter", menu().findItem(R.id.action_filter).getTitle().toString());

        spinner(RecordsListFragment.KEY_RECORDS_MODE_YEAR);
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR) + " Records", title(0));
        // In January, last month's c belongs to the previous year, so the year page holds 2 logs;
        // in any other month it holds 3.
        rows(now.get(Calendar.MONTH) == Calendar.JANUARY ? 2 : 3);
        spinner(RecordsListFragment.KEY_RECORDS_MODE_ALL);
        // All-time mode has one page holding all three logs.
        assertEquals(1, pager().getAdapter().getCount());
        assertEquals("All records", title(0));
        rows(3);
    }

    @Test
    public void recordsPagesLiveInTheRecordsScreenAndComeBackAfterARotation() throws Exception {
        openMonthRecords();
        rows(2);
        // recreate rebuilds the activity as a rotation does; the pager must rebuild the page with
        // the same rows.
        controller.recreate();
        activity = controller.get();
        idle();
        assertArrayEquals(new long[]{a, b}, rows(2));
        // After moving to Home, no list-page fragment may stay attached to the activity.
        navigate(MainActivity.NAV_INDEX_HOME);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            assertFalse(f.toString(), f instanceof RecordsListFragment);
        }
    }

    @Test
    public void listContextMenuDeletesLogAndItsTags() throws Exception {
        openMonthRecords();
        rows(2);
        // Long-pressing b's row opens a menu whose second item is Delete; picking it asks for
        // confirmation before deleting.
        assertTrue(((ListView) page().findViewById(android.R.id.list)).getChildAt(1).performLongClick());
        idle();
        assertEquals("Delete", dialog().getListView().getItemAtPosition(1).toString());
        shadowOf(dialog()).clickOnItem(1);
        idle();
        dialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new long[]{a}, rows(1));
        assertOnlyBDeleted();
    }

    @Test
    public void graphPlotsThePeriodsLogs() throws Exception {
        openMonthRecords();
        menu(R.id.action_graph);
        // The first series holds one point for each log of the period: x is the start time in
        // seconds (day(0, 3) / 1000 for a) and y is the severity, 8 for b.
        XYSeries series = ((XYPlot) page().findViewById(R.id.plot)).getRegistry().getSeriesList().get(0);
        assertEquals(2, series.size());
        assertEquals(day(0, 3) / 1000, series.getX(0).longValue());
        assertEquals(8, series.getY(1).intValue());
        assertEquals("Total headaches: 2", text(page(), R.id.textView_total));
    }

    @Test
    public void calendarMarksLoggedDaysAndItsDialogDeletesAndAddsLogs() throws Exception {
        openMonthRecords();
        menu(R.id.action_calendar_view);
        // Calendar view hides the period spinner in the toolbar.
        assertEquals(View.GONE, activity.findViewById(R.id.spinner_nav).getVisibility());
        ExtendedCalendarView calendar = page().findViewById(R.id.calendar);
        controller.pause().stop().restart().start().resume(); // the user leaves the app and returns
        idle();
        // The calendar's last child is taken as the grid of the current month.
        GridView grid = (GridView) calendar.getChildAt(calendar.getChildCount() - 1);
        CalendarAdapter days = (CalendarAdapter) grid.getAdapter();
        // getItem indices count only blanks and days, while getView and clicks also count the
        // seven weekday headers, so day 10's cell is at 7 + tenth.
        int tenth = 0;
        while (days.getItem(tenth) == null || ((CalendarDay) days.getItem(tenth)).getDay() != 10) tenth++;
        // Day 10 holds b, so its background is entry 8 of the severity colour array, matching b's
        // severity.
        assertEquals(activity.getResources().obtainTypedArray(R.array.severity_color_array).getColor(8, 0),
                ((ColorDrawable) days.getView(7 + tenth, null, grid).getBackground()).getColor());

        // Tapping day 10 opens the day dialog with b's notes and pains.
        grid.performItemClick(null, 7 + tenth, 7 + tenth);
        View shown = dialog().findViewById(R.id.eventDialogLayout);
        assertEquals("Notes: b", text(shown, R.id.textView_dialog_notes));
        assertEquals("Pain: Pressing, Stabbing", text(shown, R.id.textView_dialog_pains));
        shown.findViewById(R.id.button_delete).performClick();
        idle();
        dialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertOnlyBDeleted();
        for (int i = 0; i < calendar.getChildCount(); i++) { // no grid may still mark the day
            assertEquals(0, ((CalendarDay) ((GridView) calendar.getChildAt(i)).getAdapter().getItem(tenth)).getEvents().size());
        }

        // Tapping the same day again offers a new log, and the form opens with day 10 as its start
        // date.
        grid.performItemClick(null, 7 + tenth, 7 + tenth);
        dialog().findViewById(R.id.button_dialog_new_headache).performClick();
        idle();
        assertTrue(shownFragment() instanceof NewLogFragment);
        assertEquals(Utility.getDateFormat(activity).format(new Date(day(0, 10))),
                text(shownFragment().getView(), R.id.textView_startDate));
    }

    @Test
    public void exportNeedsPremiumThenWritesCsvAndTsvOfThePeriodAndSharesThem() throws Exception {
        openMonthRecords();
        rows(2);
        // While unpaid, the export item shows the premium dialog and starts no activity.
        menu(Menu.NONE);
        assertEquals("Premium feature", shadowOf(dialog()).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Setting the static premium flag, granting storage and mounting it lets export write its
        // file.
        MainActivity.mIsPremium = true;
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String type : new String[]{"csv", "tsv"}) {
            menu(Menu.NONE);
            // Positive chooses CSV and negative chooses TSV; the separator is picked to match.
            dialog().getButton(type.equals("csv") ? BUTTON_POSITIVE : BUTTON_NEGATIVE).performClick();
            idle();
            String sep = type.equals("csv") ? "," : "\t";
            File file = new File(Environment.getExternalStorageDirectory(), "Headache log/Headache Log." + type);
            List<String> lines = Files.readAllLines(file.toPath());
            assertEquals(String.join(sep, "Date", "Time", "Duration", "Severity", "Pains", "Locations",
                    "Triggers", "Medications", "Notes"), lines.get(0));
            // A header plus one line each for a and b; c lies last month and is left out.
            assertEquals(3, lines.size());
            // a's line ends with duration 1 shown as "60 Minutes", severity 3, quoted Throbbing,
            // three empty tag columns, the quoted note and an empty last field.
            assertTrue(lines.get(1), lines.get(1).endsWith(String.join(sep, "60 Minutes", "3", "\"Throbbing\"", "", "", "", "\"a\"", "")));
            assertTrue(lines.get(2), lines.get(2).contains(String.join(sep, "", "8", "\"Pressing, Stabbing\"", "")));

            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            // The space in "Headache Log" appears as %20 in the shared content URI.
            assertEquals("content://lorlelix.andrew.headachelog.provider/headache_log/Headache%20Log." + type,
                    String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        }
    }

    @Test
    public void filterStringKeepsLogsWithAnyChosenTagAndNoneWithoutMatches() {
        seed();
        DBAdapter db = new DBAdapter(activity).open();
        // The filter takes four id lists, one for each tag kind, with pains first. Listing
        // Throbbing and Stabbing keeps all three logs, since each has one of them.
        String any = db.convertFilterArrayToString(new ArrayList<>(Arrays.asList(list(throbbing, painId("Stabbing")), list(), list(), list())));
        // No seeded log has Dull or any tag of the third kind, so this filter keeps none.
        String none = db.convertFilterArrayToString(new ArrayList<>(Arrays.asList(list(painId("Dull")), list(), list(1), list())));
        // 0 to Long.MAX_VALUE spans every start time.
        assertEquals(3, db.getMainLogsOrdered(0, Long.MAX_VALUE, "start_time", any).getCount());
        assertEquals(0, db.getMainLogsOrdered(0, Long.MAX_VALUE, "start_time", none).getCount());
        db.close();
    }

    @Test
    public void calendarGridStartsOnTheChosenWeekdayAndHasNoDaysOutsideTheMonth() {
        seed();
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int pref = 0; pref < 3; pref++) {
            firstDayOfWeek(pref);
            // Calendar numbers Sunday 1 to Saturday 7: pref 0 gives (0 + 6) % 7 + 1 = 7, pref 1
            // gives 1 and pref 2 gives 2.
            int first = (pref + 6) % 7 + 1; // Saturday, Sunday, Monday
            // Blank cells before the 1st: if the 1st is a Wednesday (4) and weeks start on Monday
            // (2), (4 - 2 + 7) % 7 = 2.
            int blanks = (month.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
            CalendarAdapter grid = new CalendarAdapter(activity, month, "");
            // Seven weekday header cells, then the blanks, then one cell for each day.
            assertEquals(7 + blanks + days, grid.getCount());
            Calendar header = (Calendar) month.clone();
            // Moving the clone to the first weekday gives a date whose short name has to head cell
            // 0.
            header.set(Calendar.DAY_OF_WEEK, first);
            assertEquals(new SimpleDateFormat("EEE", Locale.getDefault()).format(header.getTime()),
                    ((TextView) grid.getView(0, null, null)).getText().toString());
            assertEquals(blanks > 0 ? "" : "1", ((TextView) grid.getView(7, null, null)).getText().toString());
            assertEquals(1, ((CalendarDay) grid.getItem(blanks)).getDay());
            // Item blanks + 2 is the 3rd, the day of log a.
            assertEquals(a, ((CalendarDay) grid.getItem(blanks + 2)).getEvents().get(0).getEventId());
            // Indices past the last day or below zero give null.
            assertNull(grid.getItem(blanks + days));
            assertNull(grid.getItem(-1));
        }
    }

    /**
     * The tests check mode 3 as weeks, 2 as months and 1 as years; index counts periods from the
     * current one.
     */
    private String period(int mode, int index, boolean start) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format((start
                ? RecordsListFragment.getPeriodStart(mode, index, activity)
                : RecordsListFragment.getPeriodEnd(mode, index, activity)).getTime());
    }

    @Test
    public void periodsAreWholeWeeksMonthsAndYearsAroundNow() {
        start();
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        for (int pref = 0; pref < 3; pref++) {
            firstDayOfWeek(pref);
            for (int i = -2; i <= 2; i++) { // the week holding today + i weeks, from the chosen weekday
                Calendar x = Calendar.getInstance();
                x.add(Calendar.WEEK_OF_YEAR, i);
                while (x.get(Calendar.DAY_OF_WEEK) != (pref + 6) % 7 + 1) x.add(Calendar.DAY_OF_MONTH, -1);
                // x now sits on the chosen first weekday of the week, so the period must start at
                // its midnight; six days later it ends at 23:59:59.
                assertEquals(d.format(x.getTime()) + " 00:00:00", period(3, i, true));
                x.add(Calendar.DAY_OF_MONTH, 6);
                assertEquals(d.format(x.getTime()) + " 23:59:59", period(3, i, false));
            }
        }
        // From 13 months back to one ahead, which crosses at least one year boundary.
        for (int i = -13; i <= 1; i++) {
            Calendar x = Calendar.getInstance();
            x.set(Calendar.DAY_OF_MONTH, 1);
            x.add(Calendar.MONTH, i);
            assertEquals(d.format(x.getTime()) + " 00:00:00", period(2, i, true));
            // getActualMaximum gives the month's real last day, such as 29 for a February in a
            // leap year.
            x.set(Calendar.DAY_OF_MONTH, x.getActualMaximum(Calendar.DAY_OF_MONTH));
            assertEquals(d.format(x.getTime()) + " 23:59:59", period(2, i, false));
        }
        for (int i = -1; i <= 1; i++) {
            int year = Calendar.getInstance().get(Calendar.YEAR) + i;
            assertEquals(year + "-01-01 00:00:00", period(1, i, true));
            assertEquals(year + "-12-31 23:59:59", period(1, i, false));
        }
    }
}
