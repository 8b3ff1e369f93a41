package com.belrazo.sdk.appearance;

/**
 * The look of the SDK's screens as the app sets it.
 */
public interface AppearanceManager {
}
