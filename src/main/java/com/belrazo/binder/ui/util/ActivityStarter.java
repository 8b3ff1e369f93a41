package com.belrazo.binder.ui.util;

/**
 * DimenUtil's launchers under another name some callers use.
 */
public class ActivityStarter extends DimenUtil {
}
