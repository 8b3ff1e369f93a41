package app.signing;

/**
 * A dated exception to the org's office hours (GroupManager.getSpecialHours): the date, whether
 * the office is closed then, and the opening and closing times of that day.
 */
public class SpecialDay {
    private String date;
    private boolean closed;
    private String startTime;
    private String endTime;

    public void setDate(String date) { this.date = date; }
    public String getDate() { return date; }
    public void setClosed(boolean closed) { this.closed = closed; }
    public boolean isClosed() { return closed; }
    public void setStartTime(String startTime) { this.startTime = startTime; }
    public String getStartTime() { return startTime; }
    public String getStart() { return startTime; }
    public void setEndTime(String endTime) { this.endTime = endTime; }
    public String getEndTime() { return endTime; }
    public String getEnd() { return endTime; }
}
