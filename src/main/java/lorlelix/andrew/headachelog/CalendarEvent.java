/*
 * Holds one headache log row, read-only, for the calendar grid; CalendarAdapter builds one per log
 * of the month and groups them under their CalendarDay.
 */
package lorlelix.andrew.headachelog;

/**
 * One headache log as the calendar shows it. Severity and relief are the stored values (0..10).
 */
public class CalendarEvent {
    private final long eventId;
    private final long eventDate;
    private final int severity;
    private final int relief;
    private final float duration;
    private final String notes;

    /**
     * CalendarAdapter passes the log's headache id and its start time in epoch milliseconds, taken
     * from the database cursor, then severity, relief, duration and notes as stored.
     */
    CalendarEvent(long eventId, long eventDate, int severity, int relief, float duration, String notes) {
        this.eventId = eventId;
        this.eventDate = eventDate;
        this.severity = severity;
        this.relief = relief;
        this.duration = duration;
        this.notes = notes;
    }

    public long getEventId() {
        return eventId;
    }

    public long getEventDate() {
        return eventDate;
    }

    public int getSeverity() {
        return severity;
    }

    public int getRelief() {
        return relief;
    }

    public float getDuration() {
        return duration;
    }

    public String getNotes() {
        return notes;
    }
}
