package app.core;

import com.belrazo.binder.model.entity.PageEntity;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ObjectKey;

/**
 * Glide cache keys of page images: they change when the page's background, thumbnail or rotation
 * changes.
 */
public class ImageKeys {

    public static Key of(PageEntity page) {
        return new ObjectKey(page.getObjectId() + "/" + page.getId() + "/" + page.getBackground() + "/"
                + page.getThumbnail() + "/" + page.getRotate());
    }
}
