package com.belrazo.binder.ui.util;

/**
 * Whether screens draw behind the system bars (Lollipop and later, as UiUtils checks).
 */
public class UiUtil {

    public static boolean isEdgeToEdgeEnabled() {
        return UiUtils.isLollipopOrLater();
    }
}
