/*
 * Maps integer view types to page views for meetings, as an abstract PageFactory subclass. It
 * differs from DefaultPageFactory in three ways. Type 1 gives UnknownFilePageView, type 50 gives
 * PdfPageView, and 90 is not handled.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;

import app.pdf.PdfPageView;

import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.page.media.MediaPage;
import com.belrazo.binder.ui.page.web.WebPage;
import com.belrazo.meetsdk.screenshare.ScreenShareView;

/**
 * A meetPage class for creating a page.
 */
public abstract class MeetPageFactory extends PageFactory {

    @Override
    public BasePageView createPage(Context context, int viewType) {
        BasePageView meetPage;
        // Every listed case returns directly. meetPage is assigned only in the default branch,
        // where it becomes null.
        switch (viewType) {
            case 0:
                return new ImagePageContainer(context);
            case 1:
                return new UnknownFilePageView(context);
            case 10:
                return new ImagePageContainer(context);
            case 20:
                return new WebPage(context);
            case 30:
            case 40:
                return new MediaPage(context);
            case 50:
                return new PdfPageView(context, true);
            case 60:
                return new WebPage(context);
            case 70:
                return new MediaPage(context);
            case 80:
                return new ScreenShareView(context);
            default:
                meetPage = null;
        }
        return meetPage;
    }
}
