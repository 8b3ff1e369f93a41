// Stand-in for the binder engine's settings class (engine can't be had); the in-memory engine
// (app.sdk.BinderSdkImpl) needs only the server it works against.
package com.belrazo.isdk;

public class BinderSdkConfig {
    /** Host of the server the app set the engine up for (its base domain). */
    public String domain;
}
