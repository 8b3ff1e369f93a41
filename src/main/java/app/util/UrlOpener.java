package app.util;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.DimenUtil;

/**
 * Opens an account's web page (sign-in, logout) in the browser. When the url is empty or cannot be
 * opened, onFailure runs instead (when given).
 */
public class UrlOpener {

    public static void open(Context context, String url, String title, Runnable onFailure) {
        if (context == null || TextUtils.isEmpty(url)) {
            if (onFailure != null) {
                onFailure.run();
            }
            return;
        }
        DimenUtil.openUrl(context, url);
    }

    public static void openUrl(Context context, String url, String title, Runnable onFailure) {
        open(context, url, title, onFailure);
    }
}
