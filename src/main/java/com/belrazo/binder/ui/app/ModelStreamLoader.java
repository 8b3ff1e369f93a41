/*
 * Glide model loader for ThumbnailLoader models, producing InputStream loads backed by a BaseShape
 * fetcher built from the model. Only its nested factory can create it, and the Glide module
 * registers that factory.
 */
package com.belrazo.binder.ui.app;

import androidx.annotation.Nullable;

import com.bumptech.glide.signature.EmptySignature;
import com.bumptech.glide.signature.ObjectKey;

import com.bumptech.glide.load.Options;

import java.io.InputStream;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import request.ThumbnailLoader;

import fetcher.BaseShape;

public class ModelStreamLoader implements ModelLoader<ThumbnailLoader, InputStream> {

    private ModelStreamLoader() {
    }

    @Override
    @Nullable
    public ModelLoader.LoadData<InputStream> buildLoadData(ThumbnailLoader model, int width, int height, Options options) {
        // The thumbnail model itself, through its equals and hashCode, is the cache key. The
        // requested size and options are ignored here.
        return new ModelLoader.LoadData<>(new ObjectKey(model), new BaseShape(model));
    }

    @Override
    public boolean handles(ThumbnailLoader model) {
        // Accepts every ThumbnailLoader model.
        return true;
    }

    public static class StreamLoaderFactory implements ModelLoaderFactory<ThumbnailLoader, InputStream> {

        @Override
        public ModelLoader<ThumbnailLoader, InputStream> build(MultiModelLoaderFactory r) {
            // Returns a new loader for each build call. The loader carries no state.
            return new ModelStreamLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
