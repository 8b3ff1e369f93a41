/*
 * Glide module that registers the stream loaders for PageEntity and ThumbnailLoader models and
 * sets the view tag id that Glide uses.
 */
package com.belrazo.binder.ui.app;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.GlideModule;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.mepsdk.R;

import java.io.InputStream;

import request.ThumbnailLoader;

import com.bumptech.glide.request.target.ViewTarget;

public class MXGlideModule implements GlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // append adds these loaders after any loaders already registered for the same model and
        // data types.
        registry.append(PageEntity.class, InputStream.class, new BinderModelStreamLoader.BinderStreamLoaderFactory());
        registry.append(ThumbnailLoader.class, InputStream.class, new ModelStreamLoader.StreamLoaderFactory());
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Glide stores its request on target views under this id instead of the plain view tag,
        // which leaves setTag free for the app's own use.
        ViewTarget.setTagId(R.id.glide_tag_id);
    }
}
