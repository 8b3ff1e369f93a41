package com.belrazo.mepsdk.quicklink;

import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.sdk.common.ApiCallback;

/**
 * Makes the URL a quick link opens (plain URL, JWT, SRL, app scheme); QuickLinkProviderFactory picks
 * one by the link's identity.
 */
public interface QuickLinkProvider {
    void generateLink(QuickLinkData data, ApiCallback<String> callback);
}
