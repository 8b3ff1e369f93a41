/*
 * Links the ringing screen to call events. setData stores the call and registers with EventBus,
 * and UPDATE notifications are then passed to the attached view on the main thread as the call's
 * new state. rejectCall asks the chat client to reject the stored call. The order must be setData,
 * attachView, detachView, cleanup, because only cleanup unregisters.
 */
package app.call;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk2.chat.impl.ChatClientImpl;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Default presenter for {@link CallView}
 */
public class DefaultCallPresenter implements CallPresenter {
    private static final String TAG = "c";

    private CallView view;
    private Call call;

    @Override
    public void setData(Call data) {
        this.call = data;
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(CallManager.CallNotification n) {
        if (n.getType() == CallManager.CallNotificationType.UPDATE) {
            Log.i(TAG, "onCallUpdated");
            if (view != null) {
                view.onCallStateChanged(n.getCall().getState());
            }
        }
    }

    @Override
    public void attachView(CallView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void rejectCall() {
        ChatClientImpl.getInstance().rejectCall(call, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "rejectCall: completed");
            }

            // Only failure dismisses the view; success just logs and leaves closing to a later
            // state update.
            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "rejectCall: errorCode={}, errorMsg", errorCode, errorMsg);
                if (view != null) {
                    view.dismiss();
                }
            }
        });
    }
}
