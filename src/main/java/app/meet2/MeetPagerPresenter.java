/*
 * Drives the meeting page pager from the live meet session. attachView reads binder, folder and
 * item from the params, hooks into the session's LiveSessionInteractor for content events, and
 * subscribes a MeetingEventSession so the view selects the new page whenever the shared page
 * switches. attachPager then shows progress and pulls the page list once. cleanup undoes the hook
 * and releases the event session, so a later attachView can set up a fresh one.
 */
package app.meet2;

import app.binder.client.LoggerProvider;
import app.callback.LiveSessionInteractor;
import app.callback.Callback;
import app.callback.MeetingEventSession;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.pager.PagerParams;
import com.belrazo.binder.ui.pager.PagerPresenterImpl;
import com.belrazo.binder.ui.pager.PagerView;
import com.belrazo.util.Log;
import meet.session.MeetSessionManager;

import java.util.List;

/**
 * Meeting pager presenter. Pages come from the meet session's LiveSessionInteractor rather than from
 * load(), which does nothing. Page create and delete events from that interactor are forwarded to
 * the view.
 */
public class MeetPagerPresenter extends PagerPresenterImpl implements LiveSessionInteractor.BinderContentListener {

    static final String TAG = "c";

    /**
     * Created only when none exists and the binder is known, and nulled by cleanup so a later
     * attachView can create it again.
     */
    private MeetingEventSession sharingPresenter;

    /**
     * The session's LiveSessionInteractor; cleanup leaves the reference in place after removing
     * the listener.
     */
    private LiveSessionInteractor pagePresenter;

    @Override
    public void load() {
    }

    @Override
    public void attachView(PagerParams param) {
        Log.d(TAG, "MeetPagerPresenterImpl->initialize value=" + param + " MeetPagerPresenterImpl");
        binder = param.getBinder();
        // A missing binder or board id is only logged; the method continues, and with a null
        // binder no event session is subscribed.
        if (binder == null || binder.getBoardId() == null) {
            Log.e(TAG, "MeetPagerPresenterImpl->initialize binderId is null!");
        }
        folder = param.getFolder();
        currentItem = param.getItem();

        // With an active meet session, the session's current page replaces the item from params.
        // Without a session, pagePresenter stays null and loadPages never invokes its callback.
        // A repeated attach registers this presenter once; cleanup removes it.
        if (MeetSessionManager.getInstance().getSession() != null) {
            pagePresenter = MeetSessionManager.getInstance().getSession().getState();
            pagePresenter.removeBinderContentListener(this);
            pagePresenter.addBinderContentListener(this);
            currentItem = pagePresenter.getSharingPage();
        }

        // The null check keeps a second attachView from subscribing another event session before
        // cleanup.
        if (sharingPresenter == null && binder != null) {
            sharingPresenter = new MeetingEventSession(LoggerProvider.getInstance(), binder.getBoardId());
            sharingPresenter.setPageSharingListener(new MeetingEventSession.PageSharingListener() {

                @Override
                public void onPageSharingSwitched() {
                    Log.d(TAG, "onPageSharingSwitched MeetPagerPresenterImpl");
                    if (pagePresenter != null) {
                        // Reads the sharing page fresh from the session, so the view follows the
                        // page now shared; with no session the last known item is reselected.
                        currentItem = pagePresenter.getSharingPage();
                    }
                    if (view != null && currentItem != null) {
                        view.selectItem(currentItem);
                    }
                }

                @Override
                public void onVideoStatusUpdated(String pageId, int action, long timezoneOffset) {

                }

                @Override
                public void onPageSharingStopped() {

                }

                @Override
                public void onLaserPointMoved(String pageId, long beginTime, long duration) {

                }

                @Override
                public void onLaserPointCleared(String msg) {
                }
            });
            sharingPresenter.subscribeEvents();
        }

    }

    @Override
    public void attachPager(PagerView view) {
        Log.d(TAG, "onViewCreate");
        // The view is stored before reloadPages because the load callback writes to it without a
        // null check.
        this.view = view;
        view.showProgress();
        reloadPages();
    }

    /**
     * Super cleanup runs before the content listener is removed and the sharing session is released.
     */
    @Override
    public void cleanup() {
        Log.d(TAG, "cleanup");
        super.cleanup();
        if (pagePresenter != null) {
            pagePresenter.removeBinderContentListener(this);
        }
        if (sharingPresenter != null) {
            sharingPresenter.release();
            sharingPresenter = null;
        }
    }

    @Override
    public void loadPages(Callback<List<EntityBase>> callback) {
        Log.d(TAG, "reload");
        if (pagePresenter != null) {
            // Hands over the session's current page list synchronously, so the callback runs
            // before this method returns.
            callback.onCompleted(pagePresenter.getPages());
        }
    }

    /**
     * Replaces the view's list with the session pages, then selects currentItem, which is the
     * session's sharing page when a session existed at attach.
     */
    public void reloadPages(){
        loadPages(new Callback<List<EntityBase>>() {
            @Override
            public void onCompleted(List<EntityBase> entities) {
                view.setListItems(entities);
                Log.d(TAG, "reload() mOpenedPage=" + currentItem);
                view.selectItem(currentItem);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
    }

    @Override
    public void onPagesCreated(List<PageEntity> pageEntityList) {
        Log.d(TAG, "onPageCreated page=" + pageEntityList.size());
        if (view != null) {
            // Passes null rather than the created pages; the list is used here only for the logged
            // count.
            view.replacePages(null);
        }
    }

    @Override
    public void onPagesDeleted(List<PageEntity> pageEntityList) {
        Log.d(TAG, "onPageDeleted page=" + pageEntityList.size());
        if (view != null) {
            // Deletions work the same way: updatePages gets null and the list only supplies the
            // logged count.
            view.updatePages(null);
        }
    }

    /**
     * File events are only logged, and conversion failures are ignored.
     */
    @Override
    public void onFileCreated(BinderFile binderFile) {
        Log.d(TAG, "onFileCreated");
    }

    @Override
    public void onFileConversionFailed(BinderFile binderFile) {
    }

    @Override
    public void onFileUpdated(BinderFile binderFile) {
        Log.d(TAG, "onFileUpdated");
    }

    @Override
    public void onFileDeleted(BinderFile binderFile) {
        Log.d(TAG, "onFileDeleted");
    }
}
