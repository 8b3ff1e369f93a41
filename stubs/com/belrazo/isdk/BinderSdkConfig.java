// Stand-in for the binder engine's settings class (engine can't be had); the in-memory engine
// (app.sdk.BinderSdkImpl) needs no settings.
package com.belrazo.isdk;

public class BinderSdkConfig {
}
