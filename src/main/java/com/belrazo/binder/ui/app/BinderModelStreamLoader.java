/*
 * Glide model loader that turns a PageEntity into an InputStream load, with the stream supplied by
 * a LabelElement fetcher built from the page. Only its nested factory creates instances, and the
 * Glide module registers that factory.
 */
package com.belrazo.binder.ui.app;

import androidx.annotation.Nullable;

import com.bumptech.glide.signature.ObjectKey;

import com.belrazo.binder.model.entity.PageEntity;

import com.bumptech.glide.load.Options;

import java.io.InputStream;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import fetcher.LabelElement;

public class BinderModelStreamLoader implements ModelLoader<PageEntity, InputStream> {

    private BinderModelStreamLoader() {
    }

    @Override
    @Nullable
    public ModelLoader.LoadData<InputStream> buildLoadData(PageEntity model, int width, int height, Options options) {
        // ObjectKey uses the page's equals and hashCode as the cache key, so equal pages share
        // cached results. The requested width, height and options do not affect the key.
        return new ModelLoader.LoadData<>(new ObjectKey(model), new LabelElement(model));
    }

    @Override
    public boolean handles(PageEntity model) {
        // Claims every PageEntity, so Glide never falls through to another loader for this model
        // type.
        return true;
    }

    public static class BinderStreamLoaderFactory implements ModelLoaderFactory<PageEntity, InputStream> {

        @Override
        public ModelLoader<PageEntity, InputStream> build(MultiModelLoaderFactory r) {
            return new BinderModelStreamLoader();
        }

        /**
         * The loader holds no resources, so there is nothing to release.
         */
        @Override
        public void teardown() {
        }
    }
}
