package com.belrazo.binder.ui.webclip;

import com.belrazo.binder.ui.base.BaseView;
import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;

/**
 * Saves web clips and bookmarks into a binder; the fragment calls these only after the user
 * confirms, with a null folder when it was launched without one.
 */
public interface WebClipPresenter extends Presenter<BaseView, UserBinder> {

    /**
     * save the given image to the binder
     * @param folder folder to save the web clip
     * @param filePath path of the clipped image
     * @param title title
     * @param imageWidth image width
     * @param imageHeight image height
     * @param thumbFilePath thumbnail image path
     * @param imageDesc descriptions
     */
    void saveWebClip(BinderFolder folder, @NonNull String filePath, String title, long imageWidth, long imageHeight, String thumbFilePath, String imageDesc);

    /**
     * save the given url as bookmark to the binder
     * @param url web url
     * @param folder folder to save the bookmark
     * @param imageDesc descriptions
     */
    void saveBookmark(String url, BinderFolder folder, String imageDesc);
}
