/*
 * Drives the member-requests screen. setData creates the feed service for the binder's board id
 * and registers this object as its listener and on the default EventBus; attachView then loads
 * feeds into the view. Approve and deny set a feed's status to 20 or 30, the approved and rejected
 * codes the rows render. Service callbacks push added feeds to replaceItems and removed ones to
 * refreshList, and cleanup releases the service and the EventBus registration. setData must run
 * before attachView, because every service call is skipped while the service is null.
 */
package com.belrazo.binder.ui.chat;

import app.binder.model.BoardUser;
import app.callback.BinderService;
import app.callback.Callback;
import app.callback.FeedServiceImpl;
import app.payload.ItemPayload;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MemberRequestsPresenterImpl implements MemberRequestsPresenter, BinderService.BinderListener {
    private static final String TAG = "y";

    private MemberRequestsView view;

    private Binder2 binder;
    /**
     * Null until setData runs and null again after cleanup; each method checks it, so calls
     * outside that window do nothing.
     */
    private BinderService inviteManager;

    @Override
    public void setData(UserBinderVO userBinderVO) {
        inviteManager = new FeedServiceImpl();

        UserBinder binder = userBinderVO.toUserBinder();

        // Only the board id is copied into the Binder2 that getBinder returns and that the
        // listener is registered for.
        this.binder = new Binder2();
        this.binder.setId(binder.getBoardId());

        inviteManager.registerListener(this.binder, this);


        // Needed so subscribeEvents receives ItemPayload posts; cleanup undoes this registration.
        EventBus.getDefault().register(this);
    }

    @Override
    public void attachView(MemberRequestsView view) {
        this.view = view;
        if (inviteManager != null) {
            inviteManager.loadBinders(new Callback<Collection<BinderFeed>>() {
                @Override
                public void onCompleted(Collection<BinderFeed> binderFeeds) {
                    Log.i(TAG, "subscribePendingInvites(), completed");
                    // The load may finish after detachView, so the view is checked when it
                    // completes; the collection is copied into an ArrayList to fit the List-typed
                    // view method.
                    if (MemberRequestsPresenterImpl.this.view != null && binderFeeds != null) {
                        MemberRequestsPresenterImpl.this.view.setListItems(new ArrayList<BinderFeed>(binderFeeds));
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "subscribePendingInvites(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void approveAllRequests2(List<BinderFeed> requests) {
        Log.i(TAG, "approveAllRequests()");
        if (requests != null) {
            for (BinderFeed feed: requests) {
                approveRequest(feed);
            }
        }
    }

    @Override
    public void denyAllRequests2(List<BinderFeed> requests) {
        Log.i(TAG, "denyAllRequests()");
        if (requests != null) {
            for (BinderFeed feed: requests) {
                denyRequest(feed);
            }
        }
    }

    @Override
    public void approveRequest(BinderFeed request) {
        if (inviteManager != null) {
            // Status 20 is the approved code; the outcome is only logged, and the list is not
            // changed here.
            inviteManager.setBinderStatus(request, 20, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "approveInviteRequest(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.i(TAG, "approveInviteRequest(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void denyRequest(BinderFeed request) {
        if (inviteManager != null) {
            // Status 30 is the rejected code; as with approval, only the outcome is logged.
            inviteManager.setBinderStatus(request, 30, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "denyInviteRequest(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.i(TAG, "denyInviteRequest(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    @Subscribe
    public void subscribeEvents(final ItemPayload payload) {
        switch (payload.getType()) {
            case 153: {
                BoardUser changedUser = (BoardUser)payload.getData();
                if (changedUser != null && !changedUser.isOwnerDelegate() && !changedUser.isSpecialAccess()) {
                    if (view != null) {
                        view.close();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup()");
        if (inviteManager != null) {
            inviteManager.cleanup();
            inviteManager = null;
        }

        EventBus.getDefault().unregister(this);
    }

    @Override
    public Binder2 getBinder() {
        return binder;
    }

    @Override
    public void onBindersAdded(List<BinderFeed> binderFeeds) {
        if (view != null) {
            view.replaceItems(binderFeeds);
        }
    }

    @Override
    public void onBindersUpdated(List<BinderFeed> binderFeeds) {

    }

    @Override
    public void onBindersRemoved(List<BinderFeed> binderFeeds) {
        if (view != null) {
            view.refreshList(binderFeeds);
        }
    }

    @Override
    public void onSynced() {

    }
}
