package lorlelix.andrew.headachelog;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Month grid for ExtendedCalendarView: seven weekday headers, then the days of the month after
 * blank cells up to the first day. A day with logs shows its number on the colour of its highest
 * severity.
 */
public class CalendarAdapter extends BaseAdapter {
    private static final int DAYS_IN_WEEK = 7;

    private final Context context;
    private final Calendar month;
    private final String filter;
    private final int firstDayOfWeek;
    /**
     * The grid cells after the headers; blank cells are null.
     */
    private final ArrayList<CalendarDay> days = new ArrayList<>();

    public CalendarAdapter(Context context, Calendar month, String filter) {
        this.context = context;
        this.month = (Calendar) month.clone();
        this.filter = filter;
        // Same preference as the records weeks: added to the Sunday-based day of week, so "0" is
        // Saturday, "1" Sunday and "2" Monday.
        int preference = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_first_day_of_week), "0"));
        firstDayOfWeek = (preference + DAYS_IN_WEEK - 1) % DAYS_IN_WEEK + 1;
        refreshDays();
    }

    /**
     * Rebuilds the days of the month and reads their logs from the database.
     */
    public void refreshDays() {
        days.clear();

        Calendar start = (Calendar) month.clone();
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, 1);

        int blanks = (start.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + DAYS_IN_WEEK) % DAYS_IN_WEEK;
        for (int i = 0; i < blanks; i++) {
            days.add(null);
        }
        for (int d = 1; d <= start.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            days.add(new CalendarDay(d, start.get(Calendar.MONTH), start.get(Calendar.YEAR)));
        }

        DBAdapter db = new DBAdapter(context);
        db.open();
        Cursor logs = db.getMainLogsOrdered(start.getTimeInMillis(), end.getTimeInMillis() - 1,
                DBAdapter.KEY_START_TIME, filter);
        Calendar date = Calendar.getInstance();
        while (logs.moveToNext()) {
            date.setTimeInMillis(logs.getLong(DBAdapter.COL_ID_START));
            days.get(blanks + date.get(Calendar.DAY_OF_MONTH) - 1).getEvents().add(new CalendarEvent(
                    logs.getLong(DBAdapter.COL_ID_HEADACHE_ID), logs.getLong(DBAdapter.COL_ID_START),
                    logs.getInt(DBAdapter.COL_ID_SEVERITY), logs.getInt(DBAdapter.COL_ID_RELIEF),
                    logs.getFloat(DBAdapter.COL_ID_DURATION), logs.getString(DBAdapter.COL_ID_NOTES)));
        }
        logs.close();
        db.close();
    }

    @Override
    public int getCount() {
        return DAYS_IN_WEEK + days.size();
    }

    /**
     * Indexes the cells after the headers: 0 is the first cell of the first week. Blank cells and
     * indexes outside the month give null.
     */
    @Override
    public Object getItem(int i) {
        return (i >= 0 && i < days.size()) ? days.get(i) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        cell.setGravity(Gravity.CENTER);
        cell.setMinHeight((int) (40 * context.getResources().getDisplayMetrics().density));
        cell.setBackgroundColor(0);
        cell.setTextColor(context.getResources().getColor(R.color.primary_text));

        if (position < DAYS_IN_WEEK) {
            Calendar weekday = Calendar.getInstance();
            weekday.set(Calendar.DAY_OF_WEEK, (firstDayOfWeek - 1 + position) % DAYS_IN_WEEK + 1);
            cell.setText(new SimpleDateFormat("EEE", Locale.getDefault()).format(weekday.getTime()));
            cell.setTypeface(null, Typeface.BOLD);
            return cell;
        }

        cell.setTypeface(null, Typeface.NORMAL);
        CalendarDay day = days.get(position - DAYS_IN_WEEK);
        cell.setText(day == null ? "" : String.valueOf(day.getDay()));
        if (day != null && !day.getEvents().isEmpty()) {
            int highest = 0;
            for (CalendarEvent event : day.getEvents()) {
                highest = Math.max(highest, event.getSeverity());
            }
            TypedArray colors = context.getResources().obtainTypedArray(R.array.severity_color_array);
            cell.setBackgroundColor(colors.getColor(highest, 0));
            colors.recycle();
        }
        return cell;
    }
}
