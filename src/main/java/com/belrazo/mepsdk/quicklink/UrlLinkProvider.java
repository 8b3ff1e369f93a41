/*
 * Returns the link's stored URL unchanged through the callback and does nothing when no callback
 * is given; data must be non-null.
 */
package com.belrazo.mepsdk.quicklink;

import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.sdk.common.ApiCallback;

public class UrlLinkProvider implements QuickLinkProvider{
    @Override
    public void generateLink(QuickLinkData data, ApiCallback<String> callback) {
        if(callback != null) {
            callback.onCompleted(data.getUrl());
        }
    }
}
