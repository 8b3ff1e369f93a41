package com.belrazo.binder.ui.util;

/**
 * DimenUtil's toasts under another name some callers use.
 */
public class ToastUtil extends DimenUtil {
}
