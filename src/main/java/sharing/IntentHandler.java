/*
 * Routes an incoming VIEW intent to the binder picker. The intent's data URI becomes the app's
 * shared URI list, and BinderPickerFragment starts for a result with the caller's request code.
 */
package sharing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.DimenUtil;

import java.util.Arrays;

import core.AppContext;

public class IntentHandler {

    private static boolean isViewIntent(Intent intent) {
        final Uri intentUri = intent.getData();
        if (intentUri != null) {
            final String scheme = intentUri.getScheme();
            if (scheme != null) {
                // A URI with either of these two schemes is never treated as a view intent,
                // whatever its action.
                if ("belrazo".equals(scheme) ||
                        scheme.equals("belrazo-sso-login")) {
                    return false;
                }
            }
        }
        boolean isView = Intent.ACTION_VIEW.equals(intent.getAction());
        if (isView) {
            return true;
        }
        return false;
    }

    public static void handleViewIntent(Activity activity, int reqCode, Intent intent) {
        if (isViewIntent(intent)) {
            Uri uri = intent.getData();
            // A VIEW intent without a data URI is ignored.
            if (uri != null) {
                AppContext.getInstance().setSharedUris(Arrays.asList(uri));
                DimenUtil.startFragmentForResult(activity, reqCode, BinderNavigator.getActivityClass(8), BinderPickerFragment.class.getName(), null);
            }
        }
    }
}
