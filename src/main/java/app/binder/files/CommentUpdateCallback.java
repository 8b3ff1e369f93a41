/*
 * Completion callback for a comment update. On success it parses the metadata it was sent with
 * Gson as a link preview. When that preview has neither a title nor a subtitle, it fetches one for
 * the preview's URL and passes itself to UrlPreviewCallback, which writes the result back to the
 * same feed.
 */
package app.binder.files;

import android.text.TextUtils;

import app.callback.Callback;
import app.util.LinkPreviewUtils;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.util.Log;

class CommentUpdateCallback implements Callback<Void> {
    final BinderObjectPresenter mPresenter;
    final String mMetaData;
    final BinderFeed feed;

    CommentUpdateCallback(BinderObjectPresenter presenter, String metaData, BinderFeed feed) {
        mPresenter = presenter;
        mMetaData = metaData;
        this.feed = feed;
    }

    @Override
    public void onCompleted(Void aVoid) {
        if (!org.apache.commons.lang3.StringUtils.isEmpty(mMetaData)) {
            try {
                com.google.gson.Gson mapper = new com.google.gson.Gson();
                LinkPreviewUtils.LinkPreview urlPreview = mapper.fromJson(mMetaData, LinkPreviewUtils.LinkPreview.class);
                if (urlPreview != null && TextUtils.isEmpty(urlPreview.getTitle()) && TextUtils.isEmpty(urlPreview.getSubtitle())) {
                    LinkPreviewUtils.fetchPreview(urlPreview.getUrl(), new UrlPreviewCallback(this));
                }
            } catch (Exception e) {
                // Malformed metadata JSON only prints a stack trace; the comment update itself has
                // already succeeded.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(BinderObjectPresenter.TAG, "updateCommentOffline errorCode = {}, message = {}", errorCode, errorMessage);
    }
}
