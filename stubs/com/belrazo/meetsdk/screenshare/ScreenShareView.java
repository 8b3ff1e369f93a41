// Stand-in for the audio/video meeting engine (com.belrazo.meetsdk), a native SDK no registry serves.
// The page that shows a shared screen (page type 80 of DefaultPageFactory/MeetPageFactory, fileshare.PageItemFragment):
// there is no engine to render frames, so it stays empty and startShare/release have nothing to do.
package com.belrazo.meetsdk.screenshare;

import android.content.Context;

import com.belrazo.binder.ui.page.BasePageView;

public class ScreenShareView extends BasePageView {

    public ScreenShareView(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    public void startShare() {
    }

    public void release() {
    }
}
