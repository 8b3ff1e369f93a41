// Stand-in for the binder engine's network monitor (part of the engine, which can't be had). The
// in-memory engine needs no network, so it always reports a connected network.
package com.belrazo.isdk.network;

import meeting.sdk.BinderSdk;

public final class NetworkNotifier {

    private static final NetworkNotifier INSTANCE = new NetworkNotifier();

    private NetworkNotifier() {
    }

    public static NetworkNotifier getInstance() {
        return INSTANCE;
    }

    public BinderSdk.NetworkType getNetworkType() {
        return BinderSdk.NetworkType.WIFI;
    }
}
