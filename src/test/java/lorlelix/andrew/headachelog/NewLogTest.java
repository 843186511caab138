/*
 * Drives NewLogFragment through real clicks on its views and dialogs and checks, with raw queries,
 * what lands in headacheLogs and in the painLogs, locationLogs and medicationLogs link tables. Two
 * tests create a log from the home button and edit an existing one, both with a five-point
 * severity scale and relief tracking switched on. The others cover the back-press warning,
 * unreadable durations, and how a new tag or a cancelled tag dialog affects the saved choice. The
 * helpers look up tag labels and ids through DBAdapter, so assertions compare against the
 * database's own ids and not fixed numbers. Every click or button press is asserted to have been
 * handled before the app idles.
 */
package lorlelix.andrew.headachelog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NewLogTest extends AppTestSupport {

    @Test
    public void newLogFromHomeSavesExactlyTheEnteredValues() {
        start();
        // The preferences are written before the form opens; the severity and relief circles
        // clicked below depend on them.
        fivePointScaleWithRelief();
        click(R.id.fab_new_log);
        assertTrue(shownFragment() instanceof NewLogFragment);

        // Three days back, so the stored start date can only match if the picker's date was saved
        // and not today's default.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -3);
        click(R.id.textView_startDate);
        DatePickerDialog date = (DatePickerDialog) latestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        press(date, DialogInterface.BUTTON_POSITIVE);
        click(R.id.textView_startTime);
        TimePickerDialog time = (TimePickerDialog) latestDialog();
        // 7:25 is later checked as HOUR_OF_DAY 7 and MINUTE 25 of the stored start time.
        time.updateTime(7, 25);
        press(time, DialogInterface.BUTTON_POSITIVE);

        // Hours -> Days -> Minutes; 89 + 1 + 1 - 1 = 90 minutes.
        click(R.id.button_timePeriod);
        click(R.id.button_timePeriod);
        assertEquals("Minutes", text(R.id.button_timePeriod));
        edit(R.id.editText_duration).setText("89");
        // Starting from 89, two increments and one decrement give 90, so each step in Minutes mode
        // is exactly one.
        click(R.id.imageButton_increaseDuration);
        click(R.id.imageButton_increaseDuration);
        click(R.id.imageButton_decreaseDuration);
        assertEquals("90", text(R.id.editText_duration));

        // On the five-point scale the fourth severity circle is stored as 8 (column 3), and relief
        // circle 2 as 4 (column 5), as the assertions below check.
        click(R.id.button_severity_circle4);
        click(R.id.button_relief_circle2);

        click(R.id.editText_pain);
        // check taps items by their position in painTypes, so the dialog's list order must match
        // the getTagTypes order.
        check((AlertDialog) latestDialog(), "painTypes", "Stabbing", "Throbbing");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Stabbing, Throbbing", text(R.id.editText_pain));

        // A new location sorting before the others shifts every index of the tag list.
        click(R.id.editText_location);
        // The tag list's neutral button opens the dialog for adding a tag.
        press(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog newTag = (AlertDialog) latestDialog();
        findEdit(newTag).setText("Apex");
        press(newTag, DialogInterface.BUTTON_POSITIVE);
        AlertDialog locations = (AlertDialog) latestDialog();
        // After the add, the location list reopens with the new tag among its seven rows.
        assertTrue(locations.isShowing());
        assertEquals(7, locations.getListView().getCount());
        check(locations, "locationTypes", "Apex", "Temples");
        press(locations, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Apex, Temples", text(R.id.editText_location));

        click(R.id.editText_medications);
        AlertDialog meds = (AlertDialog) latestDialog();
        // Medication rows are reached by view id 999 plus the label's index in medicationTypes;
        // two taps give "Ibuprofen (2)" and a stored amount of 2.
        int ibu = labels("medicationTypes").indexOf("Ibuprofen");
        meds.findViewById(ibu + 999).performClick();
        meds.findViewById(ibu + 999).performClick();
        press(meds, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ibuprofen (2)", text(R.id.editText_medications));

        edit(R.id.editText_notes).setText("after lunch");
        click(R.id.fab_save_log);

        assertTrue(shownFragment() instanceof HomeFragment);
        // Exactly one row means the save inserted once.
        long[] ids = logIds();
        assertEquals(1, ids.length);
        Cursor log = row(ids[0]);
        Calendar start = Calendar.getInstance();
        // Column 1 is the start time in milliseconds; columns 2 to 5 are then checked as duration,
        // severity, notes and relief.
        start.setTimeInMillis(log.getLong(1));
        assertEquals(day.get(Calendar.YEAR), start.get(Calendar.YEAR));
        assertEquals(day.get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));
        assertEquals(7, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(25, start.get(Calendar.MINUTE));
        // 90 minutes is stored as 1.5, so the duration column holds hours.
        assertEquals(1.5f, log.getFloat(2), 0.0001f);
        assertEquals(8, log.getInt(3));
        assertEquals("after lunch", log.getString(4));
        assertEquals(4, log.getInt(5));
        log.close();
        // ids() sorts its result and tagIds orders by type_id, so these comparisons ignore the
        // order of the clicks.
        assertEquals(ids("painTypes", "Stabbing", "Throbbing"), tagIds("painLogs", ids[0]));
        assertEquals(ids("locationTypes", "Apex", "Temples"), tagIds("locationLogs", ids[0]));
        assertEquals(ids("medicationTypes", "Ibuprofen"), tagIds("medicationLogs", ids[0]));
        assertEquals(2f, medicationAmount(ids[0]), 0f);
    }

    @Test
    public void editingALogLoadsItsValuesAndSaveUpdatesThatLog() {
        start();
        fivePointScaleWithRelief();
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, -2);
        when.set(Calendar.HOUR_OF_DAY, 10);
        when.set(Calendar.MINUTE, 40);
        DBAdapter db = new DBAdapter(activity).open();
        ArrayList<Integer[]> meds = new ArrayList<>();
        meds.add(new Integer[]{ids("medicationTypes", "Aspirin").get(0), 3});
        // Inserted directly through newLog: duration 72, severity 8, pain Dull, three Aspirin,
        // notes "old note" and relief 6, with the two null tag lists left empty.
        db.newLog(when.getTimeInMillis(), 72f, 8, new ArrayList<>(ids("painTypes", "Dull")), null, null,
                meds, "old note", 6);
        db.close();
        long id = logIds()[0];

        // Opens the form for this id through the activity callback, not through the records list.
        activity.onFragmentInteractionUpdateHeadache(id);
        idle();
        assertTrue(shownFragment() instanceof NewLogFragment);
        // 72 stored hours load as "3" with the Days unit, since 72 / 24 = 3.
        assertEquals("3", text(R.id.editText_duration));
        assertEquals("Days", text(R.id.button_timePeriod));
        assertEquals("old note", text(R.id.editText_notes));
        assertEquals("Dull", text(R.id.editText_pain));
        assertEquals("Aspirin (3)", text(R.id.editText_medications));
        assertEquals(Utility.getDateFormat(activity).format(when.getTime()), text(R.id.textView_startDate));
        assertEquals(Utility.getTimeFormat(activity).format(when.getTime()), text(R.id.textView_startTime));

        edit(R.id.editText_notes).setText("new note");
        click(R.id.fab_save_log);

        assertEquals(1, logIds().length);
        Cursor log = row(id);
        // Fields the user didn't touch keep their stored values, down to the millisecond start
        // time, and the count stays one, so the save updated the row in place.
        assertEquals(when.getTimeInMillis(), log.getLong(1));
        assertEquals(72f, log.getFloat(2), 0.0001f);
        assertEquals(8, log.getInt(3));
        assertEquals("new note", log.getString(4));
        assertEquals(6, log.getInt(5));
        log.close();
        assertEquals(ids("painTypes", "Dull"), tagIds("painLogs", id));
        assertEquals(3f, medicationAmount(id), 0f);
    }

    @Test
    public void backWarningButtonsAndUnreadableDurationSavedAsZero() {
        start();
        navigate(MainActivity.NAV_INDEX_NEW);

        // Back on a new form raises the discard warning; Negative keeps the form open.
        activity.onBackPressed();
        idle();
        AlertDialog warning = (AlertDialog) latestDialog();
        assertTrue(warning.isShowing());
        press(warning, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shownFragment() instanceof NewLogFragment);

        activity.onBackPressed();
        idle();
        // Positive discards: home is shown and no log exists.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shownFragment() instanceof HomeFragment);
        assertEquals(0, logIds().length);

        navigate(MainActivity.NAV_INDEX_NEW);
        // An empty duration followed by Neutral on the back warning saves the log anyway, with
        // duration 0.
        edit(R.id.editText_duration).setText("");
        activity.onBackPressed();
        idle();
        press(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(shownFragment() instanceof HomeFragment);
        assertEquals(1, logIds().length);

        navigate(MainActivity.NAV_INDEX_NEW);
        // A lone "." is no number Float.parseFloat accepts; saving through the button also stores
        // 0.
        edit(R.id.editText_duration).setText(".");
        click(R.id.fab_save_log);
        assertTrue(shownFragment() instanceof HomeFragment);
        long[] ids = logIds();
        assertEquals(2, ids.length);
        // Both logs hold duration 0 and severity 5, the value no click changed in this test.
        for (long id : ids) {
            Cursor log = row(id);
            assertEquals(0f, log.getFloat(2), 0f);
            assertEquals(5, log.getInt(3));
            log.close();
        }
    }

    @Test
    public void newTagAfterAnEarlierChoiceNeverSavesAShiftedOrMissingIndex() {
        start();
        navigate(MainActivity.NAV_INDEX_NEW);
        click(R.id.editText_pain);
        check((AlertDialog) latestDialog(), "painTypes", "Pressing");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        // Reopen, add a pain sorting first, then leave the reopened list with Cancel.
        click(R.id.editText_pain);
        press(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog newTag = (AlertDialog) latestDialog();
        findEdit(newTag).setText("Aching");
        press(newTag, DialogInterface.BUTTON_POSITIVE);
        // Cancel closes the reopened list after "Aching" was added, so painTypes now has five
        // labels and every index in it has shifted by one.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(5, labels("painTypes").size());

        click(R.id.fab_save_log);
        assertTrue(shownFragment() instanceof HomeFragment);
        long[] ids = logIds();
        assertEquals(1, ids.length);
        List<Integer> saved = tagIds("painLogs", ids[0]);
        // The saved ids may be empty or exactly Pressing, but must never include Aching, which
        // would mean an index from the old list was read against the new one.
        assertFalse("saved " + saved, saved.contains(ids("painTypes", "Aching").get(0)));
        assertTrue("saved " + saved, saved.isEmpty() || saved.equals(ids("painTypes", "Pressing")));
    }

    @Test
    public void cancellingATagDialogKeepsTheEarlierChoice() {
        start();
        navigate(MainActivity.NAV_INDEX_NEW);
        click(R.id.editText_pain);
        check((AlertDialog) latestDialog(), "painTypes", "Pressing");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        // Untick Pressing and tick Stabbing, then change one's mind.
        click(R.id.editText_pain);
        // Tapping both toggles them: Pressing off and Stabbing on.
        check((AlertDialog) latestDialog(), "painTypes", "Pressing", "Stabbing");
        // Negative has to discard those toggles; the text field and the checked rows of the
        // reopened list show only Pressing.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Pressing", text(R.id.editText_pain));
        click(R.id.editText_pain);
        assertTrue(((AlertDialog) latestDialog()).getListView().isItemChecked(labels("painTypes").indexOf("Pressing")));
        assertFalse(((AlertDialog) latestDialog()).getListView().isItemChecked(labels("painTypes").indexOf("Stabbing")));
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);

        click(R.id.fab_save_log);
        assertEquals(ids("painTypes", "Pressing"), tagIds("painLogs", logIds()[0]));
    }

    // ---- helpers ----

    private void fivePointScaleWithRelief() {
        // commit() writes synchronously, so the values are stored before the form is opened.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_key_severity_scale), "1")
                .putBoolean(activity.getString(R.string.pref_key_track_relief), true).commit();
    }

    private void click(int id) {
        // performClick returns true only when the view has a click listener, so a button that did
        // nothing fails the test here.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    private EditText edit(int id) {
        return (EditText) activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void press(Dialog dialog, int which) {
        assertTrue(((AlertDialog) dialog).getButton(which).performClick());
        idle();
    }

    private static EditText findEdit(AlertDialog dialog) {
        // The add-tag dialog's text field is the first child of its custom view container.
        return (EditText) ((android.view.ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    }

    /** Ticks the given labels in a multi-choice tag dialog, as a user's taps do. */
    private void check(AlertDialog dialog, String table, String... wanted) {
        // Before each tap, the dialog row at the label's index must show that label;
        // performItemClick with a freshly built row view then toggles the item as a tap does.
        List<String> labels = labels(table);
        ListView list = dialog.getListView();
        for (String label : wanted) {
            int pos = labels.indexOf(label);
            assertEquals(label, list.getItemAtPosition(pos).toString());
            list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        }
        idle();
    }

    private List<String> labels(String table) {
        List<String> out = new ArrayList<>();
        DBAdapter db = new DBAdapter(activity).open();
        // Column 1 of the tag-type cursor is the label, in the order that check compares with the
        // dialog.
        Cursor c = db.getTagTypes(table);
        while (c.moveToNext()) out.add(c.getString(1));
        c.close();
        db.close();
        return out;
    }

    private List<Integer> ids(String table, String... labels) {
        List<Integer> out = new ArrayList<>();
        DBAdapter db = new DBAdapter(activity).open();
        for (String label : labels) {
            Cursor c = db.getDB().rawQuery("SELECT _id FROM " + table + " WHERE label=?", new String[]{label});
            // A missing label fails, with the label as the message.
            assertTrue(label, c.moveToFirst());
            out.add(c.getInt(0));
            c.close();
        }
        db.close();
        // Sorted so the result lines up with tagIds, which orders by type_id.
        out.sort(null);
        return out;
    }

    private List<Integer> tagIds(String logTable, long logId) {
        List<Integer> out = new ArrayList<>();
        Cursor c = new DBAdapter(activity).getDB().rawQuery(
                "SELECT type_id FROM " + logTable + " WHERE headache_id=" + logId + " ORDER BY type_id", null);
        while (c.moveToNext()) out.add(c.getInt(0));
        c.close();
        return out;
    }

    private float medicationAmount(long logId) {
        Cursor c = new DBAdapter(activity).getDB().rawQuery(
                "SELECT medicationNumber FROM medicationLogs WHERE headache_id=" + logId, null);
        assertTrue(c.moveToFirst());
        float amount = c.getFloat(0);
        c.close();
        return amount;
    }

    private long[] logIds() {
        Cursor c = new DBAdapter(activity).getDB().rawQuery("SELECT _id FROM headacheLogs ORDER BY _id", null);
        // Sized from getCount before any move, so the array has one slot for each row.
        long[] out = new long[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) out[i] = c.getLong(0);
        c.close();
        return out;
    }

    private Cursor row(long id) {
        // Returns the cursor on the row; callers read columns by index and close it.
        Cursor c = new DBAdapter(activity).getDB().rawQuery("SELECT * FROM headacheLogs WHERE _id=" + id, null);
        assertTrue(c.moveToFirst());
        return c;
    }
}
