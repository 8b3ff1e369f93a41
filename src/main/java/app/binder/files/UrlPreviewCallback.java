/*
 * Takes a fetched link preview, serialises it with Gson and stores it on the comment's feed
 * through the presenter's messageInteractor.
 */
package app.binder.files;

import app.util.LinkPreviewUtils;

import com.belrazo.util.Log;

class UrlPreviewCallback implements LinkPreviewUtils.LinkPreviewCallback {
    final CommentUpdateCallback commentCallback;

    UrlPreviewCallback(CommentUpdateCallback callback) {
        commentCallback = callback;
    }

    @Override
    public void onLoaded(LinkPreviewUtils.LinkPreview linkPreview) {
        try {
            com.google.gson.Gson mapper = new com.google.gson.Gson();
            String preview = mapper.toJson(linkPreview);
            // Any failure, including a presenter whose messageInteractor is already null, is
            // caught and only logged.
            commentCallback.mPresenter.messageInteractor.renameBinder(commentCallback.feed, preview, null);
        } catch (Exception e) {
            Log.e(BinderObjectPresenter.TAG, "parse url preview error");
        }
    }

    @Override
    public void onError() {

    }
}
