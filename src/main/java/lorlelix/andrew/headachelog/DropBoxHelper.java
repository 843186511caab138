/*
 * Runs the Dropbox work for MainActivity: signing in and keeping the token, then uploads,
 * downloads, syncs, backups and deletes, each on an AsyncTask. onDropboxAction is the entry point;
 * it checks storage permission, makes sure a client exists, then picks a task by action code.
 * SyncTask compares revisions stored in preferences and calls back into onDropboxAction to upload
 * or download. DownloadTask writes those revisions after a successful import, and BackupsListTask
 * hands the chosen backup over to BackupsListActivity. The client and the shared preferences are
 * the state every task shares.
 */
package lorlelix.andrew.headachelog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import lorlelix.andrew.headachelog.Dropbox.DropboxAutoBackups;
import lorlelix.andrew.headachelog.Dropbox.DropboxDelete;
import lorlelix.andrew.headachelog.Dropbox.DropboxNewBackup;
import lorlelix.andrew.headachelog.Dropbox.DropboxUpload;

/**
 * Keeps the database in the app's Dropbox folder: the synced copy under the database's own name,
 * and backups beside it. Callers check premium first; MainActivity owns this helper.
 */
public class DropBoxHelper {
    /**
     * The key Dropbox gives the app; the manifest's AuthActivity scheme is "db-" plus this key.
     */
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String DROPBOX_FOLDER = "/";
    /**
     * MainActivity.onActivityResult handles the backups list under this request code.
     */
    private static final int BACKUPS_LIST_REQUEST_CODE = 22;

    private final MainActivity activity;
    private final SharedPreferences prefs;
    /**
     * Null until a token is available; every task dereferences it, so each public entry point
     * tests isInitialized before starting one.
     */
    private DbxClientV2 client;

    public DropBoxHelper(MainActivity activity) {
        this.activity = activity;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    public boolean isInitialized() {
        return client != null;
    }

    /**
     * Builds the client from the stored token, or starts Dropbox's sign-in when there is none.
     */
    public void initializeDropboxV2() {
        // "empty" is the default when no token has been stored; then sign-in starts and the client
        // stays null until completeDropboxV2Init runs after the user returns.
        String token = prefs.getString(activity.getString(R.string.prefs_key_dropbox_oath_token), "empty");
        if (token.equals("empty")) {
            Auth.startOAuth2Authentication(activity, APP_KEY);
        } else {
            client = new DbxClientV2(DbxRequestConfig.newBuilder(activity.getPackageName()).build(), token);
        }
    }

    /**
     * Called on resume: stores the token a finished sign-in returned.
     */
    public void completeDropboxV2Init() {
        String token = Auth.getOAuth2Token();
        // Runs only while there is a token from a finished sign-in and no client yet; storing the
        // token first lets initializeDropboxV2 take its else branch and build the client.
        if (token != null && !isInitialized()) {
            prefs.edit().putString(activity.getString(R.string.prefs_key_dropbox_oath_token), token).apply();
            initializeDropboxV2();
        }
    }

    /**
     * The origin is only written to the log; the action is one of MainActivity's Dropbox codes,
     * and a code matching no case does nothing.
     */
    public void onDropboxAction(String origin, int action) {
        Utility.log(MainActivity.DROPBOX_TAG, origin + ": " + action);
        // Without storage permission the action does not run; the dialog receives the action code.
        if (!PermissionHelper.isPermissionGranted(activity)) {
            PermissionHelper.showPermissionsDialog(activity, action);
            return;
        }
        if (!isInitialized()) {
            // When this call starts sign-in instead of building a client, the client is still
            // null, so the action is dropped and nothing queues it for after sign-in.
            initializeDropboxV2();
            if (!isInitialized()) {
                return;
            }
        }

        // The local database file is the source for uploads and backups, and its name is also the
        // name of the synced copy in Dropbox.
        File database = FileHelper.getInternalDbFile(activity);
        switch (action) {
            case MainActivity.KEY_DROPBOX_UPLOAD:
                new DropboxUpload(activity, client, DROPBOX_FOLDER, database).execute();
                break;
            case MainActivity.KEY_DROPBOX_DOWNLOAD:
                new DownloadTask(database.getName(), false).execute();
                break;
            case MainActivity.KEY_DROPBOX_SYNC:
                SettingsHelper settings = new SettingsHelper(activity);
                // The sync time is recorded before the task runs, so an attempt that cannot reach
                // Dropbox still counts against the limit.
                if (settings.syncLimitCheck()) {
                    settings.setSyncTime();
                    new SyncTask(database.getName()).execute();
                }
                break;
            case MainActivity.KEY_DROPBOX_MAKE_BACKUP:
                new DropboxNewBackup(activity, client, DROPBOX_FOLDER, database).execute();
                break;
            case MainActivity.KEY_DROPBOX_RESTORE:
            // Both open the same backups list; the chosen file and this action come back through
            // BackupsListActivity's result.
            case MainActivity.KEY_DROPBOX_DELETE:
                new BackupsListTask(database.getName(), action).execute();
                break;
        }
    }

    /**
     * Writes the weekly or monthly backup when one is due, at most one check a day.
     */
    public void autoBackup() {
        SettingsHelper settings = new SettingsHelper(activity);
        if (isInitialized() && settings.autoBackupLimitCheck()) {
            // Unlike onDropboxAction, this neither starts sign-in nor checks permission: with no
            // client it silently skips.
            settings.setAutoBackupTime();
            new DropboxAutoBackups(activity, client, DROPBOX_FOLDER, FileHelper.getInternalDbFile(activity)).execute();
        }
    }

    public void dropboxDeleteRemoteFile(String fileName) {
        if (isInitialized()) {
            // Does nothing when no client exists.
            new DropboxDelete(activity, client, fileName).execute();
        }
    }

    public void dropboxImportBackup(String fileName) {
        if (isInitialized()) {
            // restore is true, so the imported backup is marked as a local change rather than as
            // the synced revision.
            new DownloadTask(fileName, true).execute();
        }
    }

    /**
     * Compares the remote copy's rev with the last one seen here: a changed remote copy is
     * downloaded, a local change is uploaded, and when both changed the user picks one.
     */
    private class SyncTask extends AsyncTask<Void, Void, Boolean> {
        private final String fileName;
        private FileMetadata remote;

        SyncTask(String fileName) {
            this.fileName = fileName;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Runs off the main thread; fetches the synced copy's metadata to read its current
                // rev.
                remote = (FileMetadata) client.files().getMetadata(DROPBOX_FOLDER + fileName);
            } catch (GetMetadataErrorException e) {
                // No remote copy yet.
                remote = null;
            } catch (DbxException e) {
                e.printStackTrace();
                // A failure other than a missing file makes onPostExecute return without uploading
                // or downloading.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean reached) {
            if (!reached) {
                return;
            }
            // localChange holds when the stored version is the change marker; remoteChange when
            // the remote rev differs from the last one seen, e.g. stored "a1" with remote now
            // "b2".
            boolean localChange = DBAdapter.KEY_DATABASE_CHANGE.equals(prefs.getString(
                    activity.getString(R.string.pref_key_current_dropbox_db_version), ""));
            boolean remoteChange = remote != null && !remote.getRev().equals(prefs.getString(
                    activity.getString(R.string.pref_key_last_known_dropbox_rev), ""));

            // Both sides changed, so neither copy is overwritten until the user picks.
            if (remoteChange && localChange) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.dropbox);
                builder.setMessage(R.string.sync_conflict);
                builder.setPositiveButton(R.string.keep_local, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onDropboxAction("sync", MainActivity.KEY_DROPBOX_UPLOAD);
                    }
                });
                builder.setNegativeButton(R.string.dropbox, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onDropboxAction("sync", MainActivity.KEY_DROPBOX_DOWNLOAD);
                    }
                });
                builder.show();
            } else if (remoteChange) {
                onDropboxAction("sync", MainActivity.KEY_DROPBOX_DOWNLOAD);
            } else if (localChange || remote == null) {
                onDropboxAction("sync", MainActivity.KEY_DROPBOX_UPLOAD);
            }
        }
    }

    /**
     * Downloads a file of the Dropbox folder and imports it as the database, verified. A restored
     * backup counts as a local change, so the next sync uploads it.
     */
    private class DownloadTask extends AsyncTask<Void, Void, FileMetadata> {
        private final String fileName;
        private final boolean restore;
        private final File localFile;

        DownloadTask(String fileName, boolean restore) {
            this.fileName = fileName;
            this.restore = restore;
            this.localFile = new File(activity.getCacheDir(), fileName);
        }

        @Override
        protected FileMetadata doInBackground(Void... params) {
            // The download lands in the cache directory; try-with-resources closes the stream
            // before onPostExecute imports the file.
            try (OutputStream out = new FileOutputStream(localFile)) {
                return client.files().download(DROPBOX_FOLDER + fileName).download(out);
            } catch (DbxException | IOException e) {
                e.printStackTrace();
                // Null tells onPostExecute the download failed; any partly written file is still
                // deleted there.
                return null;
            }
        }

        @Override
        protected void onPostExecute(FileMetadata metadata) {
            if (metadata == null) {
                Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
            } else if (FileHelper.importFileAndVerify(activity, localFile.getPath())) {
                SharedPreferences.Editor editor = prefs.edit();
                // After a synced download both keys hold the new rev, so the next sync sees
                // neither change; a restore sets only the change marker, so the next sync uploads
                // it.
                if (restore) {
                    editor.putString(activity.getString(R.string.pref_key_current_dropbox_db_version), DBAdapter.KEY_DATABASE_CHANGE);
                } else {
                    editor.putString(activity.getString(R.string.pref_key_current_dropbox_db_version), metadata.getRev());
                    editor.putString(activity.getString(R.string.pref_key_last_known_dropbox_rev), metadata.getRev());
                }
                editor.apply();
                Toast.makeText(activity, R.string.database_updated, Toast.LENGTH_LONG).show();
                // Reloads the shown screen, as an imported database does in MainActivity.
                activity.onFragmentNavigation(3);
            } else {
                Toast.makeText(activity, R.string.file_helper_invalid_db, Toast.LENGTH_LONG).show();
            }
            // Runs after every outcome, so the cache copy never outlives this task.
            localFile.delete();
        }
    }

    /**
     * Lists the backups in the Dropbox folder and opens the list to restore or delete one.
     */
    private class BackupsListTask extends AsyncTask<Void, Void, ArrayList<String>> {
        private final String syncedFileName;
        private final int action;

        BackupsListTask(String syncedFileName, int action) {
            this.syncedFileName = syncedFileName;
            this.action = action;
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            ArrayList<String> backups = new ArrayList<>();
            try {
                // Keeps only files with the database file type, and leaves out the synced copy, so
                // only backups are offered.
                for (Metadata entry : client.files().listFolder("").getEntries()) {
                    if (entry instanceof FileMetadata && entry.getName().endsWith(FileHelper.FTYPE)
                            && !entry.getName().equals(syncedFileName)) {
                        backups.add(entry.getName());
                    }
                }
            } catch (DbxException e) {
                e.printStackTrace();
                return null;
            }
            // Sorted by name in ascending string order.
            Collections.sort(backups);
            return backups;
        }

        @Override
        protected void onPostExecute(ArrayList<String> backups) {
            // Null means the listing failed, while an empty list means it worked but found no
            // backups.
            if (backups == null) {
                Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
            } else if (backups.isEmpty()) {
                Toast.makeText(activity, R.string.no_backups, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(activity, BackupsListActivity.class);
                intent.putExtra(BackupsListActivity.EXTRA_FILES, backups.toArray(new String[0]));
                intent.putExtra(MainActivity.KEY_DROPBOX_ACTION, action);
                // The result comes back to MainActivity.onActivityResult under this request code.
                activity.startActivityForResult(intent, BACKUPS_LIST_REQUEST_CODE);
            }
        }
    }
}
