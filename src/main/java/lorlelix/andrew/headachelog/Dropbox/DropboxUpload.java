/*
 * Uploads a local file to Dropbox under its own name in the given folder, overwriting any file
 * already there. On success it writes the revision returned by Dropbox into the default shared
 * preferences. The same revision goes under two keys, one for the current database version and one
 * for the last known Dropbox revision. On failure the exception message is kept for onPostExecute,
 * which releases the context.
 */
package lorlelix.andrew.headachelog.Dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import lorlelix.andrew.headachelog.R;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DropboxUpload extends AsyncTask<Void, Long, Boolean> {

    private DbxClientV2 dbxClientV2;
    private String mPath;
    private File mFile;
    private Context mContext;
    private String mErrorMsg;

    public DropboxUpload(Context context, DbxClientV2 dbxClientV2, String dbxUserPath, File file) {
        mContext = context.getApplicationContext();
        this.dbxClientV2 = dbxClientV2;
        mPath = dbxUserPath;
        mFile = file;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try (InputStream inputStream = new FileInputStream(mFile)) {

            // No separator is added between folder and name: "/backups/" and "log.db" give
            // "/backups/log.db".
            String path = mPath + mFile.getName();
            FileMetadata metadata = dbxClientV2.files().uploadBuilder(path)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);

            if (metadata != null) {
                // Update the local key used to check for newer versions of the DB
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                // The revision string Dropbox assigned to this upload, used as the version marker
                // for the database.
                String rev = metadata.getRev();

                // apply() saves asynchronously, so the value is visible in memory at once but may
                // reach disk later.
                preferences
                        .edit()
                        .putString(mContext.getResources().getString(R.string.pref_key_current_dropbox_db_version), rev)
                        .apply();

                preferences
                        .edit()
                        .putString(mContext.getResources().getString(R.string.pref_key_last_known_dropbox_rev), rev)
                        .apply();

                return true;
            }
        } catch (DbxException | IOException e) {
            e.printStackTrace();
            // The message is held for onPostExecute, which runs on the UI thread after this method
            // returns false.
            mErrorMsg = e.getMessage();
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            showToast("Successful Upload");
        } else {
            showToast(mErrorMsg);
        }

        // The application context is dropped once the result has been handled, so the finished
        // task no longer keeps it.
        mContext = null;
    }

    private void showToast(String msg) {
    }
}
