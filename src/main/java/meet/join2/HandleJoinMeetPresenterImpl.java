/*
 * Loads a meet by id for the join-meet screen and fetches the group for a server, reporting every
 * outcome to the attached view. setData must run first: it stores the id and builds loginTask,
 * which loadByMeetId needs when MepClient is not linked. When linked, the meet is fetched directly
 * by id; otherwise an anonymous session is started, and once loginTask connects the org id is
 * fetched and used to create the meet's UserBinder. Async callbacks check view for null before
 * using it, and detachView cancels and drops both connection helpers.
 */
package meet.join2;

import app.binder.model.Group2;
import app.board.SessionManager;
import app.branding.BrandingManager;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.chat.CallbackTask;
import app.helper.ConnectionHelper;

import util.StringUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

public class HandleJoinMeetPresenterImpl extends BasePresenter<HandleJoinMeetView, String> implements HandleJoinMeetPresenter, ConnectionHelper.ConnectionListener {

    private static final String TAG = "HandleJoinMeetPresenterImpl";

    private String meetId;
    /**
     * Its listener ignores every event; it is created on the first loginAnonymously call and
     * reused until detachView drops it.
     */
    private ConnectionHelper anonymousTask;
    /**
     * Built by setData with this presenter as listener, so a failed connect lands in
     * onConnectResult; while it is null (before setData or after detachView) the unlinked branch
     * of loadByMeetId shows progress but starts no query.
     */
    private ConnectionHelper loginTask;

    /**
     * Task run once the anonymous connection is up: it resets branding and fetches the profile
     * summary, and neither outcome of that fetch has any effect here.
     */
    private class ClearSessionTask extends CallbackTask<Void, Void> {

        public ClearSessionTask() {
            super(null);
        }

        @Override
        public void execute(Void myInfo) {
            BrandingManager.getInstance().reset();

            ProfileInteractorImpl.getInstance().fetchSummary(null, new Callback<Group2>() {
                @Override
                public void onCompleted(Group2 group2) {

                }

                @Override
                public void onError(int i, String s) {

                }
            });
        }
    }

    /**
     * Creates the anonymous helper lazily, with the same 10 that setData passes for loginTask, and
     * hands it a new ClearSessionTask on every call, so each unlinked load resets branding again.
     */
    private void loginAnonymously() {
        if (anonymousTask == null) {
            anonymousTask = new ConnectionHelper(new ConnectionHelper.ConnectionListener() {
                @Override
                public void onConnectResult(boolean bConnect) {

                }

                @Override
                public void onConnectCancelled() {

                }

                @Override
                public void onConnectStarted() {

                }
            }, 10);
        }

        anonymousTask.runWhenConnected(new ClearSessionTask(), null);
    }

    /**
     * Linked path: fetches the UserBinder by id with an empty second argument; success hides
     * progress and passes the binder to the view.
     */
    private void queryMeetById(String id) {
        Log.i(TAG, "queryMeetById: meetId = " + id);
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchUserBinder(id, "", new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder item) {
                Log.i(TAG, "queryMeetById: onCompleted userBinder = " + item);
                hideProgress();
                if (view != null) {
                    view.onMeetLoaded(item);
                }
            }

            @Override
            public void onError(int errorCode, String errorText) {
                Log.e(TAG, "queryMeetById: errCode {} errMsg {} ", errorCode, errorText);

                // On this path progress is hidden only while a view is attached, unlike the
                // success path, which hides it first.
                if (view != null) {
                    hideProgress();
                    Group2 group = SessionManager.getInstance().getSessionInfo().getGroup();
                    // Not-found is chosen only when the session group has private meets enabled
                    // and the code is exactly 2083; code 2083 with private meets off, or any other
                    // code, shows the generic load error.
                    if (group.isPrivateMeetEnabled() && errorCode == 2083) {
                        view.showMeetNotFound();
                    } else {
                        view.showLoadError();
                    }
                }
            }
        });
    }

    @Override
    public void loadByMeetId(String meetId) {
        Log.i(TAG, "loadByMeetId: meetId={}", meetId);
        // An empty id returns before progress is shown, so no view callback follows.
        if (StringUtils.isEmpty(meetId)) {
            return;
        }

        showProgress();
        if (MepClient.isLinked()) {
            queryMeetById(meetId);
        } else {
            // The anonymous session runs through its own helper, while the meet query below is
            // tied to loginTask instead.
            loginAnonymously();

            // query meet with guest
            if (loginTask != null) {
                // Runs only after loginTask connects; if the connect fails, onConnectResult(false)
                // hides progress and shows the login prompt instead.
                loginTask.runWhenConnected(new CallbackTask<String, Void>(null) {
                    @Override
                    public void execute(String result) {
                        // The org id comes first, because its result is passed as the user id to
                        // createUserBinder, together with meetId, a null second argument and
                        // false.
                        ProfileInteractorImpl.getInstance().fetchOrgId(new Callback<String>() {
                            @Override
                            public void onCompleted( String userId) {

                                // query meet anonymous
                                InteractorFactory.getInstance().makeUserBindersInteractor().createUserBinder(meetId, null, userId, false, new Callback<UserBinder>() {
                                    @Override
                                    public void onCompleted(UserBinder item) {
                                        Log.i(TAG, "queryMeetAnonymous userBinder = {}", item);
                                        hideProgress();
                                        if (view != null) {
                                            view.onMeetLoaded(item);
                                        }
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorText) {
                                        // The raw code is mapped to an SDK code and message, and
                                        // only those are logged; whatever the code, the view still
                                        // gets the generic load error.
                                        int err = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                                        errorText = ErrorCodeUtils.convertToSDKErrorMessage(err);

                                        Log.e(TAG, "queryMeetAnonymous errCode {} errMsg {} ", err, errorText);
                                        hideProgress();

                                        if (view != null) {
                                            view.showLoadError();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(int errCode, String errMsg) {
                                // Progress is hidden and the view is shown the generic load
                                // error.
                                Log.e(TAG, "getAnonymousUser errCode {} errMsg {} ", errCode, errMsg);
                                hideProgress();
                                if (view != null) {
                                    view.showLoadError();
                                }
                            }
                        });
                    }
                }, null);
            }
        }
    }

    @Override
    public void fetchGroupObject(String server) {
        Log.d(TAG, "fetchGroupObject(), domain={}", server);
        // An empty server skips the fetch and shows the group already held in the session.
        if (StringUtils.isEmpty(server)) {
            if (view != null) {
                Group2 group=SessionManager.getInstance().getSessionInfo().getGroup();
                view.showGroup(group);
            }
            return;
        }

        String fixedServer = server;
        if (!fixedServer.startsWith("http")) {
            fixedServer = "https://" + fixedServer;
        }

        SessionManager.getInstance().getSessionInfo().fetchGroup(fixedServer, new Callback<Group2>() {
            @Override
            public void onCompleted(Group2 result) {
                Log.d(TAG, "fetchGroupObject() onCompleted");
                if(view!=null) {
                    view.showGroup(result);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // A failure is only logged, so the view keeps whatever group it showed before.
                Log.w(TAG, "fetchGroupObject() onError, errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void detachView() {
        super.detachView();
        // Both helpers are cancelled and nulled so their pending tasks stop with the view;
        // loginTask is rebuilt only by another setData call.
        if (anonymousTask != null) {
            anonymousTask.cancelTask();
            anonymousTask = null;
        }
        if (loginTask != null) {
            loginTask.cancelTask();
            loginTask = null;
        }
    }

    @Override
    public void setData(String meetId) {
        this.meetId = meetId;
        // Each call builds a fresh loginTask that reports to this presenter.
        this.loginTask = new ConnectionHelper(this, 10);
    }

    @Override
    public void onConnectCancelled() {

    }

    @Override
    public void onConnectStarted() {

    }

    @Override
    public void onConnectResult(boolean bConnect) {
        // Only a failed connect acts here; a successful one is handled by the task that
        // loadByMeetId gave to loginTask.
        if (!bConnect) {
            if (view != null) {
                view.hideProgress();
                view.showLoginPrompt();
            }
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }

    @Override
    public void attachView(HandleJoinMeetView view) {
        super.attachView(view);
    }
}
