/*
 * Maps an integer view type to a new page view instance. Types 0, 10, 50 and 90 give
 * ImagePageContainer, 20 and 60 give WebPage, 30, 40 and 70 give MediaPage, and 80 gives
 * ScreenShareView.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;

import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.page.media.MediaPage;
import com.belrazo.binder.ui.page.web.WebPage;
import com.belrazo.meetsdk.screenshare.ScreenShareView;

/**
 * A factory for binder pages.
 */
public class DefaultPageFactory extends PageFactory {

    @Override
    public BasePageView createPage(Context context, int viewType) {
        switch (viewType) {
            case 0:
            case 10:
                return new ImagePageContainer(context);
            case 20:
                return new WebPage(context);
            case 30:
            case 40:
                return new MediaPage(context);
            case 50:
                return new ImagePageContainer(context);
            case 60:
                return new WebPage(context);
            case 70:
                return new MediaPage(context);
            case 80:
                return new ScreenShareView(context);
            case 90:
                return new ImagePageContainer(context);
            // Any other type returns null, so callers must handle a null page.
            default:
                return null;
        }
    }
}
