/*
 * Puts text on the system clipboard as a plain-text clip. A null text is ignored, and copyText
 * only forwards to copyToClipboard.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtil {

    @SuppressLint("NewApi")
    public static void copyToClipboard(Context context, CharSequence text) {
        if (text == null) {
            return;
        }
        // The clip label is fixed, so every copy made here carries the same label whatever the
        // text.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("examplecorp", text));
    }

    public static void copyText(Context context, String text) {
        copyToClipboard(context, text);
    }
}
