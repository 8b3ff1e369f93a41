package com.belrazo.binder.ui.page.location;

import android.content.Context;
import android.graphics.Bitmap;

import com.belrazo.binder.ui.page.BasePageView;
import com.belrazo.core.R;

public abstract class BaseLocationPage extends BasePageView {
    public BaseLocationPage(Context context) {
        super(context);
    }

    public abstract Bitmap captureBitmap();

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_location_page;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pageControl != null) {
            pageControl.hideKeyboard();
        }
    }
}
