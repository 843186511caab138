/*
 * Deletes one Dropbox path on a background thread and reports the outcome as a long toast.
 * doInBackground stores the exception text when the delete fails. onPostExecute then shows either
 * the success string or that text and releases the context.
 */
package lorlelix.andrew.headachelog.Dropbox;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import lorlelix.andrew.headachelog.R;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxDelete extends AsyncTask<Void, Long, Boolean> {

    private DbxClientV2 dbxClientV2;
    private String mPath;
    private String mErrorMsg = "";
    private Context mContext;

    public DropboxDelete(Context context, DbxClientV2 dbxClientV2, String userPath) {
        mContext = context.getApplicationContext();
        this.dbxClientV2 = dbxClientV2;
        mPath = userPath;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // A leading slash is added to the given path: for "123.hdb" the delete targets
            // "/123.hdb".
            String deleteFile = "/" + mPath;

            // Do the actual deletion
            Log.i("DROPTEST", "deleteFilePath file: " + deleteFile);
            dbxClientV2.files().delete(deleteFile);
            return true;
        } catch (DbxException e) {
            e.printStackTrace();
            // Kept so onPostExecute, which runs on the UI thread, can show why the delete failed.
            mErrorMsg = e.toString();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            showToast(mContext.getString(R.string.backup_deleted));
        } else {
            showToast(mErrorMsg);
        }

        mContext = null;
    }

    /**
     * Uses the application context kept in the constructor, so it must run before onPostExecute
     * clears mContext.
     */
    private void showToast(String msg) {
        Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        error.show();
    }
}
