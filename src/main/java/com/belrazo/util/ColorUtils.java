package com.belrazo.util;

import android.graphics.Color;
import android.text.TextUtils;

/**
 * Colour helpers.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** The colour a "#RRGGBB" / "#AARRGGBB" text names, or defaultColor for empty or invalid text. */
    public static int parseColor(String colorString, int defaultColor) {
        if (TextUtils.isEmpty(colorString)) {
            return defaultColor;
        }
        try {
            return Color.parseColor(colorString.trim());
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    /** The colour moved towards white by factor (0 keeps it, 1 gives white); alpha is kept. */
    public static int lighter(int color, float factor) {
        int r = (int) (Color.red(color) + (255 - Color.red(color)) * factor);
        int g = (int) (Color.green(color) + (255 - Color.green(color)) * factor);
        int b = (int) (Color.blue(color) + (255 - Color.blue(color)) * factor);
        return Color.argb(Color.alpha(color), r, g, b);
    }
}
