/*
 * Opens the "powered by" link in an external browser and loads the "powered by" logo image into an
 * ImageView with Glide. The logo URL comes from the session org, from the cached branding URL in
 * AppConfig, or from a group fetched for a domain. Each load path ends in loadPoweredByLogo, which
 * picks a fallback drawable from the theme.
 */
package app.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import app.binder.model.Group2;
import app.board.SessionManager;
import app.callback.Callback;
import config.AppConfig;
import core.AppContext;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.DecodeFormat;
import util.StringUtils;

import com.bumptech.glide.Glide;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class PoweredByLogoHelper {
    public final static String logTag = "y";

    private static String getLogoUrl(Context context, boolean isPrimary) {
        // Only the primary case reads the org's vendor logo URL. Otherwise, or when that URL is
        // empty, the bundled logo URL resource is used.
        String brandingUrl = isPrimary ? SessionManager.getInstance().getSessionInfo().getOrg().getVendorLogoUrl() : "";
        return StringUtils.isEmpty(brandingUrl) ? AppContext.getString(R.string.belrazo_logo_url) : brandingUrl;
    }

    public static void openPoweredByLink(Context context, boolean isPrimary) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            String url = getLogoUrl(context, isPrimary);
            // Checked after the fallback, so this returns only if the resource itself is empty.
            if (TextUtils.isEmpty(url)) {
                return;
            }

            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(logTag, "browser not found or url error");
        }
    }

    private static void loadPoweredByLogo(ImageView imageView, Context context, String url) {
        // The white drawable is used only on API 29 and up with dark mode on; everything else gets
        // the grey one.
        int defResId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && UiUtils.isDarkMode(context) ? R.drawable.powered_by_belrazo_white : R.drawable.powered_by_belrazo_grey);
        Glide
                .with(context)
                .load(url)
                .apply(RequestOptions.formatOf(DecodeFormat.DEFAULT)
                        .fallback(defResId))
                .into(imageView);
    }

    public static void loadCachedPoweredByLogo(ImageView imageView, Context context) {
        String defaultUrl = AppConfig.getInstance().getBrandingUrl();
        // With no cached URL, the image is loaded later from the listener using the property's new
        // value. On error it is loaded with an empty URL, and progress events are ignored.
        if (TextUtils.isEmpty(defaultUrl)) {
            AppConfig.getInstance().addSessionListener(new EntityBase.PropertyListener() {
                @Override
                public void onCompleted(String property, String newValue) {
                    loadPoweredByLogo(imageView, context, newValue);
                }

                @Override
                public void onProgress(String property, long current, long total) {
                }

                @Override
                public void onError(String property, int errCode, String errMessage) {
                    loadPoweredByLogo(imageView, context, "");
                }
            });
        } else {
            loadPoweredByLogo(imageView, context, defaultUrl);
        }
    }

    public static void loadPoweredByLogoForDomain(ImageView imageView, Context context, @Nullable String domain) {
        Callback<Group2> callback = new Callback<Group2>() {
            @Override
            public void onCompleted(Group2 group) {
                String whiteLogoUrl = group.getWhiteLogoBelrazoPoweredBy();
                // If either the group's logo path or the domain is empty, the load uses an empty
                // URL. Because of this, the group fetched for an empty domain never supplies the
                // image.
                if (TextUtils.isEmpty(whiteLogoUrl) || TextUtils.isEmpty(domain)) {
                    loadPoweredByLogo(imageView, context, "");
                } else {
                    // The path is appended directly after the domain, so it must carry its own
                    // leading slash.
                    String url = "https://" + domain + whiteLogoUrl;
                    loadPoweredByLogo(imageView, context, url);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                loadPoweredByLogo(imageView, context, "");
            }
        };

        // An empty domain fetches the current session's group; otherwise the group for that domain
        // is fetched.
        if (TextUtils.isEmpty(domain)) {
            SessionManager.getInstance().getSessionInfo().fetchGroup(callback);
        } else {
            SessionManager.getInstance().getSessionInfo().fetchGroupByDomain(domain, callback);
        }
    }

    public static void open(Context context, boolean isPrimary) {
        // Same as openPoweredByLink.
        openPoweredByLink(context, isPrimary);
    }

    public static void openLink(Context context, boolean isPrimary) {
        // Same as openPoweredByLink.
        openPoweredByLink(context, isPrimary);
    }
}
