/*
 * Adds no behaviour of its own; the single constructor needs an existing Resources to read its
 * state from.
 */
package com.belrazo.binder.ui.base;

import android.content.res.Resources;

/**
 * 使用给定Resources的资源、显示参数和配置创建一个新的Resources。
 */
public class ResourcesCopy extends Resources {
    public ResourcesCopy(Resources resources) {
        super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
    }
}
