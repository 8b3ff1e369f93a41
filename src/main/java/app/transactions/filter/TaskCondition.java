/*
 * Describes one task filter condition whose int type picks which fields matter: a plain label, a
 * start and end time, or a text lower and upper bound with a unit. Each constructor fills only its
 * own group of fields, and setUnit supplies the unit separately. getDisplayText builds the label
 * from those fields and caches it in displayText. The bound getters turn the strings into doubles
 * for comparison.
 */
package app.transactions.filter;

import android.text.TextUtils;

import com.belrazo.mepsdk.R;

import java.io.Serializable;

import app.deeplink.DateTimeUtils;

import core.AppContext;

public class TaskCondition implements Serializable {
    private String displayText;
    private int type;
    private long startTime;
    private long endTime;
    private String lowerBound;
    private String upperBound;
    private String unit;

    public TaskCondition(int type, String text) {
        this.displayText = text;
        this.type = type;
    }

    /**
     * Types 102 and 103 format the start and end times as "start - end" into the Created or Due
     * string resource. Type 104 builds text from the bounds, for example lower "1,000", upper
     * empty and unit "kg" gives "> 1,000 kg". Any type not listed returns the stored text
     * unchanged.
     */
    public String getDisplayText() {
        switch (type) {
            // these types keep the text given at construction
            case 100:
            case 101:
            case 105:
                break;
            case 102:
                String createdTime = DateTimeUtils.formatDateTime(startTime) + " - " + DateTimeUtils.formatDateTime(endTime);
                displayText = AppContext.formatString(R.string.Created, createdTime);
                break;
            case 103:
                String dueTime = DateTimeUtils.formatDateTime(startTime) + " - " + DateTimeUtils.formatDateTime(endTime);
                displayText = AppContext.formatString(R.string.Due, dueTime);
                break;
            case 104:
                if (TextUtils.isEmpty(lowerBound) && TextUtils.isEmpty(upperBound)) {
                    displayText = "";
                } else if (TextUtils.isEmpty(lowerBound)) {
                    // A null unit is appended as the text null, so setUnit should be called before
                    // this type is displayed.
                    displayText = "< " + upperBound + " " + unit;
                } else if (TextUtils.isEmpty(upperBound)) {
                    displayText = "> " + lowerBound + " " + unit;
                } else {
                    displayText = lowerBound + " " + unit + " - " + upperBound + " " + unit;
                }
                break;
        }
        return displayText;
    }

    public TaskCondition(int type, long from, long to) {
        this.type = type;
        this.startTime = from;
        this.endTime = to;
    }

    /**
     * Commas are stripped before parsing, so "5,000" gives 5000.0; an empty or null bound means no
     * upper limit, and text that is still not numeric makes Double.valueOf throw
     * NumberFormatException.
     */
    public double getUpperBoundValue() {
        if (!TextUtils.isEmpty(upperBound)) {
            return Double.valueOf(upperBound.replaceAll(",",""));
        } else {
            return Double.MAX_VALUE;
        }
    }

    public double getLowerBoundValue() {
        if (!TextUtils.isEmpty(lowerBound)) {
           return Double.valueOf(lowerBound.replaceAll(",",""));
        } else {
            // An empty lower bound falls back to zero, so negative values are never a default
            // floor.
            return 0;
        }
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public TaskCondition(int type, String lower, String upper) {
        this.type = type;
        lowerBound = lower;
        upperBound = upper;
    }

    public int getType() {
        return type;
    }

    public String getUpperBound() {
        return upperBound;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getLowerBound() {
        return lowerBound;
    }

    public long getStartTime() {
        return startTime;
    }

}
