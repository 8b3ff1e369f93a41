/*
 * Loads read receipts for one chat message and reports them to a ReadReceiptsView. The call order
 * is setData, then attachView, which builds a BinderRepository for the binder and subscribes to
 * its events, then loadReceipts. Results come back by callback, with the current user's own record
 * removed. Single-record changes arrive through onRecordChanged. detachView and cleanup end the
 * session.
 */
package com.belrazo.binder.ui.chat;

import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.binder.model.BoardUser;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Binder2;

import java.util.Iterator;
import java.util.List;

public class ReadReceiptsPresenterImpl implements ReadReceiptsPresenter, BinderApi2.BinderEventListener {

    private Binder2 binder;
    private ReadReceiptsView view;
    private BinderApi2 receiptsManager;

    @Override
    public void attachView(ReadReceiptsView view) {
        this.view = view;
        // Needs setData first; binder is dereferenced here.
        receiptsManager = new BinderRepository(binder);
        receiptsManager.addEventListener(this);
        // Requests binder info with no callback; results arrive through the event listener
        // registered just above.
        receiptsManager.fetchBinderInfo(binder.getBoardId(), null);
    }

    @Override
    public void setData(Binder2 binder) {
        this.binder = binder;
    }

    @Override
    public void loadReceipts(BinderFeed feed) {
        if (view != null) {
            view.showProgress();
        }
        // Skipped when attachView has not run or cleanup has already cleared the repository.
        if (receiptsManager != null) {
            receiptsManager.fetchRecords(feed, new Callback<List<BinderApi2.BinderRecord>>() {
                @Override
                public void onCompleted(List<BinderApi2.BinderRecord> records) {
                    // A null list only hides the progress indicator; the shown receipts stay as
                    // they were.
                    if (records == null && ReadReceiptsPresenterImpl.this.view != null) {
                        ReadReceiptsPresenterImpl.this.view.hideProgress();
                    }
                    if (records != null) {
                        if (ReadReceiptsPresenterImpl.this.view != null) {
                            Iterator<BinderApi2.BinderRecord> it = records.iterator();
                            while (it.hasNext()) {
                                // Removes the current user's own receipt. An empty list after
                                // filtering is still passed on, which clears the display.
                                if (it.next().entity.isMyself()) {
                                    it.remove();
                                }
                            }

                            ReadReceiptsPresenterImpl.this.view.hideProgress();
                            ReadReceiptsPresenterImpl.this.view.showReceipts(records);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (ReadReceiptsPresenterImpl.this.view != null) {
                        ReadReceiptsPresenterImpl.this.view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void onRecordChanged(BinderApi2.BinderRecord record) {
        // Forwards one changed receipt while a view is attached.
        if (view != null) {
            view.onReceiptChanged(record);
        }
    }

    @Override
    public void detachView() {
        // Later callbacks find a null view and drop their results.
        this.view = null;
    }

    @Override
    public void cleanup() {
        if (receiptsManager != null) {
            // Releases the repository; a later loadReceipts call then does nothing.
            receiptsManager.cleanup();
            receiptsManager = null;
        }
    }

    @Override
    public void onCleared() {

    }

    @Override
    public void onSyncStarted() {

    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onSyncCompleted() {

    }

    @Override
    public void onEntitiesAddedEvent(List<BoardUser> entities) {

    }

    @Override
    public void onEntitiesRemovedEvent(List<BoardUser> entities) {

    }

    @Override
    public void onEntitiesUpdatedEvent(List<BoardUser> entities) {

    }

    @Override
    public void onEntityChanged(BoardUser entity, long total) {

    }

    @Override
    public void onRequestError(int requestType, String message) {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onError2(int errorCode, String errorMessage) {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onFailure(int reason, String message) {

    }

    @Override
    public void onRefreshed() {

    }

    @Override
    public void onBinderLoadSuccess(boolean online) {

    }
}
