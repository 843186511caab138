package lorlelix.andrew.headachelog;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class TagListProvider extends ContentProvider {
    private static final String AUTHORITY = "lorlelix.andrew.headachelog.TagListProvider";
    private static final String TABLE_PAIN_BASE_PATH = "pain";
    public static final Uri PAIN_URI = Uri.parse("content://" + AUTHORITY + "/"
            + TABLE_PAIN_BASE_PATH);
    private static final String TAG_TABLE_BASE_PATH = "tag_type_table";
    private static final String MAIN_TABLE_BASE_PATH = "main_table";
    public static final Uri TAG_TABLE_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(TAG_TABLE_BASE_PATH).build();
    public static final Uri MAIN_TABLE_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(MAIN_TABLE_BASE_PATH).build();


    public static final int URI_ID_PAIN = 101;
    public static final int TAG_TABLE_CODE = 102;
    public static final int MAIN_TABLE_CODE = 103;

    private static final String TUTORIALS_BASE_PATH = "tutorials";
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/mt-tutorial";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/mt-tutorial";
    public static final int TUTORIAL_ID = 110;
    public static final int TUTORIALS = 100;


    /**
     * Unregistered paths match as NO_MATCH (-1), which query and update reject with
     * IllegalArgumentException.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private DBAdapter mDB;

    //populate Uri matcher to detect various Uri types
    static {
        sURIMatcher.addURI(AUTHORITY, "/" + MAIN_TABLE_BASE_PATH + "/", MAIN_TABLE_CODE);
        sURIMatcher.addURI(AUTHORITY, TABLE_PAIN_BASE_PATH, URI_ID_PAIN);
        sURIMatcher.addURI(AUTHORITY, "/" + TAG_TABLE_BASE_PATH + "/*", TAG_TABLE_CODE);
        sURIMatcher.addURI(AUTHORITY, TAG_TABLE_URI.getPath().substring(1) + "/*", TAG_TABLE_CODE);
        // This is the slash-free form of the main table pattern registered first.
        sURIMatcher.addURI(AUTHORITY, MAIN_TABLE_URI.getPath().substring(1), MAIN_TABLE_CODE);
        sURIMatcher.addURI(AUTHORITY, TUTORIALS_BASE_PATH, TUTORIALS);
        sURIMatcher.addURI(AUTHORITY, TUTORIALS_BASE_PATH + "/#", TUTORIAL_ID);
    }

    @Override
    public boolean onCreate() {
        mDB = new DBAdapter(getContext());

        return true;
    }

    /**
     * Returns the table name given by the last path segment of the URI,
     * accepting only plain SQL identifiers.
     */
    private static String tableName(Uri uri) {
        String table = uri.getLastPathSegment();
        // A table name cannot be bound as a selection argument, so this pattern is what keeps the
        // segment a single identifier. "painTypes" passes, while "pain Types" or "a;b" are
        // rejected. A URI with no path segment also fails here.
        if (table == null || !table.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Unknown URI");
        }
        return table;
    }

    /**
     * query method for the content provider. The table queried depends on the URI:
     * 1) pain path queries the pain types table
     * 2) tag table path queries the tag table named by the last path segment
     * 3) main table path queries the headache logs table
     * 4) tutorial ID path filters on the given ID
     *
     * @param uri           URI path
     * @param projection    column list needed
     * @param selection     filter query for returns
     * @param selectionArgs needed
     * @param sortOrder     string directive for return order
     * @return cursor with resulting logs
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        int uriType = sURIMatcher.match(uri);

        switch (uriType) {
            case URI_ID_PAIN:
                builder.setTables("painTypes");
                break;
            case TAG_TABLE_CODE:
                //Adding table name dynamically
                builder.setTables(tableName(uri));
                break;
            case MAIN_TABLE_CODE:
                builder.setTables("headacheLogs");
                break;
            case TUTORIALS:
                // no filter
                break;

            case TUTORIAL_ID:
                // filter on the id
                builder.appendWhere("_id" +
                        "=" + uri.getLastPathSegment());
                break;

            default:
                throw new IllegalArgumentException("Unknown URI");
        }
        Cursor cursor = builder.query(mDB.getDB(), projection, selection, selectionArgs, null, null,
                sortOrder);

        // Cursors are tied to the request URI, so the notifyChange calls in insert, update and
        // delete make loaders on that URI requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }


    //Defines the delete method for this provider
    @Override
    public int delete(Uri uri, String rowId, String[] selectionArgs) {
        SQLiteDatabase db = mDB.getDB();
        int rowsDeleted = 0;
        String id;
        // URIs that match neither case delete nothing and return 0 instead of throwing.
        switch (sURIMatcher.match(uri)) {
            case TAG_TABLE_CODE:
                String tagTable = tableName(uri);
                id = "_id=" + rowId;
                // The type row is removed first, then every log row referring to it through
                // type_id. The log table is derived from the type table name, for example
                // painTypes gives KEY_PAIN, which gives painLogs. The returned count covers only
                // the log rows.
                db.delete(tagTable, id,
                        selectionArgs);

                String tagLogId = "type_id=" + rowId;
                rowsDeleted = db.delete(TagHelper.getTagLogTableName(TagHelper
                                .getTagKeyFromDbTypeName(tagTable)), tagLogId,
                        selectionArgs);

                databaseChange(); //notify of data change
                break;
            case MAIN_TABLE_CODE:
                // The headache row goes first, then its tag logs in all four log tables through a
                // second adapter that is closed afterwards. The returned count covers only
                // headacheLogs rows.
                rowsDeleted = db.delete("headacheLogs", "_id=" + rowId, selectionArgs);

                //cascade delete the logs associated with this headache
                DBAdapter db2 = new DBAdapter(getContext());
                db2.open();
                String selection = "headache_id" + "=" + rowId;
                db2.deleteTagLogs("painLogs", selection);
                db2.deleteTagLogs("locationLogs", selection);
                db2.deleteTagLogs("triggerLogs", selection);
                db2.deleteTagLogs("medicationLogs", selection);
                db2.close();

                databaseChange();
                break;
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return rowsDeleted;
    }

    /**
     * Signals change of database state of interest for syncing
     */
    public void databaseChange() {
        //change last sync flag
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(getContext().getResources().getString(R.string.pref_key_current_dropbox_db_version), "localChange");
        edit.commit();
    }

    /**
     * Only tutorial URIs have a MIME type. Every other URI returns null.
     */
    @Override
    public String getType(Uri uri) {
        //look at URI and decided what to return
        switch (sURIMatcher.match(uri)) {
            case TUTORIALS:
                return CONTENT_TYPE;
            case TUTORIAL_ID:
                return CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }

    //Defines the insert method for this provider
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        long rowId = 0;
        Uri rowUri = null;

        //tag URIs insert into the table named by the last path segment, the main table and pain
        //URIs into headacheLogs and painTypes
        if (sURIMatcher.match(uri) == TAG_TABLE_CODE) {
            String tableName = tableName(uri);
            rowId = mDB.getDB().insert(tableName, null, contentValues);

            // SQLiteDatabase.insert returns -1 on error. Any non-positive row id ends up as an
            // SQLException rather than a returned URI.
            if (rowId > 0) {
                rowUri = ContentUris.withAppendedId(uri, rowId);

            } else {
                throw new SQLException("Failed to insert row into " + uri);
            }
        } else {
            String table = sURIMatcher.match(uri) == MAIN_TABLE_CODE ? "headacheLogs"
                    : sURIMatcher.match(uri) == URI_ID_PAIN ? "painTypes" : tableName(uri);
            rowId = mDB.getDB().insert(table, null, contentValues);

            if (rowId > 0) {
                rowUri = ContentUris.withAppendedId(uri, rowId);

            } else {
                throw new SQLException("Failed to insert row into " + uri);
            }
        }

        // Send broadcast to registered ContentObservers, to refresh UI.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowUri;
    }

    //Defines the update method for this provider
    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mDB.getDB();
        int rowsUpdated = 0;
        switch (uriType) {
            case TUTORIALS:
                rowsUpdated = sqlDB.update("painTypes",
                        contentValues,
                        selection,
                        selectionArgs);
                break;
            case TUTORIAL_ID:
                String id = uri.getLastPathSegment();
                StringBuilder modSelection = new StringBuilder("_id" + "=" + id);
                if (!TextUtils.isEmpty(selection)) {
                    modSelection.append(" AND " + selection);
                }
                rowsUpdated = sqlDB.update("painTypes",
                        contentValues,
                        modSelection.toString(),
                        selectionArgs);
                break;
            case TAG_TABLE_CODE:
                rowsUpdated = sqlDB.update(tableName(uri),
                        contentValues,
                        selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI");
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return rowsUpdated;
    }
}
