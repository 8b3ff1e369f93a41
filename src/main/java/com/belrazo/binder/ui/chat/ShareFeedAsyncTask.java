package com.belrazo.binder.ui.chat;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFeed;

/**
 * Works out the link a shared feed goes out with, off the main thread, and hands it to the chat
 * view, which the presenter put into progress before starting this task. The link with token wins
 * over the plain web link, and either over the app link.
 */
class ShareFeedAsyncTask extends AsyncTask<Void, Void, String> {

    private final BinderFeed feed;
    private final String uniqueId;
    private final String webUrl;
    private final String webUrlWithToken;
    private final String appUrl;
    private final ChatView view;

    ShareFeedAsyncTask(BinderFeed feed, String uniqueId, String webUrl, String webUrlWithToken, String appUrl, ChatView view) {
        this.feed = feed;
        this.uniqueId = uniqueId;
        this.webUrl = webUrl;
        this.webUrlWithToken = webUrlWithToken;
        this.appUrl = appUrl;
        this.view = view;
    }

    @Override
    protected String doInBackground(Void... voids) {
        if (!TextUtils.isEmpty(webUrlWithToken)) {
            return webUrlWithToken;
        }
        if (!TextUtils.isEmpty(webUrl)) {
            return webUrl;
        }
        return appUrl;
    }

    @Override
    protected void onPostExecute(String link) {
        if (view == null) {
            return;
        }
        view.hideProgress();
        if (TextUtils.isEmpty(link)) {
            view.showShareError(404, "No link for feed " + (feed != null ? feed.getId() : uniqueId));
        } else {
            view.showFeedLink(link);
        }
    }
}
