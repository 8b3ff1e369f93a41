package com.belrazo.binder.ui.app;

import androidx.annotation.Nullable;

import b0.c_2;

import com.belrazo.binder.model.entity.PageEntity;

import g.i_2;

import java.io.InputStream;

import m.n_2;
import m.o_2;
import m.r_2;

import fetcher.LabelElement;

/**
 * Produces an InputStream for any PageEntity. The constructor is private, so only the nested
 * factory creates instances.
 */
public class BinderModelStreamLoader implements n_2<PageEntity, InputStream> {

    private BinderModelStreamLoader() {
    }

    @Override
    @Nullable
    public n_2.a<InputStream> b(PageEntity model, int width, int height, i_2 options) {
        // Width, height and options are ignored; fetching goes through a LabelElement wrapping the
        // model.
        return new n_2.a<>(c_2.c(), new LabelElement(model));
    }

    @Override
    public boolean a(PageEntity model) {
        // Every page is accepted without inspection.
        return true;
    }

    public static class BinderStreamLoaderFactory implements o_2<PageEntity, InputStream> {

        @Override
        public n_2<PageEntity, InputStream> b(r_2 r) {
            return new BinderModelStreamLoader();
        }
    }
}
