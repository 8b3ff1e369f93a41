/*
 * Drives a profile dashboard: it holds the current user's binder info, pushes it and related data
 * to an attached DashboardView, and keeps that view current from several event sources. The
 * constructor registers a binder event listener. attachView shows the user, the QR code and, when
 * enabled, presence. setData registers team and chat listeners, and refresh loads subscription
 * links and starts three child presenters. Every asynchronous callback checks the view field for
 * null, so results arriving after detachView are dropped, while cleanup removes the listeners that
 * detachView leaves registered.
 */
package com.belrazo.mepsdk.profile;

import android.app.Activity;

import app.binder.model.AccountEntity;
import app.board.BinderFeatures;
import app.board.ChangeListener;
import app.board.PresenceManager;
import app.board.SessionManager;
import app.board.SubscriptionFeedCache;
import app.callback.BinderController;
import app.callback.Callback;
import app.callback.MxTag;
import app.callback.PresenceInteractor;
import app.callback.ProfileInteractorImpl;
import app.config2.ConfigManager;
import app.core.DashboardPresenter;
import app.core.DashboardView;
import app.core.PresencePresenterImpl;
import app.deeplink.QuickLinkUtils;
import app.inbox.InboxEntryPresenter;
import app.inbox.InviteCountListener;
import app.invites.CountListener;
import app.invites.PendingInvitesPresenter;
import module.ModuleManager;
import app.util.ActivityTask;
import app.util.TaskQueue;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.model.entity.UserBinder;
import config.AppConfig;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.spi.module.QRScannerModule;
import com.belrazo.spi.provider.QRScannerProvider;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements the count and tag listener interfaces itself, so other objects can call back into it;
 * those callbacks update the count, the badge and the QR code.
 */
class ProfileDashboardPresenter implements DashboardPresenter, CountListener, InviteCountListener, BinderController.TagListener {

    /**
     * Null before attachView and after detachView; each callback below tests it before drawing,
     * because results can arrive after detach.
     */
    private DashboardView view;
    private final BinderController binderManager;
    /**
     * Fetched once in the constructor; lock, owner-change and restore events redraw this same
     * object rather than fetching it again.
     */
    private final CurrentUser currentUser;
    private final PresencePresenterImpl userInfoPresenter;
    private final PendingInvitesPresenter contactPresenter;
    private final InboxEntryPresenter settingsPresenter;
    /**
     * Source of presence queries and self-presence events; its listener is added in attachView and
     * removed in cleanup.
     */
    private final PresenceManager feedManager;

    ProfileDashboardPresenter() {
        feedManager = SessionManager.getInstance().getPresenceManager();
        binderManager = ProfileInteractorImpl.getInstance();
        currentUser = binderManager.getBinderInfo();

        // Registered for the presenter's whole life, independent of attach and detach; only
        // cleanup removes it.
        binderManager.addEventListener(binderUpdateListener);

        userInfoPresenter = new PresencePresenterImpl(currentUser);
        contactPresenter = new PendingInvitesPresenter();
        settingsPresenter = new InboxEntryPresenter();
    }

    private void fetchSubscriptionFeeds() {
        // The local links are read synchronously before the request and appended after the fetched
        // ones. For example, fetched [A, B] with local [C] shows [A, B, C]; on error only [C] is
        // shown. If the fetch completes with null, null is passed to the view and the local links
        // are not shown.
        List<QuickLinkData> quickLinks = QuickLinkUtils.getQuickLinks(255);
        QuickLinkUtils.fetchSubscriptionQuickLinks(new Callback<List<QuickLinkData>>() {
            @Override
            public void onCompleted(List<QuickLinkData> links) {
                Log.i("MyProfile", "fetchSubscriptionFeeds: success");
                if (links != null) {
                    // Appends into the list the callback received rather than into a copy.
                    links.addAll(quickLinks);
                }

                if (view != null) {
                    view.showFavoriteLinks(links);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e("MyProfile", "fetchSubscriptionFeeds: errorCode={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.showFavoriteLinks(quickLinks);
                }
            }
        });
    }

    @Override
    public void attachView(DashboardView view) {
        this.view = view;
        view.showBinder(currentUser);
        // Draws the QR code once now; the tag listener added next redraws it on every tag change.
        refreshQrCode();

        ProfileInteractorImpl.getInstance().addTagListener(this);

        if (AppConfig.isPresenceEnabled()) {
            // Presence errors are ignored, so the view keeps whatever presence it last showed.
            feedManager.queryUserPresence(currentUser, new Callback<PresenceInteractor.PresenceData>() {
                @Override
                public void onCompleted(PresenceInteractor.PresenceData presenceData) {
                    if (ProfileDashboardPresenter.this.view != null) {
                        ProfileDashboardPresenter.this.view.showPresence(presenceData, currentUser);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
            // Added on each attach while presence is enabled; only cleanup removes it.
            feedManager.addSelfPresenceListener(feedItemListener);
        }
    }

    @Override
    public void loadQuickLinks() {
        if (view != null) {
            view.showProgress();
        }
        // Multi-account builds log out through AccountManager, others unlink through MepClient.
        // Progress is shown first and hidden on every outcome except onOtherAccountRemoved, which
        // leaves it visible.
        if (AppConfig.isMultiAccountEnabled()) {
            AccountManager.getInstance().logoutCurrentAccount(new AccountManager.AccountOperationListener() {
                @Override
                public void onLastAccountRemoved(AccountEntity account) {
                    if (view != null) {
                        view.hideEmpty();
                        view.hideProgress();

                        // The account switch needs an Activity, so it is queued as an ActivityTask
                        // for TaskQueue to run with one; it is queued only while a view is
                        // attached.
                        TaskQueue.getInstance()
                                .enqueue(new ActivityTask() {
                                    @Override
                                    public void run(Activity activity) {
                                        AccountManager.getInstance().switchAccount2(activity, account);
                                    }
                                });
                    }
                }

                @Override
                public void onAccountReplaced(AccountEntity current, AccountEntity target) {
                    if (view != null) {
                        view.hideEmpty();
                        view.hideProgress();
                        view.hideLoading();
                        TaskQueue.getInstance()
                                .enqueue(new ActivityTask() {
                                    @Override
                                    public void run(Activity activity) {
                                        // Switches to the account passed as current, not target.
                                        AccountManager.getInstance().switchAccount2(activity, current);
                                    }
                                });
                    }
                }

                // Does nothing, so the progress shown above stays visible on this outcome.
                @Override
                public void onOtherAccountRemoved(AccountEntity accounts) {

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.hideProgress();

                    }
                }
            });
        } else {
            MepClient.unlink(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideEmpty();
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void setData(Void arg) {
        userInfoPresenter.onSaved(arg);

        // A single BinderListener is registered under both team-manager interfaces. Both listener
        // fields are assigned only here, so they are null until setData runs, and cleanup
        // unregisters the same objects.
        binderListener = new BinderListener();
        SessionManager.getInstance().getTeamManager().addListener((ChangeListener<UserBinder>) binderListener);
        SessionManager.getInstance().getTeamManager().addListener((SubscriptionFeedCache.SubscriptionFeedListener) binderListener);

        //listen on subscription changes
        feedRefreshListener = new FeedRefreshListener();
        // Any chat-manager change triggers a full subscription refetch through
        // fetchSubscriptionFeeds.
        SessionManager.getInstance().getChatManager().addListener(feedRefreshListener);
    }

    private FeedRefreshListener feedRefreshListener;

    private class FeedRefreshListener implements BinderFeatures.BinderListener {
        @Override
        public void onChanged() {
            fetchSubscriptionFeeds();
        }
    }

    private BinderListener binderListener;

    private class BinderListener implements ChangeListener<UserBinder>, SubscriptionFeedCache.SubscriptionFeedListener {

        @Override
        public void onAdded(List<BinderFeed> BinderFeeds) {
            if (view != null) {
                view.showBinders(BinderFeeds);
            }
        }

        @Override
        public void onChanged(List<BinderFeed> BinderFeeds) {
            // Null input is ignored, while an empty feed list still shows an empty link list. For
            // example, two feeds yielding two and zero links show two links.
            if (BinderFeeds != null) {
                List<QuickLinkData> links = new ArrayList<QuickLinkData>();
                for (BinderFeed info : BinderFeeds) {
                    List<QuickLinkData> list = QuickLinkUtils.toQuickLinks(info);
                    // Filtered here, but onRemoved below shows its links without this filtering.
                    QuickLinkUtils.removeUnsupportedPlatforms(list);
                    if (list != null && !list.isEmpty()) {
                        links.addAll(list);
                    }
                }
                if (view != null) {
                    view.showQuickLinks(links);
                }
            }
        }

        @Override
        public void onRemoved(List<BinderFeed> BinderFeeds) {
            if (BinderFeeds != null) {
                List<QuickLinkData> links = new ArrayList<QuickLinkData>();
                for (BinderFeed info : BinderFeeds) {
                    List<QuickLinkData> list = QuickLinkUtils.toQuickLinks(info);
                    if (list != null && !list.isEmpty()) {
                        links.addAll(list);
                    }
                }

                if (view != null) {
                    // Links from removed feeds are shown as recent links rather than being
                    // dropped.
                    view.showRecentLinks(links);
                }
            }
        }



        @Override
        public void onUpdated2(Collection<UserBinder> collection) {
        }

        @Override
        public void onCreated2(Collection<UserBinder> userBinders) {
            if (userBinders != null) {
                for (UserBinder userBinder : userBinders) {
                    // One fetch is started per binder, and each result reaches the view separately
                    // as its callback completes; errors are ignored.
                    QuickLinkUtils.fetchQuickLinks(userBinder, new Callback<List<QuickLinkData>>() {
                        @Override
                        public void onCompleted(List<QuickLinkData> quickLinkData) {
                            if (view != null) {
                                view.showQuickLinks(quickLinkData);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {

                        }
                    });
                }
            }
        }

        @Override
        public void onDeleted2(Collection<UserBinder> collection) {
            if (view != null) {
                // The deleted binders are handed to showMembers unchanged.
                view.showMembers(collection);
            }
        }


    }

    private final PresenceManager.SelfPresenceListener feedItemListener =
            new PresenceManager.SelfPresenceListener() {

                @Override
                public void onSelfPresenceChanged(PresenceInteractor.PresenceData presenceData) {
                    if (view != null) {
                        // Re-reads binder info from binderManager instead of using the currentUser
                        // field.
                        view.showPresence(presenceData, binderManager.getBinderInfo());
                    }
                }


            };

    private final BinderController.EventListener2 binderUpdateListener = new BinderController.EventListener2() {
        @Override
        public void onLocked() {
            // Only lock, owner change and restore redraw the user; every other event here is a
            // no-op.
            if (view != null) {
                view.showBinder(currentUser);
            }
        }

        @Override
        public void onUnlocked() {

        }

        @Override
        public void onArchived() {

        }

        @Override
        public void onDeleted3() {

        }

        @Override
        public void onOwnerChanged() {
            if (view != null) {
                view.showBinder(currentUser);
            }
        }

        @Override
        public void onSynced() {

        }

        @Override
        public void onEntityUpdated(Binder2 binder) {

        }

        @Override
        public void onRestored() {
            if (view != null) {
                view.showBinder(currentUser);
            }
        }

        @Override
        public void onRenamed() {

        }

    };

    @Override
    public void detachView() {
        // The view is cleared first so that pending callbacks become no-ops. The tag listener is
        // removed here because attach adds it again; other listeners stay registered until cleanup.
        this.view = null;
        ProfileInteractorImpl.getInstance().removeTagListener(this);

        userInfoPresenter.detachView();
        contactPresenter.detachView();
        settingsPresenter.detachView();

    }

    @Override
    public void cleanup() {
        // Removes the listeners detachView leaves in place: the binder events, both team-manager
        // registrations, the chat listener and self presence.
        binderManager.removeEventListener(binderUpdateListener);

        userInfoPresenter.cleanup();

        // The casts select the removeListener overload for each interface, matching the two
        // registrations in setData.
        SessionManager.getInstance().getTeamManager().removeListener((ChangeListener<UserBinder>) binderListener);
        SessionManager.getInstance().getTeamManager().removeListener((SubscriptionFeedCache.SubscriptionFeedListener) binderListener);

        SessionManager.getInstance().getChatManager().removeListener(feedRefreshListener);

        contactPresenter.cleanup();
        settingsPresenter.cleanup();

        feedManager.removeSelfPresenceListener(feedItemListener);
    }

    @Override
    public boolean hasPermission() {
        // Requires both the chat manager's task permission and the enable_todo config flag.
        return SessionManager.getInstance().getChatManager().canCreateTasks()
                && ConfigManager.getInstance().isEnabled(R.bool.enable_todo);
    }

    @Override
    public CurrentUser getBinder() {
        return currentUser;
    }

    @Override
    public void refresh() {
        fetchSubscriptionFeeds();
        // Passes the current view, which may be null if refresh runs before attachView.
        userInfoPresenter.attach(view);
        // The presenter itself is the data, and it implements the count listener interfaces; both
        // children are attached with a null view.
        contactPresenter.setData(this);
        contactPresenter.attachView(null);
        settingsPresenter.setData(this);
        settingsPresenter.attachView(null);
    }

    @Override
    public void onCountChanged(int count) {
        if (view != null) {
            view.showCount(count);
        }
    }

    @Override
    public void onCountChanged2(int count) {
        if (view != null) {
            view.showBadge(count);
        }
    }

    /**
     * All three tag events recompute from the full tag set rather than using the tag passed in.
     */
    @Override
    public void onTagAdded(MxTag tag) {
        refreshQrCode();
    }

    @Override
    public void onTagUpdated(MxTag tag) {
        refreshQrCode();
    }

    @Override
    public void onTagRemoved(MxTag tag) {
        refreshQrCode();
    }

    private void refreshQrCode() {
        MxTag mxTag = null;
        Collection<MxTag> mxTags = ProfileInteractorImpl.getInstance().getTags();
        // The first tag whose key is "qrcode_url" wins; later matches are skipped.
        for (MxTag tag : mxTags) {
            if ("qrcode_url".equals(tag.getKey())) {
                mxTag = tag;
                break;
            }
        }

        if (mxTag != null) {
            QRScannerModule qrScanner = (QRScannerModule) ModuleManager.getProvider(QRScannerProvider.class);
            // The scanner module is installed on demand; retry once it is available
            if (ModuleManager.getInstaller() != null && qrScanner == null) {
                // After requesting the install the method returns, so nothing is drawn until the
                // INSTALLED state calls it again; other states are only logged. When there is no
                // installer and no scanner, the view is left unchanged.
                ModuleManager.getInstaller().install("QRScanner", new ModuleManager.ModuleInstallListener() {
                    @Override
                    public void onInstallStateChanged(ModuleManager.InstallState state) {
                        Log.i("MyProfile", "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
                        if (state == ModuleManager.InstallState.INSTALLED) {
                            refreshQrCode();
                        }
                    }
                });
                return;
            }
            if (view != null && qrScanner != null) {
                // Encodes the tag's value, with 600 passed as generate's second argument, and
                // shows it with the flag set to true.
                view.showQrCode(qrScanner.generate(mxTag.getValue(), 600), true);
            }
        } else {
            if (view != null) {
                // Without a qrcode_url tag the QR code is cleared with null and false.
                view.showQrCode(null, false);
            }
        }
    }
}
