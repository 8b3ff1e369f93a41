package app.util;

import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

import com.belrazo.binder.ui.util.DimenUtil;

import java.util.HashMap;
import java.util.Map;

import core.AppContext;

public class UiHelper {
    private static Map<String, Long> lastCallTimes = new HashMap<>();
    // the threshold of repeat call
    private static int throttleMillis = 600;

    /**
     * Calculate bubble length by playing time
     *
     * @param seconds playing time in milliseconds
     * @return calculated length
     */
    public static int calcBubbleWidth(long seconds) {
        // The argument is in milliseconds. The cast applies before the division, so 25,000 ms
        // gives 25 s.
        final int secondsInt = (int) seconds / 1000;
        if (secondsInt <= 10) {
            return DimenUtil.dpToPx(AppContext.getContext(), 30);
        } else {
            // Fixed at 30 dp up to 10 s, then grows with no upper bound. At density 1, 25 s gives
            // 30 + (120 / 50) * 15 = 60 px, with integer division.
            return DimenUtil.dpToPx(AppContext.getContext(), 30) + (DimenUtil.dpToPx(AppContext.getContext(), 120) / 50) * (secondsInt - 10);
        }
    }

    /**
     * Try to detect and ignore some repeated call,such as double click issue. if detect repeat call,
     * return true
     */
    public static boolean isRepeatedCall() {
        // Once over 1000 keys all history is dropped, so the next call from any site counts as
        // new.
        if (lastCallTimes.size() > 1000){
            // keep the map from growing without bound
            lastCallTimes.clear();
        }
        // Index 1 is the direct caller, so each call site, keyed by file name and line, is
        // throttled separately.
        StackTraceElement element = new Throwable().getStackTrace()[1];
        String key = element.getFileName() + element.getLineNumber();

        final Long lastCallTime = lastCallTimes.get(key);
        final long currentTime = System.currentTimeMillis();
        lastCallTimes.put(key, currentTime);

        // A first call measures from 0 and never counts as a repeat. A clock that moved backwards
        // gives millis <= 0, which also counts as new.
        long millis = currentTime - (lastCallTime == null ? 0 : lastCallTime);

        return (millis > 0 && millis < throttleMillis);
    }

    /**
     * Utility function to auto-fit text to given view (i.e. TextView/Button etc.)
     *
     * @param view        text view
     * @param maxSize     text max size
     * @param minSize     text min size
     */
    public static void fitTextSize(TextView view, int maxSize, int minSize) {
        Paint paint = view.getPaint();
        int targetWidth = view.getWidth();
        if (targetWidth == 0) {
            // target view's width is 0, it's not displayed, ignore it.
            return;
        }
        // Sizes are in pixels. Text starts at maxSize and only shrinks. For example, a 300 px view
        // with text measuring 400 px gives a factor of 0.75, so 40 becomes 30, but never below
        // minSize.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxSize);
        float trySize = maxSize;

        float factor = targetWidth / paint.measureText(view.getText().toString());
        if (factor <= 1) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(minSize, trySize * factor));
        }
    }

}
