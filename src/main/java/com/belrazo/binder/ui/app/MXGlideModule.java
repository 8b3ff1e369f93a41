package com.belrazo.binder.ui.app;

import android.content.Context;

import com.bumptech.glide.c_2;
import com.bumptech.glide.h_2;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.mepsdk.R;

import java.io.InputStream;

import request.ThumbnailLoader;

import z.k_2;

/**
 * Registers one stream loader factory for PageEntity models and one for ThumbnailLoader models.
 * Each factory returns a new loader on every call.
 */
public class MXGlideModule implements w.b_2 {

    @Override
    public void b(Context context, com.bumptech.glide.b_2 glide, h_2 registry) {
        registry.d(PageEntity.class, InputStream.class, new BinderModelStreamLoader.BinderStreamLoaderFactory());
        registry.d(ThumbnailLoader.class, InputStream.class, new ModelStreamLoader.StreamLoaderFactory());
    }

    @Override
    public void a(Context context, c_2 builder) {
        k_2.o(R.id.glide_tag_id);
    }
}
