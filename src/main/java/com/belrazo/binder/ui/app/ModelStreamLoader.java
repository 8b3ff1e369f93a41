package com.belrazo.binder.ui.app;

import androidx.annotation.Nullable;

import b0.c_2;

import g.i_2;

import java.io.InputStream;

import m.n_2;
import m.o_2;
import m.r_2;

import request.ThumbnailLoader;

import fetcher.BaseShape;

/**
 * Produces an InputStream for any ThumbnailLoader. The constructor is private, so only the nested
 * factory creates instances.
 */
public class ModelStreamLoader implements n_2<ThumbnailLoader, InputStream> {

    private ModelStreamLoader() {
    }

    @Override
    @Nullable
    public n_2.a<InputStream> b(ThumbnailLoader model, int width, int height, i_2 options) {
        // Width, height and options are ignored; fetching goes through a BaseShape wrapping the
        // model.
        return new n_2.a<>(c_2.c(), new BaseShape(model));
    }

    @Override
    public boolean a(ThumbnailLoader model) {
        // Every model is accepted without inspection.
        return true;
    }

    public static class StreamLoaderFactory implements o_2<ThumbnailLoader, InputStream> {

        @Override
        public n_2<ThumbnailLoader, InputStream> b(r_2 r) {
            return new ModelStreamLoader();
        }
    }
}
