/*
 * Holds either a flag alone or a date with an enabled switch. The first constructor sets only the
 * flag, and the second sets date and enabled and leaves the flag false. Only enabled can change
 * afterwards.
 */
package chat.feed;

import java.util.Date;

public class TimedFlag {

    private boolean flagged;
    private Date date;
    private boolean enabled;

    public TimedFlag(boolean flagged) {
        this.flagged = flagged;
    }

    public TimedFlag(Date date, boolean enabled) {
        this.flagged = false;
        this.date = date;
        this.enabled = enabled;
    }

    public Date getDate() {
        return date;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
