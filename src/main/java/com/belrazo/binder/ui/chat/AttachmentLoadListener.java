/*
 * Reacts to a finished attachment download by starting a background vCard parse of the saved file
 * and recording that task in the adapter's pendingTasks under the save path. VCardParseCallback
 * later binds the parsed card and removes that entry. Progress and error events are ignored.
 */
package com.belrazo.binder.ui.chat;

import android.os.AsyncTask;

import chat.feed.DecoratedFeed;
import app.media.ContactVCardLoader;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.ResourceEntity;

class AttachmentLoadListener implements BinderObject.CompletionCallback {

    final ResourceEntity file;
    final DecoratedFeed feed;
    final ChatFeedAdapter2 adapter;
    final ChatFeedAdapter2.ViewHolder holder;

    AttachmentLoadListener(ChatFeedAdapter2 adapter, ResourceEntity file, DecoratedFeed feed, ChatFeedAdapter2.ViewHolder holder) {
        this.adapter = adapter;
        this.file = file;
        this.feed = feed;
        this.holder = holder;
    }

    @Override
    public void onProgress(String requestId, long bytesCompleted, long bytesTotal) {

    }

    @Override
    public void onComplete(String requestId, String savePath) {
        // The first loader flag is true only when the attachment's content length exceeds 64000:
        // for example, 70000 gives true and exactly 64000 gives false.
        ContactVCardLoader task = new ContactVCardLoader(file.getContentLength() > 64000, new VCardParseCallback(this, savePath));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, savePath);
        adapter.pendingTasks.put(savePath, task);
    }

    @Override
    public void onError(String requestId, int errorCode, String errorMessage) {

    }
}
