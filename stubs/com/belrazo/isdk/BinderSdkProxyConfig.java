// Stand-in for the binder engine's network proxy settings class (engine can't be had); the
// in-memory engine (app.sdk.BinderSdkImpl) uses no network.
package com.belrazo.isdk;

public class BinderSdkProxyConfig {
}
