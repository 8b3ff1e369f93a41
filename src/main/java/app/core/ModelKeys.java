package app.core;

import com.belrazo.binder.model.entity.PageEntity;
import com.bumptech.glide.load.Key;

/**
 * Glide signature of a page image (see ImageKeys).
 */
public class ModelKeys {

    public static Key createPageSignature(PageEntity page) {
        return ImageKeys.of(page);
    }
}
