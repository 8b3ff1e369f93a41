/*
 * Clears the system clipboard and reads the text of its primary clip. Failures while clearing are
 * logged, not thrown.
 */
package app.deeplink;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import com.belrazo.util.Log;

public class ClipboardUtils {
    private static final String logTag = "q";

    public static void clearClipboard(Context context) {
        ClipboardManager cm = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        try {
            // clearPrimaryClip exists only from API 28. Older versions replace the clip with an
            // empty plain-text clip instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cm.clearPrimaryClip();
            } else {
                cm.setPrimaryClip(ClipData.newPlainText(null, ""));
            }
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
    }

    /**
     * Returns the first clip item's text as a plain String, so any styling spans are lost. Returns
     * null when there is no clip, or the first item or its text is null.
     */
    public static String getClipboardText(Context context) {
        String clipboardText = null;
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm.hasPrimaryClip()) {
            ClipData cd = cm.getPrimaryClip();
            if (cd != null && cd.getItemAt(0) != null && cd.getItemAt(0).getText() != null) {
                ClipData.Item item = cd.getItemAt(0);
                clipboardText = item.getText().toString();
            }
        }
        return clipboardText;
    }
}
