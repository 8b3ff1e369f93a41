/*
 * Returns a new provider for each call, chosen by the link's identity string; "normal" and any
 * unknown identity get the plain URL provider.
 */
package com.belrazo.mepsdk.quicklink;

import com.belrazo.mepsdk.dashboard.QuickLinkData;

public class QuickLinkProviderFactory {
    public static QuickLinkProvider providerFor(QuickLinkData data) {
        // A null identity throws NullPointerException, and matching is case-sensitive.
        switch (data.getIdentity()) {
            case "JWT":
                return new JwtLinkProvider();
            case "stonehage":
                return new SrlLinkProvider();
            case "app":
                return new AppSchemeLinkProvider();
            case "normal":
            default:
                return new UrlLinkProvider();
        }
    }
}
