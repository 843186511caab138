/*
 * Static helpers used across the app: they pick 12- or 24-hour and date formats from a saved
 * preference or the system settings, convert scale values, quote CSV fields, and turn durations in
 * hours into a number plus a unit label. getCleanDuration and getTimeLabel both go through
 * getDisplayTimePeriod, so the number and its label agree for the same input.
 */
package lorlelix.andrew.headachelog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Utility {
    /**
     * Each DateFormat is a single shared static instance built with the default locale when the
     * class loads, and the getters return these same objects.
     */
    final static DateFormat defaultDateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
    private final static DateFormat defaultDateFormatDutch = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
    private final static DateFormat defaultDateFormatGerman = new SimpleDateFormat("d. MMMM yyyy", Locale.getDefault());
    private final static DateFormat dateDMY = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
    private final static DateFormat dateDMYdutch = new SimpleDateFormat("dd-MM-yy", Locale.getDefault());
    private final static DateFormat dateDMYgerman = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
    private final static DateFormat dateMDY = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());
    final static DateFormat dayMonthDayYearNoComma = new SimpleDateFormat("EEE MMM d yyyy", Locale.getDefault());
    private final static DateFormat dateFormatDayMDY = new SimpleDateFormat("EEE, MMM d/yy", Locale.getDefault());
    private final static DateFormat dateFormatDayMD = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
    final static DateFormat timeText = new SimpleDateFormat("h:mm a", Locale.getDefault());
    final static DateFormat timeText24 = new SimpleDateFormat("H:mm", Locale.getDefault());

    public static void log(String tag, String message) {
    }

    /**
     * The saved preference wins when its key exists, where "1" means 24-hour and any other value
     * means 12-hour. Without it, the system TIME_12_24 setting is read: "24" means 24-hour, while
     * "12", null or any other value gives 12-hour.
     */
    static boolean isTimeFormatTwentyFour(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String format;
        //if no time format preference is saved, use the system time settings
        if (!prefs.contains(context.getString(R.string.pref_key_time_format))) {
            format = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.TIME_12_24);
            if (format != null) {
                if (format.equals("12")) {
                    return false;
                } else if (format.equals("24")) {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            format = prefs.getString(context.getString(R.string.pref_key_time_format), "0");
            if (format.equals("0")) {
                return false;
            } else if (format.equals("1")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the same choice as isTimeFormatTwentyFour, returning timeText24 ("H:mm", e.g. 14:05)
     * for 24-hour and timeText ("h:mm a", e.g. 2:05 PM in English) otherwise.
     */
    public static DateFormat getTimeFormat(Context context) {
        DateFormat dateFormat = timeText;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.contains(context.getString(R.string.pref_key_time_format))) {
            String format = prefs.getString(context.getString(R.string.pref_key_time_format), "0");

            if (format.equals("0")) {
                dateFormat = timeText;
            } else if (format.equals("1")) {
                dateFormat = timeText24;
            }
        } else {
            //USE SETTINGS FROM PHONE
            String format = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.TIME_12_24);

            if (format == null)
                dateFormat = timeText;
            else if (format.equals("12"))
                dateFormat = timeText;
            else if (format.equals("24"))
                dateFormat = timeText24;
        }
        return dateFormat;
    }

    /**
     * Without a saved date-format preference the result is defaultDateFormat ("MMM d, yyyy")
     * whatever the language, and an unknown saved code also falls back to it.
     */
    public static DateFormat getDateFormat(Context context) {
        DateFormat df = defaultDateFormat;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the language part of the configuration locale is compared, so "nl" and "de" match
        // any region.
        Locale locale = context.getResources().getConfiguration().locale;

        if (prefs.contains(context.getString(R.string.pref_key_date_format))) {
            String format = prefs.getString(context.getString(R.string.pref_key_date_format), "0");

            // "0" picks the long form by language: Dutch gets "d MMMM yyyy", German gets "d. MMMM
            // yyyy", and others get the default.
            if (format.equals("0")) {
                if (locale.getLanguage().equals(new Locale("nl").getLanguage())) {
                    df = defaultDateFormatDutch;
                } else if (locale.getLanguage().equals(new Locale("de").getLanguage())) {
                    df = defaultDateFormatGerman;
                } else {
                    df = defaultDateFormat;
                }
            } else if (format.equals("1")) {
                df = dateMDY;
            } else if (format.equals("2")) {
                // "2" is day-month-year, with "-" as the separator for Dutch, "." for German and
                // "/" otherwise, e.g. 05/03/24.
                df = dateDMY;
                if (locale.getLanguage().equals(new Locale("nl").getLanguage())) {
                    log("LOZ", "locale: nl dutch");
                    df = dateDMYdutch;
                } else if (locale.getLanguage().equals(new Locale("de").getLanguage())) {
                    log("LOZ", "locale: de german");
                    df = dateDMYgerman;
                }
            } else if (format.equals("3")) {
                df = dateFormatDayMDY;
            } else if (format.equals("4")) {
                df = dateFormatDayMD;
            }
        }
        return df;
    }

    /**
     * Removes every double quote and wraps what remains in quotes, so say "hi" becomes "say hi"
     * and any commas inside stay within one field.
     */
    static String cleanStringForCSV(String string) {
        string = string.replace("\"","");
        return "\""+string+"\"";
    }

    static final int PERIOD_MINUTES = 0, PERIOD_HOURS = 1, PERIOD_DAYS = 2;

    /**
     * Scale setting 1 halves the value, so 7 becomes 3.5; any other setting returns the value
     * unchanged.
     */
    static float convertScaleValue(float level, Context context) {
        float scale_level = level;
        int scale_pref = SettingsHelper.getScaleSetting(context);
        if (scale_pref == 1) {
            scale_level = level / 2;
        }


        return scale_level;
    }

    /**
     * This integer form rounds halves up when scale_pref is 1, so 7 becomes 4 and 6 becomes 3.
     */
    static int convertScaleValue(int level, int scale_pref) {
        int scale_level = level;
        if (scale_pref == 1)
            scale_level = (int) Math.ceil(level / 2.0);

        return scale_level;
    }

    /**
     * Converts hours into the unit that getDisplayTimePeriod picks: 72 becomes 3 days, 1.5 becomes
     * 90 minutes, and 10 stays 10 hours.
     */
    private static float formatAsMinDaysHours(float hours) {
        int period = getDisplayTimePeriod(hours);
        switch (period) {
            case PERIOD_DAYS:
                return hours /= 24;
            case PERIOD_HOURS:
                return hours;
            case PERIOD_MINUTES:
                return hours *= 60;
        }
        return hours;
    }

    /**
     * Scales by 10 to the power of places, rounds to the nearest whole number and scales back, so
     * 1.236 with 2 places goes to 123.6, then 124, then 1.24. Zero or negative places round to a
     * whole number.
     */
    static double round(double value, int places) {
        double factor = 1;
        for (int i = 0; i < places; i++) {
            factor *= 10;
        }
        value = Math.round(value * factor);
        value /= factor;
        return value;
    }

    static String getCleanDuration(float hours) {
        // For example, 0.2575 hours becomes 15.45 minutes and shows as "15.45", while 3 hours
        // shows as "3".
        float time = roundedDisplayDuration(hours);

        return removeDecimalZero(time);
    }



    private static float roundedDisplayDuration(float hours) {
        float duration = formatAsMinDaysHours(hours);
        duration=(float)round(duration,2);
        return duration;
    }

    private static String removeDecimalZero(float num) {
        // A whole value prints with no decimal point; otherwise Float's own text form is used,
        // which ignores the locale and can use exponent notation.
        if (num == (long) num)
            return String.format(Locale.getDefault(), "%d", (long) num);
        else
            return String.format("%s", num);
    }

    public static String formatMillisToHoursMinutesDisplay(Context context, long millis){
        String time = "";
        // 5400000 ms is 1.5 hours, shown as 1 and 30 with the hour and minute abbreviations. The
        // time is rounded to whole minutes first, so 1 h 59.5 min shows as 2 and 0, not 1 and 60.
        float duration = (float) Math.round((float) millis / 1000 / 60) / 60;

        // Below one hour only minutes are shown, so 2,700,000 ms gives 45 with the minutes
        // abbreviation.
        if (duration >= 1) {
            long hours = (long) duration;
            long mins = Math.round((duration - hours) * 60);
            time = hours + context.getResources().getString(R.string.hours_abbreviation) + " " +
                    mins + context.getResources().getString(R.string.minutes_abbreviation);
        } else {
            long mins = Math.round((duration - (long) duration) * 60);
            time = mins +context.getResources().getString(R.string.minutes_abbreviation);
        }
        return time;

    }

    static String getTimeLabel(float hours, Context context) {
        int period = getDisplayTimePeriod(hours);

        switch (period) {
            case PERIOD_DAYS:
                return context.getResources().getString(R.string.days_capitalized);
            case PERIOD_HOURS:
                return context.getResources().getString(R.string.hours);
            case PERIOD_MINUTES:
                return context.getResources().getString(R.string.minutes);

        }
        // Fallback for a period code outside the three constants, which getDisplayTimePeriod does
        // not return.
        return context.getResources().getString(R.string.hours);
    }
    /**
     * Zero gives hours, anything below 2 hours gives minutes, anything above 48 gives days, and 2
     * through 48 inclusive give hours. Negative values count as below 2.
     */
    static int getDisplayTimePeriod(float duration){
        if (duration==0)
            return PERIOD_HOURS;
        if (duration < 2)
            return PERIOD_MINUTES;
        if (duration > 48)
            return PERIOD_DAYS;
        else {
            return PERIOD_HOURS;
        }
    }
}
