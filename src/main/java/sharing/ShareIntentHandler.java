/*
 * Accepts incoming ACTION_SEND and ACTION_SEND_MULTIPLE intents and opens a binder picker fragment
 * for result with the shared content. Plain text is handed to the picker as a bundle argument.
 * HTML text, streams and multiple streams are first stored as URIs on the share manager, where the
 * picker can find them. File shares are allowed only when MeetFeatureConfig permits adding files;
 * otherwise an alert is shown that closes the activity.
 */
package sharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.R;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import galdaza.MeetFeatureConfig;
import core.AppContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Handler for receiving intents shared by users.
 */
public class ShareIntentHandler {
    private static final String logTag = "i";

    /**
     * Wraps the single EXTRA_STREAM URI in a one-element list. It returns false and leaves the
     * share manager unchanged when there is no stream.
     */
    private static boolean handleStreamUri(Context context, Intent intent) {
        boolean ret = false;
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {
            List<Uri> uris = new ArrayList<>(1);
            uris.add(uri);
            AppContext.getShareManager().setSharedUris(uris);
            ret = true;
        }
        return ret;
    }

    /**
     * Stores the EXTRA_STREAM list as given; it returns false only when the extra is absent.
     */
    private static boolean handleStreamUris(Context context, Intent intent) {
        boolean ret = false;
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uris != null) {
            AppContext.getShareManager().setSharedUris(uris);
            ret = true;
        }
        return ret;
    }

    /**
     * Tries three sources in order. Text that fully matches a web-URL pattern becomes a URI of the
     * text itself. Other non-empty text is written in UTF-8 to a temporary cache file, whose file
     * URI is shared. With no text it falls back to the EXTRA_STREAM URI. A write failure is logged
     * and returns false.
     */
    private static boolean handleSharedText(Context context, Intent intent, String ext) {
        boolean ret = false;
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if ((sharedText != null) && Patterns.WEB_URL.matcher(sharedText).matches()) {
            // Create the url uri
            Uri urlUri = Uri.parse(sharedText);
            AppContext.getShareManager().setSharedUris(Arrays.asList(urlUri));
            return true;
        }
        if (!TextUtils.isEmpty(sharedText)) {
            List<Uri> fileUris = new ArrayList<>(1);
            try {
                // The name starts with "share" and ends with the given extension, for example
                // share12345.html.
                File file = File.createTempFile("share", ext, context.getCacheDir());
                FileUtilsCompat.write(file, sharedText, "UTF-8");
                fileUris.add(Uri.fromFile(file));
            } catch (IOException e) {
                Log.e(logTag, "Error when save text file.", e);
            }
            if (!fileUris.isEmpty()) {
                AppContext.getShareManager().setSharedUris(fileUris);
                ret = true;
            }
        } else {
            ret = handleStreamUri(context, intent);
        }
        return ret;
    }

    /** Returns false when the share is not taken up (no share intent, no type, empty text, or nothing to share): nothing was opened. */
    public static boolean handleShareIntent(final Activity activity, int requestCode, Intent intent) {
        Log.d(logTag, "Share intent: " + intent);
        // Figure out what to do based on the intent type
        if (!isShareIntent(intent)) {
            return false;
        }

        String action = intent.getAction();
        String type = intent.getType();

        // An ACTION_SEND without a MIME type falls through to the final else and is not handled.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // Plain text skips the share manager; the text itself goes to the picker under the
            // extra_open_in_share_text key.
            if ("text/plain".equals(type)) {
                // Handle sharing text
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (TextUtils.isEmpty(text)) return false;

                // Bundle the extra parameters for opening the binder picker.
                Bundle extraArgs = new Bundle();
                extraArgs.putString("extra_open_in_share_text", text);

                // Open the binder picker
                DimenUtil.startFragmentForResult(activity, requestCode, BinderNavigator.getActivityClass(8),
                        BinderPickerFragment.class.getName(), extraArgs, true);
            } else if ("text/html".equals(type)) {
                // handle the html text
                if (handleSharedText(activity, intent, ".html")) {
                    // Open the binder picker
                    DimenUtil.startFragmentForResult(activity, requestCode, BinderNavigator.getActivityClass(8),
                            BinderPickerFragment.class.getName(), null, true);
                } else {
                    return false;
                }
            } else {
                if (MeetFeatureConfig.canAddFileOverall()) {
                    if (handleStreamUri(activity, intent)) {
                        // Open the binder picker
                        DimenUtil.startFragmentForResult(activity, requestCode, BinderNavigator.getActivityClass(8),
                                BinderPickerFragment.class.getName(), null, true);
                    } else {
                        return false;
                    }
                } else {
                    // Returns true even though nothing is shared, because the alert has taken over
                    // the activity.
                    showUnsupportedDialog(activity);
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // Handle sharing multiple files
            if (MeetFeatureConfig.canAddFileOverall()) {
                if (handleStreamUris(activity, intent)) {
                    // Open the binder picker
                    DimenUtil.startFragmentForResult(activity, requestCode, BinderNavigator.getActivityClass(8),
                            BinderPickerFragment.class.getName(), null, true);
                } else {
                    return false;
                }
            } else {
                showUnsupportedDialog(activity);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * The alert uses the application context, and pressing OK finishes the sharing activity.
     */
    private static void showUnsupportedDialog(final Activity activity) {
        MXAlertDialog.showAlertDialog(AppContext.getContext(), AppContext.getString(R.string.Unable_to_Share), AppContext.getString(R.string.For_security_purposes_this_app_does_not_allow_sharing),
                R.string.OK, new MXAlertDialog.DialogClickListener() {

                    @Override
                    public void onPositiveClick() {
                        activity.finish();
                    }
                });
    }

    /**
     * A null intent counts as not a share intent, so handleShareIntent returns false.
     */
    private static boolean isShareIntent(Intent intent) {
        return intent != null
                && (Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()));
    }
}
