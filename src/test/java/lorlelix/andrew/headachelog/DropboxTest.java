/*
 * Tests the app's Dropbox sync, manual backup, automatic backup, restore and delete against
 * DropboxApiServer. The server serves a temporary folder, so each remote file can be opened
 * directly as a SQLite database. open() starts the app, sets paid or unpaid, grants storage,
 * starts the server and stores a token with sync on. The other helpers add logs, count them
 * locally or in a file, and upload as a second client so that a change from another device can be
 * made. The app's work runs on AsyncTasks, so tests poll prefs, files, toasts or dialogs with
 * waitUntil and drain the serial executor with finishTasks.
 */
package lorlelix.andrew.headachelog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.dropbox.DropboxApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DropboxTest extends AppTestSupport {
    /**
     * File name of the synced database in the Dropbox root; backups use other names.
     */
    private static final String SYNCED = "headacheLog.hdb";
    private static final long DAY = 86400000L;

    /**
     * A new folder for each test; the remote files and the local copies live under it and are
     * deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DropboxApiServer server;
    private File remote;
    private SharedPreferences prefs;
    /** Another device signed in to the same Dropbox. */
    private final DbxClientV2 otherDevice = new DbxClientV2(DbxRequestConfig.newBuilder("other").build(), "other-token");

    @After
    public void stopServer() {
        // server is still null when open() never ran or failed before starting it.
        if (server != null) server.stop();
    }

    /**
     * The token and the sync flag are written only after start(), so nothing during start() itself
     * can reach the server.
     */
    private void open(boolean paid) throws Exception {
        start();
        MainActivity.mIsPremium = paid;
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        remote = tmp.newFolder("dropbox");
        server = DropboxApiServer.start(remote);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putString(activity.getString(R.string.prefs_key_dropbox_oath_token), "token")
                .putBoolean(activity.getString(R.string.pref_key_dropbox_sync), true).commit();
    }

    /**
     * A missing key reads as the empty string, which the waits below treat as not yet set.
     */
    private String pref(int key) {
        return prefs.getString(activity.getString(key), "");
    }

    private void setPref(int key, String value) {
        prefs.edit().putString(activity.getString(key), value).commit();
    }

    /**
     * Removing the last sync time lets another sync start soon after the one before it.
     */
    private void allowNextSync() {
        prefs.edit().remove(activity.getString(R.string.pref_key_dropbox_sync_time)).commit();
    }

    /** Clears the once-a-day mark, as a day passing would, and asks for the automatic backup. */
    private void nextDayAutoBackup() {
        prefs.edit().remove(activity.getString(R.string.pref_key_dropbox_autobackup_time)).commit();
        activity.dropboxHelper.autoBackup();
    }

    private long note(String text) {
        // Each note is a log that started one day ago, lasting 2 hours at severity 5 with no
        // pains, told apart by its notes text.
        return addLog(Calendar.getInstance().getTimeInMillis() - DAY, 2, 5, null, text);
    }

    /** Waits until every AsyncTask started so far (they run one after another) has finished. */
    private static void finishTasks() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks in order, so this marker runs only after every AsyncTask
        // queued before it; idle() then delivers what they posted to the main thread.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitUntil(done::get);
        idle();
    }

    private File copyOfLocalDb(String name) throws Exception {
        File copy = new File(tmp.getRoot(), name);
        // Copies the app's live database file, replacing any earlier copy with the same name.
        Files.copy(FileHelper.getInternalDbFile(activity).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    private void clearLocalLogs() {
        DBAdapter db = new DBAdapter(activity);
        db.open();
        // Deletes every row of the log table and keeps the rest of the database.
        db.getDB().delete(DBAdapter.PRIMARY_LOG_TABLE_NAME, null, null);
        db.close();
    }

    private static int count(SQLiteDatabase db, String notes) {
        // A null notes counts every log; otherwise only logs whose notes equal the text exactly,
        // passed as a bound argument.
        Cursor c = notes == null ? db.rawQuery("SELECT COUNT(*) FROM headacheLogs", null)
                : db.rawQuery("SELECT COUNT(*) FROM headacheLogs WHERE notes = ?", new String[]{notes});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * Counts through the app's own DBAdapter, so it reads the same file the app writes.
     */
    private int localLogs(String notes) {
        DBAdapter db = new DBAdapter(activity);
        db.open();
        int n = count(db.getDB(), notes);
        db.close();
        return n;
    }

    private static int logsIn(File file, String notes) {
        // Opened read-only, so checking a remote file changes neither it nor its modification
        // time, which the auto-backup test compares.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        int n = count(db, notes);
        db.close();
        return n;
    }

    private String uploadFromOtherDevice(File db) throws Exception {
        try (InputStream in = new FileInputStream(db)) {
            // OVERWRITE replaces whatever is at the path and yields a new revision, so the app
            // sees a change made elsewhere.
            return otherDevice.files().uploadBuilder("/" + SYNCED).withMode(WriteMode.OVERWRITE).uploadAndFinish(in).getRev();
        }
    }

    private String remoteRev() throws Exception {
        // The server's current revision for the synced file, compared with what the app recorded.
        return ((FileMetadata) otherDevice.files().getMetadata("/" + SYNCED)).getRev();
    }

    private void waitForToast(int text) throws InterruptedException {
        String expected = activity.getString(text);
        // Only the latest toast is compared, so a matching toast followed by another one does not
        // pass.
        waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void savingALogWithSyncOnUploadsTheDatabase() throws Exception {
        open(true);
        navigate(MainActivity.NAV_INDEX_NEW);
        shownFragment().getView().findViewById(R.id.fab_save_log).performClick();

        // The last-known revision stays empty until an upload finishes, so its appearance marks
        // the end of the background sync.
        waitUntil(() -> !pref(R.string.pref_key_last_known_dropbox_rev).isEmpty());
        File uploaded = new File(remote, SYNCED);
        assertTrue(uploaded.exists());
        // The new-log screen saved one log, so the uploaded copy holds exactly one.
        assertEquals(1, logsIn(uploaded, null));
        // After an upload, the last-known and the current version prefs both equal the server's
        // revision.
        assertEquals(remoteRev(), pref(R.string.pref_key_last_known_dropbox_rev));
        assertEquals(remoteRev(), pref(R.string.pref_key_current_dropbox_db_version));
    }

    @Test
    public void syncDownloadsRemoteChangeUploadsLocalChangeAndAsksOnConflict() throws Exception {
        open(true);
        note("remote");
        // The remote copy holds only the "remote" log; locally that log is then replaced by
        // "stale".
        File remoteDb = copyOfLocalDb("remote.hdb");
        String rev1 = uploadFromOtherDevice(remoteDb);
        clearLocalLogs();
        note("stale");
        // Saving "stale" marked a local change, and overwriting both prefs with "old" hides it;
        // "old" also differs from rev1, so only the remote copy counts as changed.
        setPref(R.string.pref_key_current_dropbox_db_version, "old");
        setPref(R.string.pref_key_last_known_dropbox_rev, "old");

        // Only the Dropbox copy changed: it replaces the local logs.
        activity.onDropboxInterface("test", MainActivity.KEY_DROPBOX_SYNC);
        // The last-known revision turning into rev1 marks the download as done.
        waitUntil(() -> rev1.equals(pref(R.string.pref_key_last_known_dropbox_rev)));
        assertEquals(rev1, pref(R.string.pref_key_current_dropbox_db_version));
        assertEquals(1, localLogs("remote"));
        assertEquals(0, localLogs("stale"));

        // Only the local logs changed: coming back to the app uploads them.
        note("local");
        allowNextSync();
        // Pausing and resuming the activity is what starts the sync in this step.
        controller.pause().resume();
        // The local save left the current version at KEY_DATABASE_CHANGE, which turns into a
        // revision once the upload is done; finishTasks then lets the rest of the sync finish.
        waitUntil(() -> !DBAdapter.KEY_DATABASE_CHANGE.equals(pref(R.string.pref_key_current_dropbox_db_version)));
        finishTasks();
        String rev2 = remoteRev();
        assertNotEquals(rev1, rev2);
        assertEquals(rev2, pref(R.string.pref_key_current_dropbox_db_version));
        assertEquals(rev2, pref(R.string.pref_key_last_known_dropbox_rev));
        assertEquals(1, logsIn(new File(remote, SYNCED), "local"));

        // Both changed: the user is asked; keeping this device's logs uploads them.
        uploadFromOtherDevice(remoteDb);
        // The other device has just re-uploaded, which gives a new revision, and this device adds
        // a log as well, so both sides have changed.
        note("second");
        allowNextSync();
        activity.onDropboxInterface("test", MainActivity.KEY_DROPBOX_SYNC);
        waitUntil(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        AlertDialog conflict = (AlertDialog) latestDialog();
        assertEquals(activity.getString(R.string.sync_conflict), shadowOf(conflict).getMessage().toString());
        // The negative button, labelled with the Dropbox string, is the other choice; the positive
        // button keeps this device's logs.
        assertEquals(activity.getString(R.string.dropbox), conflict.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        conflict.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !DBAdapter.KEY_DATABASE_CHANGE.equals(pref(R.string.pref_key_current_dropbox_db_version)));
        File synced = new File(remote, SYNCED);
        // The upload holds both local logs, "second" and the earlier "local".
        assertEquals(1, logsIn(synced, "second"));
        assertEquals(1, logsIn(synced, "local"));
        assertEquals(remoteRev(), pref(R.string.pref_key_last_known_dropbox_rev));
        assertEquals(1, localLogs("second"));
    }

    @Test
    public void newBackupUploadsATimestampedCopy() throws Exception {
        open(true);
        note("kept");
        navigate(MainActivity.NAV_INDEX_EXTRA);
        // Taken in seconds, like the backup file name, before and after the upload, so that the
        // name's timestamp can be bounded.
        long before = System.currentTimeMillis() / 1000;
        shownFragment().getView().findViewById(R.id.button_dropbox_new_backup).performClick();
        // The progress dialog shows at once on the click, while the upload is still running.
        ProgressDialog progress = (ProgressDialog) latestDialog();
        assertTrue(progress.isShowing());

        waitUntil(() -> !progress.isShowing());
        long after = System.currentTimeMillis() / 1000;
        assertEquals(activity.getString(R.string.successful_backup), ShadowToast.getTextOfLatestToast());
        String[] files = remote.list();
        // Exactly one file is in the folder, so the backup wrote no synced copy beside it.
        assertEquals(1, files.length);
        assertTrue(files[0], files[0].matches("\\d+\\.hdb"));
        long seconds = Long.parseLong(files[0].replace(".hdb", ""));
        assertTrue(seconds >= before && seconds <= after);
        assertEquals(1, logsIn(new File(remote, files[0]), "kept"));
    }

    @Test
    public void autoBackupWritesWeeklyThenMonthlyAndRenewsAnOldWeekly() throws Exception {
        open(true);
        note("kept");
        // The client is set up directly, without opening a screen, so autoBackup can be called on
        // its own.
        activity.dropboxHelper.initializeDropboxV2();
        File weekly = new File(remote, "weekly.hdb");
        File monthly = new File(remote, "monthly.hdb");

        // First run with no backups: the weekly file is written and the monthly one is not yet.
        activity.dropboxHelper.autoBackup();
        waitUntil(weekly::exists);
        finishTasks();
        assertEquals(1, logsIn(weekly, "kept"));
        assertFalse(monthly.exists());

        // At most one check a day.
        activity.dropboxHelper.autoBackup();
        finishTasks();
        assertFalse(monthly.exists());

        // With the daily mark cleared, the next run finds the weekly backup in place and writes
        // the monthly one.
        nextDayAutoBackup();
        waitUntil(monthly::exists);
        finishTasks();
        // Kept to show later that renewing the weekly backup leaves the monthly one untouched.
        long monthlyTime = monthly.lastModified();

        // A weekly backup of 7 days and 12 hours is kept; one of 9 days is replaced.
        long now = System.currentTimeMillis();
        // 7.5 days old: 604800000 + 43200000 = 648000000 ms before now; the file's time must stay
        // the same, so no upload rewrote it.
        assertTrue(weekly.setLastModified(now - 7 * DAY - DAY / 2));
        long aged = weekly.lastModified();
        nextDayAutoBackup();
        finishTasks();
        assertEquals(aged, weekly.lastModified());

        // 9 days old, 777600000 ms before now; the next run rewrites it, so its time falls within
        // the last day.
        assertTrue(weekly.setLastModified(now - 9 * DAY));
        nextDayAutoBackup();
        waitUntil(() -> weekly.lastModified() > now - DAY);
        finishTasks();
        assertEquals(monthlyTime, monthly.lastModified());
    }

    /** Opens the backups list from the Extras button and picks an entry, as the user does. */
    private Intent pickBackup(int button, int position, String[] expected) throws InterruptedException {
        shownFragment().getView().findViewById(button).performClick();
        ShadowActivity main = shadowOf(activity);
        // The list activity is started after background work, so the test polls for it rather than
        // checking at once.
        waitUntil(() -> main.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = main.getNextStartedActivityForResult();
        // 22 is the request code that the tests below pass back into onActivityResult.
        assertEquals(22, started.requestCode);
        assertEquals(BackupsListActivity.class.getName(), started.intent.getComponent().getClassName());
        assertArrayEquals(expected, started.intent.getStringArrayExtra(BackupsListActivity.EXTRA_FILES));

        // Robolectric only records the started intent, so the list activity is built by hand from
        // it.
        BackupsListActivity list = Robolectric.buildActivity(BackupsListActivity.class, started.intent).setup().get();
        // The ListView is the first child of the content root.
        ListView view = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(view).performItemClick(position);
        // A pick finishes the list with RESULT_OK and a result intent, which the caller hands to
        // MainActivity.
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        return shadowOf(list).getResultIntent();
    }

    @Test
    public void restoreImportsAValidBackupRefusesABrokenOneAndDeleteRemovesOne() throws Exception {
        open(true);
        note("backup");
        File good = copyOfLocalDb("good.hdb");
        clearLocalLogs();
        note("local");
        // The good copy goes up both as a backup and as the synced database.
        Files.copy(good.toPath(), new File(remote, "1000.hdb").toPath());
        Files.copy(good.toPath(), new File(remote, SYNCED).toPath());
        // A SQLite file with a version but no log table; the app refuses it, as checked below.
        SQLiteDatabase broken = SQLiteDatabase.openOrCreateDatabase(new File(remote, "2000.hdb"), null);
        broken.execSQL("CREATE TABLE other (x TEXT)");
        broken.setVersion(2);
        broken.close();
        // A recorded revision makes it visible that the restore resets the pref to
        // KEY_DATABASE_CHANGE.
        setPref(R.string.pref_key_current_dropbox_db_version, "synced-rev");
        navigate(MainActivity.NAV_INDEX_EXTRA);
        // Only the two backups are listed, in this order; the synced database is not.
        String[] backups = {"1000.hdb", "2000.hdb"};

        Intent chosen = pickBackup(R.id.button_dropbox_restore, 0, backups);
        assertEquals("1000.hdb", chosen.getStringExtra("file"));
        // Robolectric does not route the list's result back, so it is passed to onActivityResult
        // here.
        activity.onActivityResult(22, Activity.RESULT_OK, chosen);
        waitForToast(R.string.database_updated);
        assertEquals(1, localLogs("backup"));
        assertEquals(0, localLogs("local"));
        // A restored database counts as a local change, so the current version becomes
        // KEY_DATABASE_CHANGE.
        assertEquals(DBAdapter.KEY_DATABASE_CHANGE, pref(R.string.pref_key_current_dropbox_db_version));

        navigate(MainActivity.NAV_INDEX_EXTRA);
        activity.onActivityResult(22, Activity.RESULT_OK, pickBackup(R.id.button_dropbox_restore, 1, backups));
        // The broken backup is refused with the invalid-database toast, and the local logs stay as
        // they were.
        waitForToast(R.string.file_helper_invalid_db);
        assertEquals(1, localLogs("backup"));

        // The delete button opens the same list; its result carries KEY_DROPBOX_DELETE under
        // KEY_DROPBOX_ACTION, so onActivityResult deletes instead of restoring.
        Intent delete = pickBackup(R.id.button_dropbox_delete, 0, backups);
        assertEquals(MainActivity.KEY_DROPBOX_DELETE, delete.getIntExtra(MainActivity.KEY_DROPBOX_ACTION, 0));
        activity.onActivityResult(22, Activity.RESULT_OK, delete);
        waitForToast(R.string.backup_deleted);
        // Only the picked file is removed.
        assertFalse(new File(remote, "1000.hdb").exists());
        assertTrue(new File(remote, "2000.hdb").exists());
    }

    @Test
    public void nothingRunsWhileUnpaid() throws Exception {
        // Unpaid, but with a token and sync on, so any upload would show up in the remote folder.
        open(false);
        navigate(MainActivity.NAV_INDEX_NEW);
        shownFragment().getView().findViewById(R.id.fab_save_log).performClick();
        // Saving still works and shows its toast, but no upload follows.
        assertEquals(activity.getString(R.string.headache_saved), ShadowToast.getTextOfLatestToast());

        // Even with a Dropbox client in place, coming back to the app does not sync.
        activity.dropboxHelper.initializeDropboxV2();
        controller.pause().resume();
        finishTasks();

        navigate(MainActivity.NAV_INDEX_EXTRA);
        shownFragment().getView().findViewById(R.id.button_dropbox_new_backup).performClick();
        finishTasks();
        // The backup button does nothing: no progress dialog appears and the remote folder stays
        // empty.
        assertFalse(latestDialog() instanceof ProgressDialog);
        assertEquals(0, remote.list().length);
        // The saved log's change stays marked as KEY_DATABASE_CHANGE and is never replaced by a
        // revision.
        assertEquals(DBAdapter.KEY_DATABASE_CHANGE, pref(R.string.pref_key_current_dropbox_db_version));
    }
}
