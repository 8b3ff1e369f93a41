package app.meet.incoming;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import android.text.TextUtils;

import app.binder.client.LoggerProvider;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.callback.MeetManager;

/**
 * Presenter of the ringing screen for a meet of the signed-in account: accepting joins the meet
 * by its key, declining answers the RSVP (20 for a call, 30 for a meet), and the ring stops by
 * itself after 30 seconds.
 */
public class IncomingMeetPresenterImpl implements IncomingMeetPresenter {
    private static final String TAG = "IncomingMeetPresenter";

    private MeetView view;
    private UserBinder meet;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismissTask = () -> dismissCall(false);

    @Override
    public void attachView(MeetView view) {
        this.view = view;
        handler.postDelayed(dismissTask, 30 * 1000);
    }

    @Override
    public void detachView() {
        view = null;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void cleanup() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setData(UserBinder caller) {
        this.meet = caller;
    }

    @Override
    public void checkAndJoin(String meetKey) {
        LiveMeetManager.getInstance().joinMeetByKey(meetKey, new LiveMeetManager.MeetJoinListener() {
            @Override
            public void onJoined(String meetId) {
                if (view != null) {
                    view.joinMeet();
                }
            }

            @Override
            public void onJoinFailed(int errCode, String errMsg) {
                Log.w(TAG, "checkAndJoin: code={}, msg={}", errCode, errMsg);
                if (view != null) {
                    view.dismiss();
                }
            }
        }, null);
    }

    @Override
    public void dismissCall(boolean dismissImmediate) {
        handler.removeCallbacks(dismissTask);
        if (meet != null && meet.getBoardId() != null) {
            new MeetManager().setBinderStatus(meet.getBoardId(), meet.isUCMeet() ? 20 : 30, new Callback<Void>() {
                @Override
                public void onCompleted(Void v) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.w(TAG, "dismissCall: code={}, msg={}", errorCode, message);
                }
            });
        }
        if (view != null) {
            view.dismiss();
        }
    }

    /** An admin caller is not named on the ring. */
    @Override
    public boolean isHiddenCaller(@NonNull UserBase caller) {
        return caller.isAdminType();
    }

    /** Whether the meeting id is shown: for a guest of the org. */
    @Override
    public boolean canShowDisplayId() {
        return ProfileInteractorImpl.getInstance().getBinderInfo().isGuestLike();
    }

    /** The ring may show the meeting's details while an account is signed in. */
    @Override
    public boolean isPrivacyPushAllowed() {
        return !TextUtils.isEmpty(LoggerProvider.getInstance().getUserId());
    }
}
