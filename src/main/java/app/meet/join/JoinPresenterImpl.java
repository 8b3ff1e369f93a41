/*
 * Drives the join screen: it starts polling the meet state when a view attaches and turns the
 * user's join choice into a LiveMeetManager request, reporting progress, errors and success back
 * to the attached JoinView. The meet is identified by the UserBinder given to setData, or, when
 * that is null, by the code from setSessionCode, and this key is read afresh on each poll. Every
 * callback checks the view for null, because cleanup clears it and asynchronous replies may still
 * arrive afterwards. Polling runs on a Handler bound to the Looper of the thread that created the
 * presenter, and stops on cleanup or when a poll reports state 0.
 */
package app.meet.join;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import app.callback.Callback;
import core.AppContext;
import meet.call.CallSessionManager;

public class JoinPresenterImpl implements JoinPresenter {
    /**
     * Log tag passed to every Log call in this class.
     */
    public static final String TAG = "l";
    /**
     * Meet data from setData; when non-null its meet session key is the poll key, and
     * joinAudioCall and joinScheduledMeet require it to be set.
     */
    private UserBinder userBinder;
    /**
     * Session code used as the poll key only while userBinder is null.
     */
    private String sessionCode;
    /**
     * Current screen; null before attachView and after cleanup, so every use is guarded.
     */
    private JoinView view = null;

    // polls the meet state every five seconds until the meet has ended
    private Handler pollHandler = new Handler() {
        // Each message triggers one asynchronous getMeetInfo request, and the next poll is
        // scheduled only from that request's callback, so a single chain never overlaps its own
        // requests.
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // The key is chosen per poll: the binder's meet session key when a binder is set,
            // otherwise the stored session code.
            LiveMeetManager.getInstance().getMeetInfo(userBinder != null ? userBinder.getMeetSessionKey() : sessionCode, new app.callback.Callback<Integer>() {
                @Override
                public void onCompleted(Integer state) {
                    // Without a view (after cleanup) polling stops. State 0 reports the end and
                    // stops polling. Any other state or an error polls again after 5000 ms.
                    if (view == null) {
                        return;
                    }
                    if (state == 0 && view != null) {
                        view.onMeetEnded();
                        // Removing all messages also drops any other poll still queued, such as
                        // one added by a second attachView.
                        pollHandler.removeCallbacksAndMessages(null);
                    } else {
                        pollHandler.sendEmptyMessageDelayed(0,5000);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // An error never stops polling by itself; only a missing view does.
                    if (view == null) {
                        return;
                    }
                    pollHandler.sendEmptyMessageDelayed(0,5000);
                }
            });
        }
    };

    /**
     * Progress helpers that do nothing once the view is gone, so late callbacks can call them
     * after cleanup.
     */
    private void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    private void showProgress() {
        if (view != null) {
            view.showProgress();
        }
    }

    /**
     * Refuses to join during a phone call and shows a microphone message instead; otherwise joins
     * through a MeetImpl built from userBinder and, on success, stores the call session before
     * telling the view.
     */
    @Override
    public void joinAudioCall(boolean withVideo) {
        if (UiUtils.isInCall(AppContext.get())) {
            Log.w(TAG, "joinMeet: in system phone call, cannot start/join call");
            if (view != null)
                view.showMessage(AppContext.getString(R.string.Unable_to_access_microphone));
            return;
        }
        showProgress();
        MeetImpl meetImpl = new MeetImpl(userBinder);
        LiveMeetManager.getInstance().joinAudioCall(meetImpl, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession callSession) {
                Log.i(TAG, "joinAudioCall: completed");
                // The call session is handed to the CallSessionManager singleton before the view
                // learns of the join.
                CallSessionManager.getInstance().setCallSession(callSession);

                // Applies the user's video choice; the first flag is always true here.
                LiveMeetManager.getInstance().applyMeetFlags(true, withVideo);

                hideProgress();

                Bundle args = new Bundle();
                // The peer user is built from the binder's meet info and passed under the key
                // call_peer_user along with the MeetImpl.
                UserImpl userImpl = new UserImpl(userBinder.getMeetInfo());
                args.putParcelable("call_peer_user", userImpl);
                if (view != null) {
                    view.onMeetJoined(meetImpl, args);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                hideProgress();
                if (view != null) {
                    view.showJoinError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Attaching starts polling at once; the first getMeetInfo request runs when the handler
     * processes this message.
     */
    @Override
    public void attachView(JoinView view) {
        this.view = view;
        pollHandler.sendEmptyMessage(0);
    }

    /**
     * Does nothing, so the view reference and the poll chain stay in place until cleanup is
     * called.
     */
    @Override
    public void detachView() {

    }

    /**
     * Returns without any progress or error shown when a meet is already in progress or the binder
     * has no meet session key. Otherwise joins by key; on success the video choice is applied and
     * the view receives the joined session key.
     */
    @Override
    public void joinScheduledMeet(final boolean withVideo) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }
        Log.d(TAG, "joinMeet meetId" + (userBinder.getMeetSessionKey()));
        if (TextUtils.isEmpty(userBinder.getMeetSessionKey())) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().joinMeetByKey(userBinder.getMeetSessionKey(), new LiveMeetManager.MeetJoinListener() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.showJoinError(errorCode, errorMsg);
                }
            }

            @Override
            public void onSuccess(String joinSessionKey) {
                LiveMeetManager.getInstance().applyMeetFlags(true,withVideo);
                if (view != null) {
                    view.onAnonymousJoined(joinSessionKey);
                    view.hideProgress();
                }
            }

            // Personal room status updates are ignored for a scheduled join.
            @Override
            public void onPersonalRoomStatus(LiveMeetManager.PersonalRoomStatus personalRoomStatus) {

            }
        }, null);
    }

    /**
     * Clearing the view first makes any pending poll reply return without rescheduling; removing
     * all handler messages then ends the poll chain.
     */
    @Override
    public void cleanup() {
        this.view = null;
        pollHandler.removeCallbacksAndMessages(null);
    }

    /**
     * May be null, in which case polling falls back to the session code.
     */
    @Override
    public void setData(UserBinder userBinder) {
        this.userBinder = userBinder;
    }

    @Override
    public void setSessionCode(String sessionCode) {
        this.sessionCode = sessionCode;
    }

    /**
     * pinCode is the value JoinPresenter names password and is passed on with the session code,
     * name and email. Success applies the video choice and gives the joined session key to the
     * view, just as a scheduled join does.
     */
    @Override
    public void joinAnonymously(String email, String userName, String pinCode, String sessionCode, final boolean withVideo) {
        LiveMeetManager.getInstance().joinSessionAsAnonymousForApp(sessionCode, userName, email, pinCode, new LiveMeetManager.MeetJoinListener() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.showJoinError(errorCode, errorMsg);
                }
            }

            @Override
            public void onSuccess(String joinSessionKey) {
                LiveMeetManager.getInstance().applyMeetFlags(true,withVideo);
                if (view != null) {
                    view.onAnonymousJoined(joinSessionKey);
                    view.hideProgress();
                }
            }

            @Override
            public void onPersonalRoomStatus(LiveMeetManager.PersonalRoomStatus personalRoomStatus) {

            }
        });
    }
}
