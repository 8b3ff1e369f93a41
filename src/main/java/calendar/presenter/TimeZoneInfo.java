/*
 * Serializable time zone record whose name and display texts are mapped from JSON by Gson. It also
 * derives a readable label from the name and holds a TimeZone and zone id set by callers.
 */
package calendar.presenter;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.TimeZone;

public class TimeZoneInfo implements Serializable {

    @SerializedName("name")
    private String name;
    @SerializedName("display")
    private String display;
    /**
     * This field has no setter, so it is filled only through deserialization.
     */
    @SerializedName("display_DST") //daylight saving time
    private String displayDst;

    private TimeZone timeZone;
    private String zoneId;

    public String getDisplay() {
        return display;
    }

    public String getLabel() {
        // Needs a non-null name. Underscores become spaces and slashes become " - ", so
        // America/New_York becomes "America - New York".
        return name.replace("_"," ").replace("/"," - ");
    }

    public String getDisplayDst() {
        return displayDst;
    }

    public String getName() {
        return name;
    }

    public String getZoneId() {
        return zoneId;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }
}
