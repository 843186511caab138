/*
 * Uploads a local file to Dropbox under a new name made from the current time in seconds, with a
 * progress dialog on screen while it runs. The constructor builds and shows the dialog at once,
 * using the caller's own context rather than the application one, so it must be called on the UI
 * thread. doInBackground does the upload, and onPostExecute closes the dialog and shows a toast
 * for success or failure.
 */
package lorlelix.andrew.headachelog.Dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import lorlelix.andrew.headachelog.R;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * Uploads user database to the app folder on Dropbox, renaming to number of seconds since the
 * Epoch, this should guarantee an unused file name.
 */
public class DropboxNewBackup extends AsyncTask<Void, Long, Boolean> {

    private DbxClientV2 dbxClientV2;
    private String mPath;
    private File mFile;
    private long mFileLen;
    private Context mContext;
    private final ProgressDialog mDialog;

    public DropboxNewBackup(Context context, DbxClientV2 dbxClientV2, String dbxUserPath, File file) {
        mContext = context.getApplicationContext();
        // The length is read once here and later used as the denominator for the progress
        // percentage.
        mFileLen = file.length();
        this.dbxClientV2 = dbxClientV2;
        mPath = dbxUserPath;
        mFile = file;
        mDialog = new ProgressDialog(context);
        mDialog.setMessage(context.getString(R.string.uploading_backup));
        mDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try (InputStream inputStream = new FileInputStream(mFile)) {

            // Gives us a nearly guaranteed unused file name
            String fileName = Calendar.getInstance().getTimeInMillis() / 1000 + ".hdb";
            String newPath = mPath + fileName;

            FileMetadata metadata = dbxClientV2.files().uploadBuilder(newPath)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);

            return metadata != null;

        } catch (DbxException | IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        // Adding 0.5 before the int cast rounds to the nearest percent: 1 of 3 bytes gives 33.33 +
        // 0.5, so 33, and 2 of 3 gives 66.67 + 0.5, so 67.
        mDialog.setProgress((int) (100 * ((double) progress[0]) / mFileLen + 0.5));
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The dialog is closed before the toast, whatever the result.
        mDialog.dismiss();
        if (result) {
            showToast(mContext.getString(R.string.successful_backup));
        } else {
            showToast(mContext.getString(R.string.error_backing_up));
        }
        mContext = null;
    }

    private void showToast(String msg) {
        Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        error.show();
    }
}
