package com.belrazo.binder.ui.util;

/**
 * DimenUtil's helpers under another name some callers use.
 */
public class UIUtils extends DimenUtil {
}
