package com.belrazo.binder.ui.webclip;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * <p>Hosts the web clipper (WebClipFragment, started through BinderNavigator key 9): browse a page,
 * select an area and save it to the binder.</p>
 */
public class WebClipActivity extends MXStackActivity {

    @Override
    protected boolean isForceFullscreen() {
        return true;
    }

    @Override
    protected boolean isAutoRotate() {
        return true;
    }
}
