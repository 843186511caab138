/*
 * Keeps a headache diary in one SQLite file: a main log table, plus four kinds of tags (trigger,
 * pain, location, medication). Each kind has a type table of labels and a log table that links a
 * main row's _id to a type's _id; medication links also store an amount. DatabaseHelper creates or
 * migrates the schema, and open() must run before any method that uses the db field, because only
 * open() assigns it. Writers store the main row first and then its tag links, showing a Toast for
 * each part that fails, and set a preference flag marking a local change. Readers build selection
 * strings from the constants and return cursors, counts, averages, the latest start time or the
 * most-used tag label.
 */
package lorlelix.andrew.headachelog;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * DBAdapter:
 * Adapter class to interact with the SQLite database
 */

public class DBAdapter {

    static final String KEY_ROW_ID = "_id";
    /**
     * Cursor positions of the main table's columns, matching the declared column order (_id 0,
     * start_time 1, duration 2, severity 3, notes 4, relief 5), so they must change whenever the
     * table structure is reordered.
     */
    static final int COL_ID_HEADACHE_ID = 0;
    static final String KEY_START_TIME = "start_time";
    static final int COL_ID_START = 1;
    static final String KEY_DURATION = "duration";
    static final int COL_ID_DURATION = 2;
    static final String KEY_SEVERITY = "severity";
    static final int COL_ID_SEVERITY = 3;
    static final String KEY_NOTES = "notes";
    static final int COL_ID_NOTES = 4;
    static final String KEY_RELIEF = "relief";
    static final int COL_ID_RELIEF = 5;

    /**
     * Columns shared by every tag log table: headache_id holds a main-table _id and type_id holds
     * the _id of a row in the matching type table.
     */
    static final String KEY_HEADACHE_ID = "headache_id";
    static final String KEY_TAG_TYPE_ID = "type_id";
    static final String KEY_TAG_LABEL = "label";
    /**
     * Amount column, present only in the medication log table, so only saveTagLogsWithAmount
     * writes it.
     */
    private static final String KEY_TAG_AMOUNT = "medicationNumber";


    /**
     * Value that databaseChange stores in shared preferences to mark that the local database has
     * been modified.
     */
    public static final String KEY_DATABASE_CHANGE = "localChange";

    public static final String DATABASE_NAME = "headacheLog.hdb";

    static final String PRIMARY_LOG_TABLE_NAME = "headacheLogs";
    static final String TRIGGER_TYPE_TABLE_NAME = "triggerTypes";
    static final String TRIGGER_LOG_TABLE_NAME = "triggerLogs";
    static final String PAIN_TYPE_TABLE_NAME = "painTypes";
    static final String PAIN_LOG_TABLE_NAME = "painLogs";
    static final String LOCATION_TYPE_TABLE_NAME = "locationTypes";
    static final String LOCATION_LOG_TABLE_NAME = "locationLogs";
    static final String MEDICATION_TYPE_TABLE_NAME = "medicationTypes";
    static final String MEDICATION_LOG_TABLE_NAME = "medicationLogs";

    /**
     * Main table: start_time, duration and severity are required, while notes and relief may be
     * null.
     */
    private static final String PRIMARY_LOG_TABLE_STRUCTURE = " (" + KEY_ROW_ID + " integer primary key " +
            "autoincrement, " +
            KEY_START_TIME + " long not null, " +
            KEY_DURATION + " real not null, " +
            KEY_SEVERITY + " integer not null, " +
            KEY_NOTES + " text, " +
            KEY_RELIEF + " integer" +
            ");";
    /**
     * All four type tables share this shape, a row id plus a required label.
     */
    private static final String TRIGGER_TYPE_TABLE_STRUCTURE = " (" + KEY_ROW_ID + " integer primary key " +
            "autoincrement, " +
            KEY_TAG_LABEL + " text not null" +
            ");";
    private static final String TRIGGER_LOG_TABLE_STRUCTURE = " (" + KEY_ROW_ID + " integer primary key " +
            "autoincrement, " +
            KEY_HEADACHE_ID + " integer not null, " +
            KEY_TAG_TYPE_ID + " integer not null" +
            ");";
    private static final String PAIN_TYPE_TABLE_STRUCTURE = " (" + KEY_ROW_ID + " integer primary key " +
            "autoincrement, " +
            KEY_TAG_LABEL + " text not null" +
            ");";
    private static final String PAIN_LOG_TABLE_STRUCTURE = " (" + KEY_ROW_ID + " integer primary key " +
            "autoincrement, " +
            KEY_HEADACHE_ID + " integer not null, " +
            KEY_TAG_TYPE_ID + " integer not null" +
            ");";
    private static final String LOCATION_TYPE_TABLE_STRUCTURE = " (" + KEY_ROW_ID + " integer primary key " +
            "autoincrement, " +
            KEY_TAG_LABEL + " text not null" +
            ");";
    private static final String LOCATION_LOG_TABLE_STRUCTURE = " (" + KEY_ROW_ID + " integer primary key " +
            "autoincrement, " +
            KEY_HEADACHE_ID + " integer not null, " +
            KEY_TAG_TYPE_ID + " integer not null" +
            ");";
    private static final String MEDICATION_TYPE_TABLE_STRUCTURE = " (" + KEY_ROW_ID + " integer primary key " +
            "autoincrement, " +
            KEY_TAG_LABEL + " text not null" +
            ");";
    /**
     * Same link shape as the other log tables, plus a nullable real amount per medication entry.
     */
    private static final String MEDICATION_LOG_TABLE_STRUCTURE = " (" + KEY_ROW_ID + " integer primary key " +
            "autoincrement, " +
            KEY_HEADACHE_ID + " integer not null, " +
            KEY_TAG_TYPE_ID + " integer not null, " +
            KEY_TAG_AMOUNT + " real" +
            ");";

    private static final String CREATE_PRIMARY_LOG_TABLE = "create table " + PRIMARY_LOG_TABLE_NAME
            + PRIMARY_LOG_TABLE_STRUCTURE;
    private static final String CREATE_TRIGGER_TYPE_TABLE = "create table " + TRIGGER_TYPE_TABLE_NAME
            + TRIGGER_TYPE_TABLE_STRUCTURE;
    private static final String CREATE_TRIGGER_LOG_TABLE = "create table " + TRIGGER_LOG_TABLE_NAME
            + TRIGGER_LOG_TABLE_STRUCTURE;
    private static final String CREATE_PAIN_TYPE_TABLE = "create table " + PAIN_TYPE_TABLE_NAME
            + PAIN_TYPE_TABLE_STRUCTURE;
    private static final String CREATE_PAIN_LOG_TABLE = "create table " + PAIN_LOG_TABLE_NAME
            + PAIN_LOG_TABLE_STRUCTURE;
    private static final String CREATE_LOCATION_TYPE_TABLE = "create table " + LOCATION_TYPE_TABLE_NAME
            + LOCATION_TYPE_TABLE_STRUCTURE;
    private static final String CREATE_LOCATION_LOG_TABLE = "create table " + LOCATION_LOG_TABLE_NAME
            + LOCATION_LOG_TABLE_STRUCTURE;
    private static final String CREATE_MEDICATION_TYPE_TABLE = "create table " + MEDICATION_TYPE_TABLE_NAME
            + MEDICATION_TYPE_TABLE_STRUCTURE;
    private static final String CREATE_MEDICATION_LOG_TABLE = "create table " + MEDICATION_LOG_TABLE_NAME
            + MEDICATION_LOG_TABLE_STRUCTURE;

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the file's stored version on the
     * next open.
     */
    private static final int DATABASE_VERSION = 2;

    private final Context context;

    private DatabaseHelper DBHelper;
    /**
     * Set only by open(); every method that reads or writes through it throws NullPointerException
     * if open() has not run first.
     */
    private SQLiteDatabase db;

    public DBAdapter(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the file has no schema yet, and builds all nine tables at the current
            // version, so onUpgrade is not called for a fresh file.
            db.execSQL(CREATE_PRIMARY_LOG_TABLE);
            db.execSQL(CREATE_TRIGGER_TYPE_TABLE);
            db.execSQL(CREATE_TRIGGER_LOG_TABLE);
            db.execSQL(CREATE_PAIN_TYPE_TABLE);
            db.execSQL(CREATE_PAIN_LOG_TABLE);
            db.execSQL(CREATE_LOCATION_TYPE_TABLE);
            db.execSQL(CREATE_LOCATION_LOG_TABLE);
            db.execSQL(CREATE_MEDICATION_TYPE_TABLE);
            db.execSQL(CREATE_MEDICATION_LOG_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Rebuilds only the main table for files created at version 1: rename it, create it
            // with the current structure, copy every row, then drop the old copy. SELECT * copies
            // by column position, so the old table must have the same number of columns in the
            // same order or the INSERT fails. Tag tables are left as they were.
            if(oldVersion < 2)
            {
                //Rename table
                db.execSQL("ALTER TABLE "+ PRIMARY_LOG_TABLE_NAME +" RENAME TO temp;");

                //Create new table
                db.execSQL("create table " + PRIMARY_LOG_TABLE_NAME
                        + PRIMARY_LOG_TABLE_STRUCTURE);

                //Insert old records into new table
                db.execSQL("INSERT INTO "+ PRIMARY_LOG_TABLE_NAME +" SELECT * FROM temp;");

                //Drop old table
                db.execSQL("DROP TABLE temp;");

            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * The first call creates or upgrades the file through DatabaseHelper; returning this lets a
     * caller write new DBAdapter(ctx).open().
     */
    public DBAdapter open() throws SQLException {
        db = DBHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        DBHelper.close();
    }

    SQLiteDatabase getDB() {
        // Goes straight to the helper, so it works without open() and does not touch the db field.
        return DBHelper.getReadableDatabase();
    }

    //Recreate database table
    public void reCreateTable(String tableName)
    {
        // Any table name is dropped, but only the trigger type table is created again here
        // (empty), so for any other name the table stays absent after this call.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        if(DBAdapter.TRIGGER_TYPE_TABLE_NAME.equals(tableName))
        {
            db.execSQL(CREATE_TRIGGER_TYPE_TABLE);
        }
    }

    //Check whether database is valid
    boolean verifyDatabase()
    {
        // rawQuery compiles each statement, so a missing table or column throws here. No rows are
        // read, and only these two tables are checked. The file is read as it is: opened through
        // DBHelper, onCreate would first add the missing tables (or onUpgrade fail on them).
        boolean success = true;
        SQLiteDatabase db = null;
        try
        {
            // A missing file makes openDatabase throw an SQLiteException, which is a subclass of
            // the caught SQLException, so that case also returns false.
            db = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            db.rawQuery("SELECT " + DBAdapter.KEY_SEVERITY + " FROM " + DBAdapter.PRIMARY_LOG_TABLE_NAME, null).close();
            db.rawQuery("SELECT " + DBAdapter.KEY_TAG_LABEL + " FROM " + DBAdapter.PAIN_TYPE_TABLE_NAME, null).close();
        }
        catch(SQLException e)
        {
            success = false;
        }
        finally
        {
            // Closes this separate read-only connection on both paths; the adapter's own db is not
            // involved.
            if (db != null) db.close();
        }
        return success;
    }

    // Add a new headache log
    boolean newLog(long startTime, float duration, int severity, ArrayList<Integer> painList,
                   ArrayList<Integer> locationList, ArrayList<Integer> triggerList, ArrayList<Integer[]> medicationList,
                   String notes, int relief)
    {
        boolean success = true;

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_START_TIME, startTime);
        initialValues.put(KEY_DURATION, duration);
        initialValues.put(KEY_SEVERITY, severity);
        initialValues.put(KEY_NOTES, notes);
        initialValues.put(KEY_RELIEF, relief);

        // insert returns the new row's _id, or -1 on failure; that id is the headache_id written
        // into every tag link below.
        long result = db.insert(PRIMARY_LOG_TABLE_NAME, null, initialValues);
        if(result != -1)
        {
            //Save other tables
            if(painList != null && !saveTagLogs(PAIN_LOG_TABLE_NAME, painList,result))
            {
                Toast.makeText(context, "Error saving pain data", Toast.LENGTH_LONG).show();
                success = false;
            }
            if(locationList != null && !saveTagLogs(LOCATION_LOG_TABLE_NAME, locationList,result))
            {
                Toast.makeText(context, "Error saving locations data", Toast.LENGTH_LONG).show();
                success = false;
            }
            if(triggerList != null && !saveTagLogs(TRIGGER_LOG_TABLE_NAME, triggerList,result))
            {
                Toast.makeText(context, "Error saving triggers data", Toast.LENGTH_LONG).show();
                success = false;
            }
            if(medicationList != null && !saveTagLogsWithAmount(MEDICATION_LOG_TABLE_NAME, medicationList, result))
            {
                Toast.makeText(context, "Error saving medication data", Toast.LENGTH_LONG).show();
                success = false;
            }
        }
        else
        {
            Toast.makeText(context, "Error Saving Headache", Toast.LENGTH_LONG).show();
            success = false;
        }
        // The change flag is set whatever happened, including when the main insert failed.
        databaseChange();
        return success;
    }

    // Update a headache log
    boolean updateMainLog(long rowId, long startTime, float duration, int severity, ArrayList<Integer> painList,
                          ArrayList<Integer> locationList, ArrayList<Integer> triggerList,
                          ArrayList<Integer[]> medicationList, String notes, int relief)
    {
        boolean success = true;

        ContentValues args = new ContentValues();
        args.put(KEY_START_TIME, startTime);
        args.put(KEY_DURATION, duration);
        args.put(KEY_SEVERITY, severity);
        args.put(KEY_NOTES, notes);
        args.put(KEY_RELIEF, relief);

        // The row is matched on _id; afterwards the tag links are replaced wholesale: all four
        // link tables are cleared for this headache and then refilled from the lists. A null list
        // therefore leaves that kind with no links, since its delete runs unconditionally.
        long result = db.update(PRIMARY_LOG_TABLE_NAME, args, KEY_ROW_ID + "=" + rowId, null);
        if(result != -1)
        {
            //Update all other tables
            deleteTagLogs(PAIN_LOG_TABLE_NAME, KEY_HEADACHE_ID + "="+ rowId);
            deleteTagLogs(LOCATION_LOG_TABLE_NAME, KEY_HEADACHE_ID + "="+ rowId);
            deleteTagLogs(TRIGGER_LOG_TABLE_NAME, KEY_HEADACHE_ID + "="+ rowId);
            deleteTagLogs(MEDICATION_LOG_TABLE_NAME, KEY_HEADACHE_ID + "="+ rowId);

            //Save other tables
            if(painList != null && !saveTagLogs(PAIN_LOG_TABLE_NAME, painList,rowId))
            {
                Toast.makeText(context, "Error saving pain data", Toast.LENGTH_LONG).show();
                success = false;
            }
            if(locationList != null && !saveTagLogs(LOCATION_LOG_TABLE_NAME, locationList,rowId))
            {
                Toast.makeText(context, "Error saving locations data", Toast.LENGTH_LONG).show();
                success = false;
            }
            if(triggerList != null && !saveTagLogs(TRIGGER_LOG_TABLE_NAME, triggerList,rowId))
            {
                Toast.makeText(context, "Error saving triggers data", Toast.LENGTH_LONG).show();
                success = false;
            }
            if(medicationList != null && !saveTagLogsWithAmount(MEDICATION_LOG_TABLE_NAME, medicationList,rowId))
            {
                Toast.makeText(context, "Error saving medication data", Toast.LENGTH_LONG).show();
                success = false;
            }
        }
        else
        {
            Toast.makeText(context, "Error Updating Headache", Toast.LENGTH_LONG).show();
            success = false;
        }
        databaseChange();
        return success;
    }

    // Return all headache logs between two time points and ordered by the specified value
    Cursor getMainLogsOrdered(long startingTime, long endingTime, String orderer, String selection)
    {
        String query = "";
        if(selection != null)
        {
            // The selection is prepended verbatim, so it must end with a connector. For example,
            // "(_id = '3') AND " with the range 100 to 200 gives "(_id = '3') AND (start_time
            // BETWEEN 100 AND 200)"; BETWEEN includes both ends.
            query += selection;
        }
        query += "("+KEY_START_TIME + " BETWEEN " + startingTime+ " AND " + endingTime + ")";
        // orderer is passed as the ORDER BY clause; null leaves the row order to SQLite.
        return db.query(PRIMARY_LOG_TABLE_NAME, null, query, null, null, null, orderer);
    }

    // Save the tag type logs
    private boolean saveTagLogs (String tagTable, ArrayList<Integer> tags, long headacheID)
    {
        boolean success = true;
        // One link row per list entry: an empty list inserts nothing and returns true, duplicate
        // ids become separate rows, and a failed insert does not stop the loop.
        for(int i = 0; i < tags.size(); i++)
        {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_HEADACHE_ID, headacheID);
            initialValues.put(KEY_TAG_TYPE_ID, tags.get(i));

            long result = db.insert(tagTable, null, initialValues);
            if(result < 0)
            {
                success = false;
            }
        }
        return success;
    }

    private boolean saveTagLogsWithAmount (String tagTable, ArrayList<Integer[]> tags, long headacheID)
    {
        boolean success = true;
        for(int i = 0; i < tags.size(); i++)
        {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_HEADACHE_ID, headacheID);
            // Each element must hold at least two values: [0] is the tag type id and [1] is the
            // amount stored in the real column. A shorter array throws
            // ArrayIndexOutOfBoundsException.
            initialValues.put(KEY_TAG_TYPE_ID, tags.get(i)[0]);
            initialValues.put(KEY_TAG_AMOUNT, tags.get(i)[1]);

            long result = db.insert(tagTable, null, initialValues);
            if(result < 0)
            {
                success = false;
            }
        }
        return success;
    }

    // Delete all tag logs
    int deleteTagLogs(String tagTable, String rows)
    {
        // rows is a raw WHERE clause, and a null clause deletes every row of the table. The flag
        // is set before the delete, even if nothing matches. Returns the number of rows removed.
        databaseChange();
        return db.delete(tagTable, rows, null);
    }

    // Add a new tag label
    public long newTag(String table, String tagLabel)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TAG_LABEL, tagLabel);
        // Returns the new _id, or -1 on failure; nothing checks for an existing row with the same
        // label.
        return db.insert(table, null, initialValues);
    }

    // Get all the tag labels
    Cursor getTagTypes(String TagTable)
    {
        // Returns all columns sorted by label using SQLite's default binary collation, so
        // uppercase labels sort before lowercase ones.
        return db.query(TagTable, null, null, null, null, null, KEY_TAG_LABEL);
    }

    // get the name associated with the tag type id
    String getTagLabel(int tagType, long tagID)
    {
        String label = "";
        // TagHelper maps tagType to the label table. The result stays the empty string when no row
        // has that _id.
        Cursor row = db.query(TagHelper.getTagLabelTableName(tagType), new String[] {KEY_TAG_LABEL},
                KEY_ROW_ID+"="+tagID, null, null, null, null);
        if(row.moveToFirst())
        {
            label = row.getString(0);
        }
        row.close();

        return label;
    }

    // Get count of logs with tag
    long getTotalNumberOfLogsForTag(int tagType, int tagID)
    {
        long number = 0;

        // The id is quoted, but type_id has integer affinity, so SQLite compares '5' as the number
        // 5. The count is of link rows, so a headache linked twice to one tag counts twice.
        String sqlQuery = "SELECT COUNT(*)" + " FROM " +
                TagHelper.getTagLogTableName(tagType) + " WHERE " +
                KEY_TAG_TYPE_ID +  " " + "=" + " '" + tagID + "'" ;

        Cursor logsWithTag = db.rawQuery(sqlQuery, null);

        if (logsWithTag != null)
        {
            // COUNT(*) always produces exactly one row, so moveToFirst lands on it even when
            // nothing matches.
            logsWithTag.moveToFirst();
            number = logsWithTag.getLong(0);
        }

        if(logsWithTag != null)
        {
            logsWithTag.close();
        }
        return number;
    }

    // Get most recent log for the specified tag
    long getMostRecentLogForTag(int tagType, int tagID)
    {
        long date = 0;

        // For each link to this tag, looks up the linked headache's start_time and keeps the
        // largest. Returns 0 when the tag has no links.
        Cursor logsWithTag = db.query(TagHelper.getTagLogTableName(tagType),
                new String[] {KEY_HEADACHE_ID}, KEY_TAG_TYPE_ID+"="+tagID, null, null, null, null);

        if(logsWithTag != null)
        {
            while (logsWithTag.moveToNext())
            {
                long mostRecent = 0;
                Cursor headacheCursor = db.query(PRIMARY_LOG_TABLE_NAME,
                        new String[] {KEY_START_TIME}, KEY_ROW_ID+"="+logsWithTag.getLong(0), null, null, null, null);

                if(headacheCursor != null)
                {
                    headacheCursor.moveToFirst();
                    mostRecent = headacheCursor.getLong(0);
                    if(mostRecent > date)
                    {
                        date = mostRecent;
                    }
                }

                if(headacheCursor != null)
                {
                    headacheCursor.close();
                }
            }
        }
        if(logsWithTag != null)
        {
            logsWithTag.close();
        }

        return date;
    }

    // Get average severity for specified tag
    float getAverageSeverityForTag(int tableID, int tagID, String selection)
    {
        float averageTotal = 0;

        float sevSum = 0;
        int numberOfLogs = 0;

        Cursor logsWithTag = db.query(TagHelper.getTagLogTableName(tableID),
                new String[] {KEY_HEADACHE_ID}, KEY_TAG_TYPE_ID+"="+tagID, null, null, null, null);

        if (logsWithTag != null)
        {
            while (logsWithTag.moveToNext())
            {
                // Reads the value as a float, so a real column such as duration keeps its fraction.
                Cursor headacheCursor = db.query(PRIMARY_LOG_TABLE_NAME,
                        new String[] {selection}, KEY_ROW_ID+"="+logsWithTag.getLong(0),
                        null, null, null, null);

                if(headacheCursor != null)
                {
                    headacheCursor.moveToFirst();
                    numberOfLogs++;
                    sevSum += headacheCursor.getFloat(0);
                }

                if(headacheCursor != null)
                {
                    headacheCursor.close();
                }
            }
        }
        // With no links, 0 is returned; without this guard, 0f / 0 would give NaN.
        if(numberOfLogs > 0)
        {
            averageTotal = sevSum/numberOfLogs;
        }
        if(logsWithTag != null)
        {
            logsWithTag.close();
        }

        return averageTotal;
    }

    // Return cursor for a list of attached tag log ids
    Cursor getTagInfo(String tagTable, long headacheID)
    {
        // All link columns for one headache, in one tag log table.
        return db.query(tagTable, null, KEY_HEADACHE_ID+"="+headacheID, null, null, null, null);
    }

    // Return a cursor for a headache log
    Cursor getHeadacheLog(long headacheID)
    {
        // Because _id is the primary key, the cursor holds zero or one row and starts before the
        // first row.
        return db.query(PRIMARY_LOG_TABLE_NAME, null, KEY_ROW_ID+"="+headacheID, null, null, null, null);
    }

    //Get total number of logs in the database
    public int getTotalNumberOfLogs()
    {
        int value = 0;
        String sqlQuery = "SELECT COUNT(*)" + " FROM " + PRIMARY_LOG_TABLE_NAME;
        Cursor count = db.rawQuery(sqlQuery, null);
        if (count != null)
        {
            count.moveToFirst();
            value = count.getInt(0);
        }
        if(count != null)
        {
            count.close();
        }
        return value;
    }

    public int getTotalNumberOfLogsForSelection(String selection)
    {
        int value = 0;
        // COUNT(severity) skips nulls, but severity is NOT NULL, so this equals the number of
        // matching rows. A null selection counts the whole table.
        Cursor count = db.query(PRIMARY_LOG_TABLE_NAME, new String[] {"COUNT("+KEY_SEVERITY+")"},
                selection, null, null, null, null);
        if (count != null)
        {
            count.moveToFirst();
            value = count.getInt(0);
        }
        if(count != null)
        {
            count.close();
        }
        return value;
    }

    // Get most recent log
    long getMostRecentLog()
    {
        long date = 0;

        // MAX gives exactly one row even on an empty table, where that row holds null.
        Cursor latestLog = db.query(PRIMARY_LOG_TABLE_NAME, new String[] {"MAX("+KEY_START_TIME+")"},
                null, null, null, null, null);
        if(latestLog != null)
        {
            latestLog.moveToFirst();
            date = latestLog.getLong(0);
        }
        if(latestLog != null)
        {
            latestLog.close();
        }
        return date;
    }

    // Get average severity
    float getAverageSeverity()
    {
        float sev = 0;
        Cursor avgSev = db.query(PRIMARY_LOG_TABLE_NAME, new String[] {"AVG("+KEY_SEVERITY+")"},
                null, null, null, null, null);
        if(avgSev != null)
        {
            avgSev.moveToFirst();
            sev = avgSev.getFloat(0);
        }
        if(avgSev != null)
        {
            avgSev.close();
        }
        return sev;
    }

    // Get average severity for a selection as a display string
    String getAverageSeverityForSelection(Context context, String selection)
    {
        float sev = 0;
        Cursor avgSev = db.query(PRIMARY_LOG_TABLE_NAME, new String[] {"AVG("+KEY_SEVERITY+")"},
                selection, null, null, null, null);

        if(avgSev != null)
        {
            avgSev.moveToFirst();
            sev = avgSev.getFloat(0);
        }
        if(avgSev != null)
        {
            avgSev.close();
        }

        // The average is first converted by Utility.convertScaleValue, then rounded to one
        // decimal. The context used is the parameter, which hides the field of the same name.
        sev = (float) Utility.round(Utility.convertScaleValue(sev, context), 1);

        String strResult = String.valueOf(sev);

        // Whole values drop the trailing ".0": 4.0 becomes "4", while 4.5 stays "4.5".
        if(sev % 1 == 0)
        {
            strResult = String.valueOf((int)sev);
        }

        return strResult;
    }

    // Get average duration
    float getAverageDuration(String selection)
    {
        float dur = 0;
        // AVG over duration for the rows matching selection; null selection averages every row.
        Cursor avgDur = db.query(PRIMARY_LOG_TABLE_NAME, new String[] {"AVG("+KEY_DURATION+")"},
                selection, null, null, null, null);
        if(avgDur != null)
        {
            avgDur.moveToFirst();
            dur = avgDur.getFloat(0);
        }
        if(avgDur != null)
        {
            avgDur.close();
        }
        return dur;
    }

    // Get most common tag
    String getMostCommonTag(int tag)
    {
        // Walks the label table in label order and counts links for each type. A higher count
        // replaces the result, and an equal count appends the label on a new line after a space.
        // Counts A=2, B=3, C=3 give "A", then "B", then "B\n C". Returns null when no tag has any
        // link.
        String tagString = null;
        int mostCount = 0;
        Cursor tagTypes = db.query(TagHelper.getTagLabelTableName(tag), null, null, null, null,
                null, KEY_TAG_LABEL);

        if(tagTypes != null)
        {
            // Column 0 of tagTypes is _id, because all columns are selected in their declared
            // order.
            while(tagTypes.moveToNext())
            {
                int logCount = 0;

                String sqlQuery = "SELECT COUNT(*)" + " FROM " +
                        TagHelper.getTagLogTableName(tag) + " WHERE " +
                        KEY_TAG_TYPE_ID + " " + "=" + " '" + tagTypes.getInt(0) + "'" ;

                Cursor logsWithTag = db.rawQuery(sqlQuery, null);
                if(logsWithTag != null)
                {
                    logsWithTag.moveToFirst();
                    logCount = logsWithTag.getInt(0);
                }
                if(logsWithTag != null)
                {
                    logsWithTag.close();
                }
                // Skipping zero counts matters: with mostCount starting at 0, a tag with no links
                // would otherwise equal it and take the tie branch.
                if(logCount == 0)
                {
                    continue;
                }
                if (logCount > mostCount)
                {
                    mostCount = logCount;
                    Cursor getTagName = db.query(TagHelper.getTagLabelTableName(tag), new String[] {KEY_TAG_LABEL},
                            KEY_ROW_ID+"="+tagTypes.getInt(0), null, null, null, null);
                    getTagName.moveToFirst();
                    tagString = getTagName.getString(0);

                    if(getTagName != null)
                    {
                        getTagName.close();
                    }
                }

                else if (logCount == mostCount)
                {
                    Cursor getTagName = db.query(TagHelper.getTagLabelTableName(tag), new String[] {KEY_TAG_LABEL},
                            KEY_ROW_ID+"="+tagTypes.getInt(0), null, null, null, null);
                    getTagName.moveToFirst();
                    tagString += "\n" + " " + getTagName.getString(0);

                    if(getTagName != null)
                    {
                        getTagName.close();
                    }
                }
            }
        }
        if(tagTypes!=null)
        {
            tagTypes.close();
        }
        return tagString;

    }

    // Convert a list of tag filters per tag type to a query string
    String convertFilterArrayToString(ArrayList<ArrayList<Integer>> filters) {
        // filters is indexed by tag type: the list at position i is matched against
        // TagHelper.getTagLogTableName(i). Ids from different lists are combined as a union, so a
        // headache matching any filter is included.
        String updatedDateFilterQuery = "";
        ArrayList<Integer> logsToSearch = new ArrayList<>();

        for (int i = 0; i < filters.size(); i++) {
            ArrayList<Integer> filterList = filters.get(i);
            if (filterList.size() > 0)
            {
                String sqlString = "(";
                // Builds an OR group such as "(type_id = '1' OR type_id = '4')" from the list.
                for (int j = 0; j < filterList.size(); j++) {
                    sqlString += KEY_TAG_TYPE_ID + " = ";
                    sqlString += "'" + filterList.get(j) + "'";
                    if (j < filterList.size()-1)
                        sqlString += " OR ";
                    else
                        sqlString += ")";
                }
                Cursor tagLogs = db.query(TagHelper.getTagLogTableName(i), new String[]{KEY_HEADACHE_ID}, sqlString, null, null, null, null);
                while(tagLogs.moveToNext())
                {
                    // Linear contains check that keeps each headache id once; ids are narrowed
                    // from long to int.
                    if(!logsToSearch.contains((int) tagLogs.getLong(0)))
                    {
                        logsToSearch.add((int)tagLogs.getLong(0));
                    }
                }
                tagLogs.close();
            }
        }

        // For example, matching ids 7 and 9 give "(_id = '7' OR _id = '9') AND ", ready to be the
        // selection prefix for getMainLogsOrdered.
        if(logsToSearch.size() > 0)
        {
            updatedDateFilterQuery += "(";
            for(int i = 0; i < logsToSearch.size(); i++)
            {
                updatedDateFilterQuery += KEY_ROW_ID + " = ";
                updatedDateFilterQuery += "'" + logsToSearch.get(i) + "'";

                if(i < logsToSearch.size() - 1)
                {
                    updatedDateFilterQuery += " OR ";
                }
                else
                {
                    updatedDateFilterQuery += ")";
                }
            }
            updatedDateFilterQuery += " AND ";
        }
        else
        {
            // With no matching ids, including when every filter list is empty, the clause matches
            // _id -1. No autoincremented row has that id, so the filtered query returns nothing.
            updatedDateFilterQuery += "("+KEY_ROW_ID+" = ";
            updatedDateFilterQuery += "'" + -1 + "')" + " AND ";
        }


        return updatedDateFilterQuery;
    }

    //Change SharedPrefs flag
    private void databaseChange()
    {
        // Called by newLog, updateMainLog and deleteTagLogs, but not by newTag or reCreateTable.
        // apply() saves the flag to disk asynchronously under the key read from resources.
        SharedPreferences DBPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor DBPrefsEditor = DBPrefs.edit();
        DBPrefsEditor.putString(context.getResources().getString(R.string.pref_key_current_dropbox_db_version), DBAdapter.KEY_DATABASE_CHANGE).apply();
    }

}
