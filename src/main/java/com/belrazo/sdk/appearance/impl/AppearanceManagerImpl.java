package com.belrazo.sdk.appearance.impl;

import com.belrazo.sdk.appearance.AppearanceManager;

/**
 * One per client (ChatClientDelegateImpl.getAppearanceManager).
 */
public class AppearanceManagerImpl implements AppearanceManager {
}
