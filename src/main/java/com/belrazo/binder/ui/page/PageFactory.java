package com.belrazo.binder.ui.page;

import android.content.Context;

/**
 * *
 * A factory class for creating a page.
 */
public abstract class PageFactory {

    /**
     * Create a page by the type.
     */
    public abstract BasePageView createPage(Context context, int type);
}
