/*
 * Reads and writes app settings in the default shared preferences, with every key taken from
 * string resources. Instance methods use the preferences and context captured by the constructor
 * and handle Dropbox sync and auto-backup throttling. Static methods open the preferences on each
 * call for analytics opt-in, the permission-requested flag, show-average, severity scale,
 * spreadsheet type and the headache timer. The timer keeps a running start value and a separate
 * final copy made by saveTimerHeadache.
 */
package lorlelix.andrew.headachelog;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

class SettingsHelper {

    private static final DateFormat timeText = new SimpleDateFormat("h:mm a", Locale.getDefault());
    private static final DateFormat timeText24 = new SimpleDateFormat("k:mm", Locale.getDefault());
    private static final DateFormat defaultDateFormat =
            new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
    private static final DateFormat dateFormatMDY = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());
    private static final DateFormat dateFormatDMY =
            new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
    private static final DateFormat dateFormatDayMDY =
            new SimpleDateFormat("EEE, MMM dd/yy", Locale.getDefault());
    private static final DateFormat dateFormatDayMD =
            new SimpleDateFormat("EEE, MMM dd", Locale.getDefault());


    private SharedPreferences sharedPref;
    private Context context;


    SettingsHelper(Context c) {
        this.sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        this.context = c;
    }

    public boolean dropboxSyncEnabled() {
        return sharedPref.getBoolean(context.getString(R.string.pref_key_dropbox_sync), false);
    }

    /**
     * Allows a sync only if more than 20 seconds have passed since the time stored by setSyncTime.
     * With no stored time the last sync counts as 0, so the first check passes.
     */
    boolean syncLimitCheck() {
        long lastSyncTime = sharedPref.getLong(context.getString(R.string.pref_key_dropbox_sync_time), 0);
        Calendar calendar = Calendar.getInstance();
        long timeNow = calendar.getTimeInMillis();
        final long delayInMilliseconds = 20000L;

        return (timeNow - lastSyncTime) > delayInMilliseconds;
    }

    /**
     * Records the current time so syncLimitCheck blocks syncs for the next 20 seconds.
     */
    void setSyncTime() {
        Calendar calendar = Calendar.getInstance();
        sharedPref.edit().putLong(context.getString(R.string.pref_key_dropbox_sync_time),
                calendar.getTimeInMillis()).apply();
    }

    /**
     * Same throttle as syncLimitCheck but with one day, 86,400,000 ms, between automatic backups;
     * setAutoBackupTime stores the reference time.
     */
    boolean autoBackupLimitCheck() {
        long lastBackupTime = sharedPref.getLong(
                context.getString(R.string.pref_key_dropbox_autobackup_time), 0);
        Calendar calendar = Calendar.getInstance();
        long timeNow = calendar.getTimeInMillis();
        final long delayInMilliseconds = AlarmManager.INTERVAL_DAY;

        return (timeNow - lastBackupTime) > delayInMilliseconds ;
    }

    void setAutoBackupTime() {
        Calendar calendar = Calendar.getInstance();
        sharedPref.edit().putLong(context.getString(R.string.pref_key_dropbox_autobackup_time),
                calendar.getTimeInMillis()).apply();
    }

    static boolean analyticsEnabled(Context c) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // Analytics stay on unless the user has turned them off.
        return sharedPref.getBoolean(c.getString(R.string.pref_key_analytics), true);
    }

    static boolean hasPermissionBeenRequested(Context c) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean(c.getString(R.string.pref_key_permission_requested), false);
    }

    static void setPermissionRequested(Context c, boolean value) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        sharedPref.edit().putBoolean(
                c.getString(R.string.pref_key_permission_requested), value).apply();
    }

    static boolean getShowAverage(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(context.getString(R.string.pref_key_show_average), true);
    }

    static void setShowAverage(Context context, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putBoolean(context.getString(R.string.pref_key_show_average), value).apply();
    }

    static int getScaleSetting(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The scale is stored as a string and parsed here, so a non-numeric stored value throws
        // NumberFormatException. A missing value gives 0.
        String savedValue = sharedPref.getString(context.getString(R.string.pref_key_severity_scale), "0");
        return Integer.parseInt(savedValue);
    }

    static int getSpreadsheetType(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 is written for CSV export and 1 for TSV, and 0 is returned when nothing is saved.
        return sharedPref.getInt(context.getString(R.string.pref_key_spreadsheet_type), 0);
    }

    static void setSpreadsheetType(Context context, int value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putInt(context.getString(R.string.pref_key_spreadsheet_type), value).apply();
    }

    static long getHeadacheTimer(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no start value is stored, including after clearHeadacheTimer.
        return sharedPref.getLong(context.getString(R.string.pref_key_headache_timer_start), 0);
    }

    static void setHeadacheTimer(Context context, long value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putLong(context.getString(R.string.pref_key_headache_timer_start), value).apply();
    }

    static void clearHeadacheTimer(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().remove(context.getString(R.string.pref_key_headache_timer_start)).apply();
    }

    /**
     * Copies the current start value into the final key, storing 0 if no timer is set;
     * clearHeadacheTimer does not touch this copy.
     */
    public static void saveTimerHeadache(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        long value = getHeadacheTimer(context);
        sharedPref.edit().putLong(context.getString(R.string.pref_key_headache_timer_final), value).apply();
    }

    static long getFinalHeadacheTimer(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getLong(context.getString(R.string.pref_key_headache_timer_final), 0);
    }

    static void clearFinalHeadacheTimer(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().remove(context.getString(R.string.pref_key_headache_timer_final)).apply();
    }

    public static boolean showTimerButton(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The timer button is shown unless the setting has been turned off.
        return sharedPref.getBoolean(context.getString(R.string.pref_key_headache_timer_enabled), true);
    }

}
