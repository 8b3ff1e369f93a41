/*
 * Opens a quick link's URL through an Android view intent as an app scheme, but only when the
 * link's platform list contains "android". generateLink never calls its callback, so the caller
 * gets no result or error back, and a failed launch is only printed.
 */
package com.belrazo.mepsdk.quicklink;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import java.util.List;

import core.AppContext;

/**
 * Handle App Scheme Link. currently it base attribute "platform" to choose handler.
 */
public class AppSchemeLinkProvider implements QuickLinkProvider {

    /**
     * A null or empty URL opens nothing, and when no activity handles the scheme the
     * ActivityNotFoundException is caught and printed.
     */
    private void openAppScheme(QuickLinkData data) {
        String url = data.getUrl();
        Log.d("QuickLink", "showAppScheme: url=" + url);
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // NEW_TASK lets the launch work even when the current context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                AppContext.getCurrentContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void generateLink(QuickLinkData data, ApiCallback<String> callback) {
        if (data != null) {
            List<String> platforms = data.getPlatforms();
            Log.d("QuickLink", "generateLink: platform=" + platforms);
            // A null data, a null platform list or a list without "android" leaves the call with
            // no effect.
            if (platforms != null && platforms.contains("android")) {
                openAppScheme(data);
            }
        }
    }
}
