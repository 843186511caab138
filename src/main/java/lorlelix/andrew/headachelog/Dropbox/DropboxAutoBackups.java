/*
 * Decides on a background thread whether a weekly or monthly copy of a local file is due on
 * Dropbox, and uploads it if so. doInBackground searches for the weekly name first, and checks the
 * monthly name only when the weekly copy needs no refresh, so a run uploads at most one copy. The
 * target is mPath plus the fixed name, written in overwrite mode so it replaces the earlier copy.
 * The Boolean result tells whether an upload finished, and onPostExecute only drops the context.
 */
package lorlelix.andrew.headachelog.Dropbox;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.SearchResult;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * Backup service that will save weekly/monthly backups
 */
public class DropboxAutoBackups extends AsyncTask<Void, Long, Boolean> {

    // File names of most recent backups on DBX
    public static String KEY_WEEKLY_FILE_NAME = "weekly.hdb";
    public static String KEY_MONTHLY_FILE_NAME = "monthly.hdb";

    private DbxClientV2 dbxClientV2;
    private String mPath;
    private File mFile;
    private Context mContext;

    public DropboxAutoBackups(Context context, DbxClientV2 dbxClientV2, String dbxUserPath, File file) {
        mContext = context.getApplicationContext();
        this.dbxClientV2 = dbxClientV2;
        mPath = dbxUserPath;
        mFile = file;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // True when a backup is uploaded, false when not
        try {
            // Destination path of the upload that is due; null means neither copy is due and
            // nothing is sent.
            String backedUp = null;
            // ------ WEEKLY
            SearchResult result = dbxClientV2.files().search("", KEY_WEEKLY_FILE_NAME);

            // If most recent backup is over a week old, set that backup
            if (result.getMatches().isEmpty()) {
                backedUp = mPath + KEY_WEEKLY_FILE_NAME;
            } else {
                Calendar calendar = Calendar.getInstance();
                // Age comes from the server-modified time of the first search match only, cast to
                // FileMetadata.
                calendar.setTimeInMillis(((FileMetadata) result.getMatches().get(0).getMetadata()).getServerModified().getTime());
                // Whole days elapsed, cut down by integer division: 8.9 days gives 8, which passes
                // diff > 7, while 7.9 days gives 7, which does not.
                Long diff = (Calendar.getInstance().getTimeInMillis() - calendar.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS;
                if (diff > 7) {
                    backedUp = mPath + KEY_WEEKLY_FILE_NAME;
                }
            }

            // ------ MONTHLY
            if (backedUp == null) {
                // If no monthly backup exists yet, create it
                result = dbxClientV2.files().search("", KEY_MONTHLY_FILE_NAME);
                if (result.getMatches().isEmpty()) {
                    backedUp = mPath + KEY_MONTHLY_FILE_NAME;
                } else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(((FileMetadata) result.getMatches().get(0).getMetadata()).getServerModified().getTime());
                    Long diff = (Calendar.getInstance().getTimeInMillis() - calendar.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS;
                    // The same day count as the weekly check, here with a 30-day limit, so the
                    // monthly copy is refreshed after 31 full days.
                    if (diff > 30) {
                        backedUp = mPath + KEY_MONTHLY_FILE_NAME;
                    }
                }
            }

            if (backedUp != null) {
                // try-with-resources closes the file stream whether the upload succeeds or throws.
                try (InputStream inputStream = new FileInputStream(mFile)) {
                    FileMetadata metadata = dbxClientV2.files().uploadBuilder(backedUp)
                            .withMode(WriteMode.OVERWRITE)
                            .uploadAndFinish(inputStream);

                    return metadata != null;
                }
            } else {
                return false;
            }

        } catch (DbxException | IOException e) {
            // Network and file errors are reported as false rather than thrown, so the caller sees
            // them the same as "nothing uploaded".
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mContext = null;
    }
}
