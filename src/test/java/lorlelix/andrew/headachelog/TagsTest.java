/*
 * Exercises the four tag lists (pain, location, trigger, medication): their seeded contents,
 * adding, renaming and deleting through the toolbar, context menu and text dialogs, the content
 * provider's update and insert paths, and the per-tag statistics screen. Screen checks read rows
 * from a ListView that list lays out by hand, and shownLabels turns those rows into label strings.
 * row, contextMenu and openStats find a row by its label. Database checks go through count, which
 * runs one SQL query on a fresh DBAdapter. After each user action the tests idle the main looper
 * or poll with waitUntil, because a loader refills the lists.
 */
package lorlelix.andrew.headachelog;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TagsTest extends AppTestSupport {

    /**
     * A ListView creates child rows only when laid out, so this forces a layout; the exact 480 by
     * 4000 pixel size is tall enough for every row of these lists to become a child, letting
     * getChildAt reach all of them.
     */
    private ListView list() {
        ListView lv = ((TagTypeListFragment) shownFragment()).getListView();
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 4000);
        return lv;
    }

    /** Opens a tag list from the drawer and waits for its loader to fill it. */
    private void openList(int nav) throws InterruptedException {
        navigate(nav);
        waitUntil(() -> list().getChildCount() > 0);
    }

    /**
     * Labels come back in screen order, which lets the seeded-list check compare whole lists.
     */
    private List<String> shownLabels() {
        ListView lv = list();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            labels.add(((TextView) lv.getChildAt(i).findViewById(R.id.textView_main)).getText().toString());
        }
        return labels;
    }

    private View row(String label) {
        ListView lv = list();
        // The index from shownLabels matches getChildAt because both read children of the same
        // freshly laid-out list.
        int i = shownLabels().indexOf(label);
        assertTrue(label, i >= 0);
        return lv.getChildAt(i);
    }

    /** Long-presses a row and picks an entry of the context menu that opens. */
    private void contextMenu(String label, String entry) {
        assertTrue(row(label).performLongClick());
        idle();
        // The context menu is a platform AlertDialog whose entries are matched by their text; if
        // no entry matches, the test fails instead of silently doing nothing.
        AlertDialog menu = (AlertDialog) latestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (entry.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no " + entry + " in context menu");
    }

    /**
     * When text is given, it is typed into the EditText that is the first child of the dialog's
     * custom frame; null is for confirm-only dialogs such as delete. Either way the positive
     * button is pressed.
     */
    private void answer(String text) {
        AlertDialog dialog = (AlertDialog) latestDialog();
        if (text != null) {
            ViewGroup custom = dialog.findViewById(android.R.id.custom);
            ((EditText) custom.getChildAt(0)).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Opens its own database connection so the check sees what the screens wrote; the query must
     * return a row whose first column is the number.
     */
    private long count(String sql) {
        DBAdapter db = new DBAdapter(activity);
        db.open();
        Cursor c = db.getDB().rawQuery(sql, null);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        db.close();
        return n;
    }

    @Test
    public void tagListsShowSeededTagsAndAddRenameDeleteATag() throws InterruptedException {
        start();
        int[] navs = {MainActivity.NAV_INDEX_PAIN, MainActivity.NAV_INDEX_LOCATION,
                MainActivity.NAV_INDEX_TRIGGER, MainActivity.NAV_INDEX_MEDICATION};
        int[] seeds = {R.array.default_pains, R.array.default_locations,
                R.array.default_triggers, R.array.default_medications};
        for (int t = 0; t < navs.length; t++) {
            openList(navs[t]);
            // Each list must show exactly its default resource array, in the same order.
            assertEquals(Arrays.asList(activity.getResources().getStringArray(seeds[t])), shownLabels());
        }

        // Location list: add, rename (an empty name changes nothing), delete.
        openList(MainActivity.NAV_INDEX_LOCATION);
        Toolbar toolbar = activity.findViewById(R.id.my_awesome_toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_add_tag, 0));
        idle();
        answer("Neck");
        waitUntil(() -> shownLabels().contains("Neck"));

        contextMenu("Neck", "Rename");
        answer("Nape");
        waitUntil(() -> shownLabels().contains("Nape"));
        assertFalse(shownLabels().contains("Neck"));
        contextMenu("Nape", "Rename");
        // An empty new name must leave the tag as Nape; the total of 7 is the seeded locations
        // plus Nape, so neither rename added a row.
        answer("");
        assertEquals(1, count("SELECT COUNT(*) FROM locationTypes WHERE label='Nape'"));
        assertEquals(7, count("SELECT COUNT(*) FROM locationTypes"));

        // A log tagged with "Temples" keeps existing after the tag is deleted; its tag row goes.
        DBAdapter db = new DBAdapter(activity);
        db.open();
        // Tags the log with location ids 2 and 3; the checks below show that deleting Temples
        // removes only the id 2 tag row and keeps the log itself.
        db.newLog(System.currentTimeMillis(), 2f, 5, null,
                new ArrayList<>(Arrays.asList(2, 3)), null, null, "", 0);
        db.close();
        contextMenu("Temples", "Delete");
        answer(null);
        waitUntil(() -> !shownLabels().contains("Temples"));
        assertTrue(shownLabels().contains("Nape"));
        assertEquals(0, count("SELECT COUNT(*) FROM locationTypes WHERE label='Temples'"));
        assertEquals(0, count("SELECT COUNT(*) FROM locationLogs WHERE type_id=2"));
        assertEquals(1, count("SELECT COUNT(*) FROM locationLogs WHERE type_id=3"));
        assertEquals(1, count("SELECT COUNT(*) FROM headacheLogs"));
    }

    @Test
    public void providerUpdatesWithSelectionArgumentsAndInsertsIntoTheUrisTables() {
        start();
        ContentResolver resolver = activity.getContentResolver();
        ContentValues label = new ContentValues();
        label.put("label", "Nape");
        // The update must apply the selection argument, so exactly one row, the one labelled
        // Temples, is renamed; 1 is the returned row count.
        assertEquals(1, resolver.update(Uri.parse(TagListProvider.TAG_TABLE_URI + "/locationTypes"), label,
                "label=?", new String[]{"Temples"}));
        assertEquals(1, count("SELECT COUNT(*) FROM locationTypes WHERE label='Nape'"));
        assertEquals(0, count("SELECT COUNT(*) FROM locationTypes WHERE label='Temples'"));

        ContentValues log = new ContentValues();
        log.put("start_time", 1000L);
        log.put("duration", 2f);
        log.put("severity", 4);
        log.put("notes", "from provider");
        log.put("relief", 0);
        // Inserting through the main table URI writes a headache log; the same label
        // ContentValues, relabelled, then go to the pain URI.
        resolver.insert(TagListProvider.MAIN_TABLE_URI, log);
        assertEquals(1, count("SELECT COUNT(*) FROM headacheLogs WHERE notes='from provider'"));
        label.put("label", "Dull ache");
        resolver.insert(TagListProvider.PAIN_URI, label);
        assertEquals(1, count("SELECT COUNT(*) FROM painTypes WHERE label='Dull ache'"));
    }

    @Test
    public void tappingATagShowsItsStatistics() throws InterruptedException {
        start();
        Calendar older = Calendar.getInstance();
        older.add(Calendar.DAY_OF_MONTH, -10);
        Calendar newer = Calendar.getInstance();
        newer.add(Calendar.DAY_OF_MONTH, -3);
        // Pain 1 = Throbbing: two logs, 1.5 h and 2.5 h, severity 4 and 7.
        ArrayList<Integer> throbbing = new ArrayList<>(Arrays.asList(1));
        addLog(newer.getTimeInMillis(), 1.5f, 4, throbbing, "");
        addLog(older.getTimeInMillis(), 2.5f, 7, throbbing, "");
        // A pain 2 log with much larger values, which must not leak into the Throbbing figures.
        addLog(older.getTimeInMillis(), 9f, 10, new ArrayList<>(Arrays.asList(2)), "");

        View v = openStats(MainActivity.NAV_INDEX_PAIN, "Throbbing");
        assertEquals("Throbbing Statistics", text(v, R.id.textView_tag_stats_title));
        assertEquals("2", text(v, R.id.textView_total_logs));
        assertEquals(Utility.getDateFormat(activity).format(newer.getTime()), text(v, R.id.textView_lastLog));
        // (4 + 7) / 2 = 5.5, and the last-log date is the newer of the two logs, three days ago
        // rather than ten.
        assertEquals("5.5", text(v, R.id.textView_averageSeverity));
        // Read as integers the durations would average (1 + 2) / 2 = 1.5 instead of 2.
        assertEquals("2.0h", text(v, R.id.textView_averageDuration));
    }

    @Test
    public void statisticsFollowTheScaleAndHideRowsWithoutData() throws InterruptedException {
        start();
        // commit writes synchronously, so the 0..5 scale is in effect before the statistics screen
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_key_severity_scale), "1").commit();
        DBAdapter db = new DBAdapter(activity);
        db.open();
        db.newLog(System.currentTimeMillis(), 0.75f, 4, null, null, null,
                new ArrayList<>(Arrays.asList(new Integer[]{2, 1}, new Integer[]{3, 2})), "", 0);
        db.close();

        // Medication 2 (Paracetamol): one log, severity 4 on the 0..10 scale shows as 2.0.
        View v = openStats(MainActivity.NAV_INDEX_MEDICATION, "Paracetamol");
        assertEquals("1", text(v, R.id.textView_total_logs));
        assertEquals("2.0", text(v, R.id.textView_averageSeverity));
        assertEquals("0.75h", text(v, R.id.textView_averageDuration));

        // Medication 1 (Ibuprofen) has no logs: only the title and the count show.
        activity.onBackPressed();
        idle();
        // Back has returned to the medication list, so openStats reloads it and opens the second
        // tag.
        v = openStats(MainActivity.NAV_INDEX_MEDICATION, "Ibuprofen");
        assertEquals("Ibuprofen Statistics", text(v, R.id.textView_tag_stats_title));
        assertEquals("0", text(v, R.id.textView_total_logs));
        assertEquals(View.GONE, v.findViewById(R.id.linearLayout_mostRecent).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.linearLayout_avgSeverity).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.linearLayout_avgDuration).getVisibility());
    }

    private View openStats(int nav, String label) throws InterruptedException {
        openList(nav);
        ListView lv = list();
        int i = shownLabels().indexOf(label);
        // Clicks by position with the adapter's row id, as a tap does, which opens the statistics
        // fragment for that tag.
        lv.performItemClick(row(label), i, lv.getAdapter().getItemId(i));
        idle();
        assertTrue(shownFragment() instanceof TagStatsFragment);
        return shownFragment().getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
