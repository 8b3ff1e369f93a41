/*
 * Joins a meeting anonymously for the fragment and looks up the meeting binder by session key,
 * reporting through BinderView. The lookup waits for a connection, fetches the org id, then
 * creates the user binder, each step inside the previous step's callback. Joining shows progress,
 * waits for a group fetch whatever its outcome, then hands the result to JoinMeetingCallback.
 */
package app.login2;

import android.text.TextUtils;

import app.board.SessionManager;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.chat.CallbackTask;
import app.helper.ConnectionHelper;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import app.binder.model.Group2;

public class InfoInputBeforeJoinMeetingPresenter extends BasePresenter<BinderView, Binder2>
        implements BinderInfoView {


    /**
     * Set by showBinderName; detachView cancels it and sets it to null.
     */
    private ConnectionHelper meetQuery;

    @Override
    public void detachView() {
        super.detachView();
        if (meetQuery != null) {
            meetQuery.cancelTask();
            meetQuery = null;
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }

    @Override
    public void attachView(BinderView v) {
        super.attachView(v);
    }

    /**
     * Ignores its argument; the fragment receives a binder only through showBinder.
     */
    @Override
    public void setData(Binder2 Binder2) {

    }

    @Override
    public void showBinderName(final String sessionToken) {
        if (TextUtils.isEmpty(sessionToken)) {
            return;
        }
        meetQuery = new ConnectionHelper(new ConnectionHelper.ConnectionListener() {
            @Override
            public void onConnectStarted() {
            }

            @Override
            public void onConnectCancelled() {
            }

            @Override
            public void onConnectResult(boolean result) {
                if (!result) {
                    Log.e("InfoInputBeforeJoinMeetingPresenter", "queryMeetById failed.");
                }
            }
        }, 10);

        // Once connected, fetches the org id and then creates the user binder for the session
        // token with it. Failures at either step are only logged, so the view keeps the binder it
        // already has.
        meetQuery.runWhenConnected(new CallbackTask<String, Void>(null) {

            @Override
            public void execute(String unused) {
                ProfileInteractorImpl.getInstance().fetchOrgId(new Callback<String>() {

                    @Override
                    public void onCompleted(String result) {
                        InteractorFactory.getInstance().makeUserBindersInteractor().createUserBinder(sessionToken, null, result, false, new Callback<UserBinder>() {

                            @Override
                            public void onCompleted(UserBinder Binder2) {
                                // If the view was detached while the calls ran, the result is
                                // dropped.
                                if (view != null) {
                                    view.showBinder(Binder2);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e("InfoInputBeforeJoinMeetingPresenter", "queryMeetAnonymous(), errorCode={}, msg={}",
                                        errorCode, errorMessage);
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e("InfoInputBeforeJoinMeetingPresenter", "getAnonymousUser(), errorCode={}, msg={}",
                                errorCode, errorMessage);
                    }
                });
            }
        }, null);
    }

    private void joinMeetingNow(final String email, final String userName, final String sessionKey, final String password) {
        Log.d("InfoInputBeforeJoinMeetingPresenter", "joinMeet, email={}, userName={}, sessionCode={}",
                email, userName, sessionKey);
        // Meet flags are applied on LiveMeetManager before the anonymous join starts.
        LiveMeetManager.getInstance().applyMeetFlags(true, false);
        MepClient.joinMeetAnonymously(sessionKey, userName, email, password, new JoinMeetingCallback(this));
    }

    @Override
    public void showBinderInfo(String email, String name, String password, String sessionToken) {
        if (view != null) {
            view.showProgress();
        }
        Runnable joinRunnable = ()-> {
            joinMeetingNow(email, name, sessionToken, password);
        };
        // The group fetch only orders the join; success and error both run the same join.
        SessionManager.getInstance().getSessionInfo().fetchGroup(new Callback<Group2>() {
            @Override
            public void onCompleted(Group2 group) {
                joinRunnable.run();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                joinRunnable.run();
            }
        });
    }
}
