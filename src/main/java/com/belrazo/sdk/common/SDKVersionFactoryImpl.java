/*
 * Returns a new anonymous VersionProvider on each call; it overrides nothing, so its behavior is
 * whatever VersionProvider itself supplies.
 */
package com.belrazo.sdk.common;

import y9.VersionFactory;
import y9.VersionProvider;

public class SDKVersionFactoryImpl implements VersionFactory {

    public VersionProvider getVersionProvider() {
        final VersionProvider provider = new VersionProvider() {};
        return provider;
    }
}
