/*
 * Holds the process-wide PageFactory, returning the one set through setFactory, or
 * DefaultPageFactory when none is set.
 */
package com.belrazo.binder.ui.page;

/**
 * *
 * A factory for holding the Binder page factory object.
 */
public class PageFactoryProvider {

    private static PageFactory factory;

    public static PageFactory getFactory() {
        // Setting null restores the default. The default is created lazily on first access through
        // the holder class.
        return factory != null ? factory : FactoryHolder.DEFAULT;
    }

    public static void setFactory(PageFactory newFactory) {
        factory = newFactory;
    }

    private static class FactoryHolder {

        public static final PageFactory DEFAULT = new DefaultPageFactory();
    }
}
