package app.signing;

/**
 * One weekday of the org's office hours (GroupManager.getOfficeHours): the weekday index as sent
 * ("0" = Sunday), whether the office is closed that day, and its opening and closing times.
 */
public class OfficeHour {
    private String dayOfWeek;
    private boolean closed;
    private String startTime;
    private String endTime;

    public void setDayOfWeek(String dayOfWeek) { this.dayOfWeek = dayOfWeek; }
    public String getDayOfWeek() { return dayOfWeek; }
    /** The weekday index (0 = Sunday) as a string. */
    public String getDayIndex() { return dayOfWeek; }
    public void setClosed(boolean closed) { this.closed = closed; }
    public boolean isClosed() { return closed; }
    public void setStartTime(String startTime) { this.startTime = startTime; }
    public String getStartTime() { return startTime; }
    public String getStart() { return startTime; }
    public void setEndTime(String endTime) { this.endTime = endTime; }
    public String getEndTime() { return endTime; }
    public String getEnd() { return endTime; }
}
