/*
 * Utility methods for sharing links and text: one copies a link to the clipboard and confirms this
 * with a toast, the other passes text to any app that accepts an ACTION_SEND of plain text.
 */
package sharing;

import android.text.TextUtils;

import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import app.util.ClipboardUtil;
import core.AppContext;

public class ShareLinkHelper {

    private static final String logTag = "h";

    /**
     * Null or empty links are ignored, and no toast is shown for them.
     */
    public static void copyLink(String shareLink) {
        if (TextUtils.isEmpty(shareLink)) return;
        ClipboardUtil.copyToClipboard(AppContext.getContext(), shareLink);
        DimenUtil.showToast(AppContext.getContext(), R.string.This_share_link_has_been_copied_to_clipboard);
    }

    public static void shareText(String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        // Needed because the activity is started from the application context rather than from an
        // Activity.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            AppContext.getContext().startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            // When no app can receive the text, the failure is only logged and the user gets no
            // feedback.
            Log.e(logTag, "cannot share this text");
        }
    }
}
