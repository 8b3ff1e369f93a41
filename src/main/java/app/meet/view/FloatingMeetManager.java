/*
 * Shows a floating meet indicator as a system overlay, and the reconnecting dialog, through one
 * lazily created singleton. switchToFloating() or startFloating() shows the overlay when allowed.
 * switchToFullScreen() reverses this: it saves the indicator's position, relaunches the full meet
 * screen through a registered controller or a navigator route, then discards the overlay. The
 * fields are shared state between these calls. Extras stored by switchToFloating() feed the
 * relaunch, and the orientation read at full-screen time picks the exit animation on the next
 * switchToFloating().
 */
package app.meet.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.floating.MeetFloatViewImpl;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import app.call.CallManager;
import meet.call.CallSessionManager;

import core.AppContext;

public class FloatingMeetManager {
    private static final String TAG = "d";
    /**
     * Volatile, so the unlocked first check in getInstance() sees a fully constructed instance
     * published by another thread.
     */
    private static volatile FloatingMeetManager instance = null;

    /**
     * Null until the first showFloating() that passes its guards, and null again after
     * removeViews().
     */
    private MeetFloatViewImpl floatView;

    /**
     * Updated from the indicator in switchToFullScreen() and 0 until then. Only values 0 to 7
     * select an exit animation.
     */
    private int orientation = 0;
    /**
     * Set only when showFloating() passes its permission and meet-UI checks; cleared by
     * removeViews() and switchToFullScreen().
     */
    private boolean shown;
    /**
     * Launch arguments from the last switchToFloating() call with a non-null activity, null if
     * there was none; passed unchanged to the navigator in switchToFullScreen().
     */
    private Bundle extras;

    private void ensureFloatView() {
        if (floatView == null) {
            // Inflated once with the application context and no parent, then reused until
            // removeViews() drops it.
            floatView = (MeetFloatViewImpl)LayoutInflater.from(AppContext.getContext()).inflate(R.layout.layout_meet_indicator, null);
        }
    }

    private FloatingMeetManager() {

    }


    /**
     * The same instance is passed to showDialog() and to dismissDialog(), so both calls refer to
     * one listener; pressing Cancel stops the pending reconnect.
     */
    private final MXAlertDialog.OnButtonClickListener reconnectListener = new MXAlertDialog.OnButtonClickListener() {
        @Override
        public void onButtonClick() {
            //cancel reconnect the meet session
            LiveMeetManager.getInstance().cancelReconnect();
        }
    };

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second
     * check keeps two threads that both saw null from creating two managers.
     */
    public static FloatingMeetManager getInstance() {
        if (instance ==  null) {
            synchronized (FloatingMeetManager.class) {
                if (instance == null) {
                    instance = new FloatingMeetManager();
                }
            }
        }
        return instance;
    }

    /**
     * Falls back to 0, the field's default, when there is no indicator, so a full-screen switch
     * without an overlay makes the next switchToFloating() use case 0.
     */
    private int getOrientation() {
        if (floatView == null) {
            return 0;
        }
        return floatView.getOrientation();
    }

    /**
     * The guards run in order, overlay permission first and then whether the full meet UI holds
     * the VoIP privilege. Either failure returns with shown unchanged and no view inflated.
     */
    private void showFloating() {
        if (!UiUtils.canDrawOverlays(AppContext.getContext())) {
            Log.w(TAG, "switchToFloating(), no permission to perform SYSTEM_ALERT_WINDOW");
            return;
        }

        if (LiveMeetManager.getInstance().hasVoipPrivilege()) {
            Log.w(TAG, "show: ignore, meet ui is active.");
            return;
        }

        Log.i(TAG, "show");
        shown = true;

        ensureFloatView();

        // Runs on every call, including when the indicator already exists and is visible.
        floatView.attachPresenter();

        floatView.setVisibility(View.VISIBLE);
    }

    public void hideReconnecting() {
        Log.d(TAG, "hideReconnectingView");
        MXAlertDialog.dismissDialog(reconnectListener);
    }

    /**
     * Also the end of dismiss() and destroy(). Dropping the reference makes the next
     * showFloating() inflate a new indicator; with no view it still clears shown.
     */
    public void removeViews() {
        Log.d(TAG, "removeViews()");
        shown = false;

        if (floatView != null) {
            floatView.setVisibility(View.GONE);
            floatView.removePageView();
            floatView.removeAvatarView();
            floatView = null;
        }
    }

    /**
     * Shown with the application context; hideReconnecting() dismisses it through the same
     * reconnectListener.
     */
    public void showReconnecting() {
        Log.d(TAG, "showReconnectingView");
        MXAlertDialog.showDialog(AppContext.getContext(),
                AppContext.getString(R.string.Reconnecting),
                R.string.Cancel,
                reconnectListener);
    }

    /**
     * Stores the extras, then shows the overlay and sets the activity's exit animation only if a
     * meet is in progress, the full meet UI lacks the VoIP privilege and the activity may draw
     * overlays. The enter animation is always 0. Example: after a full-screen switch that read 3
     * from the indicator, the next call here uses zoom_out_to_south_west.
     */
    public void switchToFloating(Bundle meetExtras, Activity activity) {
        if (activity == null) {
            Log.w(TAG, "switchToFloating(), <activity> cannot be null!");
            return;
        }
        // Extras are stored even when the switch is refused. switchToFullScreen() uses them later
        // to relaunch the meet.
        this.extras = meetExtras;
        if (LiveMeetManager.isMeetInProgress() && !LiveMeetManager.getInstance().hasVoipPrivilege()
                && UiUtils.canDrawOverlays(activity)) {

            Log.i(TAG, "switchToFloating(), mFloatingOrientation={}", orientation);
            // showFloating() re-checks the permission against the application context; the
            // transition below is chosen whatever its outcome.
            showFloating();
            switch (orientation) {
                case 0:
                    activity.overridePendingTransition(0, R.anim.zoom_out_to_north_east);
                    break;
                case 1:
                    activity.overridePendingTransition(0, R.anim.zoom_out_to_north_west);
                    break;
                case 2:
                    activity.overridePendingTransition(0, R.anim.zoom_out_to_west);
                    break;
                case 3:
                    activity.overridePendingTransition(0, R.anim.zoom_out_to_south_west);
                    break;
                case 4:
                    activity.overridePendingTransition(0, R.anim.zoom_out_to_south_east);
                    break;
                case 5:
                    activity.overridePendingTransition(0, R.anim.zoom_out_to_east);
                    break;
                case 6:
                    activity.overridePendingTransition(0, R.anim.zoom_in_from_south);
                    break;
                case 7:
                    activity.overridePendingTransition(0, R.anim.zoom_in_from_north);
                    break;

                default:
                    break;
            }
        }
        else {
            Log.i(TAG, "switchToFloating: meet in-progress={}", LiveMeetManager.isMeetInProgress());
            Log.i(TAG, "switchToFloating: meet ui active={}", LiveMeetManager.getInstance().hasVoipPrivilege());
            Log.w(TAG, "switchToFloating(), the meet is ended.");
        }
    }

    /**
     * The controller listener receives floatView, which is still set here because removeViews()
     * runs only after the relaunch.
     */
    public void switchToFullScreen() {
        Log.d(TAG, "switchToFullScreen()");
        if (LiveMeetManager.getInstance().isReconnecting()) {
            //hide reconnecting view
            hideReconnecting();
        }
        shown = false;
        // The position must be read before removeViews() discards the view; otherwise it would
        // always be 0.
        orientation = getOrientation();
        MeetSessionControllerImpl controller;
        // Looks up a controller registered under the current session key; when one exists it
        // handles the switch back and no navigator route is used.
        controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(
                LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");

        if (controller != null) {
            if (controller.getSwitchToNormalViewActionListener() != null) {
                controller.getSwitchToNormalViewActionListener().onAction(floatView, null);
            } else {
                Log.w(TAG, "MeetSessionController.setSwitchToNormalViewActionListener() must be not null!");
            }
        } else {
            // Route choice: a CallSessionManager session selects type 0, otherwise a CallManager
            // session selects type 1, otherwise type 2; all three get the stored extras and
            // orientation.
            CallSession callSession = CallSessionManager.getInstance().getCallSession();
            Context context = AppContext.getContext();
            if (callSession != null) {
                BinderNavigator.startLiveMeetType0(context, extras, orientation);
            } else {
                if (CallManager.getInstance().getCallSession() != null) {
                    BinderNavigator.startLiveMeetType1(context, extras, orientation);
                } else {
                    BinderNavigator.startLiveMeetType2(context, extras, orientation);
                }
            }
        }
        removeViews();
        // The dialog was dismissed at the top. It comes back after 2300 ms only if reconnecting is
        // still true then, so a reconnect that ends within the delay shows nothing. new Handler()
        // binds to the calling thread's Looper.
        if (LiveMeetManager.getInstance().isReconnecting()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (LiveMeetManager.getInstance().isReconnecting()) {
                        showReconnecting();
                    }
                }
            }, 2300);
        }
    }

    /**
     * Same effect as dismiss() and removeViews(); the singleton itself stays.
     */
    public void destroy() {
        dismiss();
    }

    public void dismiss() {
        removeViews();
    }

    /**
     * True from a successful showFloating() until removeViews() or switchToFullScreen().
     */
    public boolean isShown() {
        return shown;
    }

    /**
     * Shows the overlay through showFloating()'s guards, with no meet-in-progress check, no stored
     * extras and no transition.
     */
    public void startFloating() {
        showFloating();
    }
}
