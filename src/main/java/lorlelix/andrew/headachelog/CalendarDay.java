package lorlelix.andrew.headachelog;

import java.util.ArrayList;

/**
 * A day of the calendar grid with its headache logs. The month uses Calendar's numbering, with
 * January as 0.
 */
public class CalendarDay {
    private final int day;
    private final int month;
    private final int year;
    private final ArrayList<CalendarEvent> events = new ArrayList<>();

    CalendarDay(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public ArrayList<CalendarEvent> getEvents() {
        return events;
    }
}
