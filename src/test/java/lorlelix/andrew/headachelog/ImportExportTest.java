/*
 * Drives the extras screen of MainActivity under Robolectric to check database export, import from
 * the storage folder, import through a VIEW intent, and the storage-permission and premium gates
 * in front of those buttons. Each test starts the app, most grant write-storage permission, seed
 * logs through addLog and read the result back with raw queries on headacheLogs through DBAdapter.
 * makeImportFile builds a backup whose only log is "imported" while the live database keeps only
 * "old". A notes() result of "old;" versus "imported;" therefore shows whether an import replaced
 * the database. The before hook mounts shadow external storage, so each test sees the same folder.
 */
package lorlelix.andrew.headachelog;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImportExportTest extends AppTestSupport {

    /**
     * Folder "Headache log" on external storage, where export must write headacheLog.hdb and where
     * backups to import are placed.
     */
    private File folder;

    @Before
    public void mountStorage() {
        // Robolectric reports external storage "removed" unless told; a phone has it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        folder = new File(Environment.getExternalStorageDirectory(), "Headache log");
    }

    /**
     * Export and import depend on this grant; storagePermissionAndPremiumGateTheExtras shows the
     * permission dialog that appears when it is missing.
     */
    private void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Clicks a view of the current activity, then idles the app so the test reads dialogs, toasts
     * and the database only after the click was handled.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Presses an AlertDialog button chosen by its DialogInterface constant; the cast throws
     * ClassCastException for any other dialog type.
     */
    private static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** Notes of every stored log, in id order. */
    private String notes() {
        DBAdapter db = new DBAdapter(activity);
        db.open();
        // Ordering by _id keeps the result stable: logs "old" then "imported", inserted in that
        // order, read "old;imported;".
        Cursor c = db.getDB().rawQuery("SELECT notes FROM headacheLogs ORDER BY _id", null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(c.getString(0)).append(';');
        c.close();
        db.close();
        return s.toString();
    }

    /** Saves a database holding one log "imported" to {@code target}; the app keeps one log "old". */
    private void makeImportFile(File target) throws Exception {
        // The log starts an hour back (3,600,000 ms) with notes "imported"; its id is kept so
        // exactly this row can be removed after the copy.
        long id = addLog(System.currentTimeMillis() - 3600000, 1f, 6, null, "imported");
        target.getParentFile().mkdirs();
        // Copies the live database file while it holds "imported", so target becomes a real app
        // database with that one log; REPLACE_EXISTING overwrites any file already at target.
        Files.copy(FileHelper.getInternalDbFile(activity).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        DBAdapter db = new DBAdapter(activity);
        db.open();
        // Deletes the copied log from the live database only, leaving target as it is, then adds
        // "old" two hours back (7,200,000 ms) so the two databases hold different logs.
        db.getDB().delete("headacheLogs", "_id=" + id, null);
        db.close();
        addLog(System.currentTimeMillis() - 7200000, 2f, 3, null, "old");
    }

    /** Opens the app with a VIEW intent for {@code uri} (after a first launch) and returns its question. */
    private Dialog openWith(Uri uri) {
        // The first activity goes through pause, stop and destroy, so the MainActivity built from
        // the VIEW intent is the only live instance the test drives.
        controller.pause().stop().destroy();
        // setClassName sends the intent straight to MainActivity, without intent-filter
        // resolution.
        Intent view = new Intent(Intent.ACTION_VIEW, uri).setClassName(activity, MainActivity.class.getName());
        controller = Robolectric.buildActivity(MainActivity.class, view).setup();
        // activity is reassigned because the shared helpers and the rest of each test read this
        // field.
        activity = controller.get();
        idle();
        // Scans every dialog shown so far, not just the latest, and takes the one still showing
        // whose message is the import-confirm text; dismissed dialogs and dialogs with other
        // messages are skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && activity.getString(R.string.dialog_import_confirm)
                    .equals(shadowOf((AlertDialog) d).getMessage().toString())) return d;
        }
        // Reached when the VIEW launch showed no confirm question.
        throw new AssertionError("no import question");
    }

    @Test
    public void exportWritesDatabaseFileAndSharesIt() throws Exception {
        start();
        grantStorage();
        // One log with the marker notes "exported", so the copy can be checked for that exact row.
        addLog(System.currentTimeMillis() - 3600000, 1.5f, 4, null, "exported");
        navigate(MainActivity.NAV_INDEX_EXTRA);
        click(R.id.button_export_database);

        // Opening the copy read-only as SQLite proves it is a real database and not just a file
        // with the right name; then the marker row is counted.
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(new File(folder, "headacheLog.hdb").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, DatabaseUtils.queryNumEntries(copy, "headacheLogs", "notes='exported'"));
        copy.close();

        // Export also starts a chooser wrapping ACTION_SEND whose stream is a content URI under
        // the app's provider, with read-URI permission so the receiving app can open it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://lorlelix.andrew.headachelog.provider/headache_log/headacheLog.hdb"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void importListsHdbFilesAndReplacesDatabaseAfterWarning() throws Exception {
        start();
        grantStorage();
        // backup.hdb is the valid import, and readme.txt is a file without the .hdb ending that
        // the picker must leave out.
        makeImportFile(new File(folder, "backup.hdb"));
        Files.write(new File(folder, "readme.txt").toPath(), "x".getBytes());
        navigate(MainActivity.NAV_INDEX_EXTRA);
        click(R.id.button_import_database);

        AlertDialog picker = (AlertDialog) latestDialog();
        // The picker lists backup.hdb as its only item.
        assertArrayEquals(new CharSequence[]{"backup.hdb"}, shadowOf(picker).getItems());
        shadowOf(picker).clickOnItem(0);
        idle();
        AlertDialog warning = (AlertDialog) latestDialog();
        // Picking a file first shows the overwrite warning, and nothing changes before it is
        // confirmed: the database still holds only "old".
        assertEquals(activity.getString(R.string.filehelper_overwrite_warning), shadowOf(warning).getMessage().toString());
        assertEquals("old;", notes());
        press(warning, DialogInterface.BUTTON_POSITIVE);

        // After confirming, the database is the imported copy as a whole: "old" is gone, not
        // merged with it.
        assertEquals("imported;", notes());
        assertEquals(activity.getString(R.string.filehelper_import_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importFromAFolderThatCannotBeListedSaysThereAreNoFiles() throws Exception {
        start();
        grantStorage();
        // A file where the folder should be: it exists, but listing it gives nothing back.
        folder.getParentFile().mkdirs();
        Files.write(folder.toPath(), "x".getBytes());
        navigate(MainActivity.NAV_INDEX_EXTRA);
        click(R.id.button_import_database);

        // With nothing to list, the picker stays open and shows the import message instead of file
        // names.
        AlertDialog picker = (AlertDialog) latestDialog();
        assertTrue(picker.isShowing());
        assertEquals(activity.getString(R.string.filehelper_import_msg), shadowOf(picker).getMessage().toString());
    }

    @Test
    public void upgradeButtonRunsPurchaseFlowAndStaysUnpaid() {
        start();
        navigate(MainActivity.NAV_INDEX_EXTRA);
        // No storage grant is made here, so the upgrade path runs without it.
        click(R.id.button_upgrade);
        AlertDialog upgrade = (AlertDialog) latestDialog();
        assertEquals(activity.getString(R.string.upgrade_prompt_msg), shadowOf(upgrade).getMessage().toString());
        press(upgrade, DialogInterface.BUTTON_POSITIVE);

        // The purchase flow fails to connect in this environment: the toast reads "Error
        // Connecting" and the static mIsPremium flag stays false.
        assertEquals("Error Connecting", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.mIsPremium);
    }

    @Test
    public void storagePermissionAndPremiumGateTheExtras() {
        start();
        navigate(MainActivity.NAV_INDEX_EXTRA);
        // Without the storage grant, export shows the permission explanation and writes no file.
        click(R.id.button_export_database);
        Dialog permission = latestDialog();
        assertTrue(permission.isShowing());
        assertEquals(activity.getString(R.string.permissions_dialog_message),
                ((TextView) permission.findViewById(android.R.id.message)).getText().toString());
        assertFalse(new File(folder, "headacheLog.hdb").exists());
        permission.dismiss();

        // Even with storage granted, each of the four backup-service buttons stops at the upgrade
        // prompt while the app is unpaid. Each prompt is dismissed, so the next click's dialog is
        // the latest one.
        grantStorage();
        for (int id : new int[]{R.id.button_dropbox_sync, R.id.button_dropbox_new_backup,
                R.id.button_dropbox_restore, R.id.button_dropbox_delete}) {
            click(id);
            AlertDialog upgrade = (AlertDialog) latestDialog();
            assertEquals(activity.getString(R.string.upgrade_prompt_msg), shadowOf(upgrade).getMessage().toString());
            upgrade.dismiss();
        }
    }

    @Test
    public void viewIntentWithFileImportsDatabaseOnYes() throws Exception {
        start();
        File shared = new File(activity.getCacheDir(), "mail/shared.hdb");
        makeImportFile(shared);

        Dialog question = openWith(Uri.fromFile(shared));
        // The VIEW launch only asks: the database stays unchanged until Yes is pressed.
        assertEquals("old;", notes());
        press(question, DialogInterface.BUTTON_POSITIVE);
        assertEquals("imported;", notes());
        assertEquals(activity.getString(R.string.filehelper_import_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewIntentWithContentUriImportsDatabaseOnYes() throws Exception {
        start();
        File shared = new File(activity.getCacheDir(), "shared.hdb");
        makeImportFile(shared);

        // A content URI from another app's provider, whose bytes come from the stream registered
        // over the backup file, so a working import has to read through the ContentResolver and
        // not a file path.
        Uri uri = Uri.parse("content://com.example.mail.attachments/12/shared.hdb");
        Dialog question = openWith(uri);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(shared));
        press(question, DialogInterface.BUTTON_POSITIVE);
        assertEquals("imported;", notes());
    }

    @Test
    public void invalidDatabasesAreRejectedAndEarlierLogsComeBack() throws Exception {
        start();
        // The single "old" log is the state that has to survive both rejected imports.
        addLog(System.currentTimeMillis() - 3600000, 1f, 5, null, "old");
        // Another app's database (version 1, no log tables) and a text file named .hdb.
        File otherApp = new File(activity.getCacheDir(), "other.hdb");
        SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(otherApp, null);
        other.execSQL("CREATE TABLE notes (text TEXT)");
        other.setVersion(1);
        other.close();
        File text = new File(activity.getCacheDir(), "text.hdb");
        Files.write(text.toPath(), "not a database".getBytes());

        // Each bad file goes through the same VIEW-and-Yes path. The toast record is reset for
        // each file, so showedToast checks only that file's outcome, and the file name labels any
        // failing assertion.
        for (File bad : new File[]{otherApp, text}) {
            ShadowToast.reset();
            press(openWith(Uri.fromFile(bad)), DialogInterface.BUTTON_POSITIVE);
            assertTrue(bad.getName(), ShadowToast.showedToast(activity.getString(R.string.file_helper_invalid_db)));
            assertFalse(bad.getName(), ShadowToast.showedToast(activity.getString(R.string.filehelper_import_success)));
            // A rejected file must leave the earlier log in place, not an empty or partly replaced
            // database.
            assertEquals(bad.getName(), "old;", notes());
        }
    }
}
