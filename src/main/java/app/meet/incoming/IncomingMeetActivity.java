package app.meet.incoming;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.ring.MeetRingActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.account.MultiMeetRingActivity;
import com.belrazo.util.Log;

import app.binder.model.BoardUser;
import app.util.UserNameUtil;

/**
 * The ringing screen of an incoming meet or call: shows who calls, accepts (joins) or declines.
 * MeetRingActivity rings for the signed-in account, MultiMeetRingActivity for any account on the
 * device; each supplies the meet, its presenter and what accept and decline do.
 */
public abstract class IncomingMeetActivity extends BaseActivity implements MeetView {
    private static final String TAG = "IncomingMeetActivity";

    protected IncomingMeetPresenter presenter;

    private TextView callerView;
    private TextView meetIdView;
    private TextView brandView;

    /**
     * The intent of the ringing screen: the multi-account one when the ring names an account,
     * else the one of the signed-in account. fromInfo tells where the ring came from.
     */
    public static Intent createIntent(Context context, String fromInfo, String accountId) {
        Class<?> clz = TextUtils.isEmpty(accountId) ? MeetRingActivity.class : MultiMeetRingActivity.class;
        Intent intent = new Intent(context, clz);
        intent.putExtra("from_info", fromInfo);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    protected abstract void onAccept(View view);

    protected abstract void onDecline(View view);

    protected abstract String getMeetId();

    protected abstract String getCallerName();

    /** Who calls. (Not getCaller(): android.app.Activity has a getCaller() of its own since API 34.) */
    protected abstract BoardUser getMeetCaller();

    /** A call of two is a call; more members, or a meet, ring as a meet. */
    protected abstract boolean isIncomingCall();

    /** Whether the ring may close without sending a decline. */
    protected boolean canDismissWithoutDecline() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_incoming_meet);
        callerView = findViewById(R.id.tv_caller_name);
        meetIdView = findViewById(R.id.tv_meet_id);
        brandView = findViewById(R.id.tv_brand_name);
        findViewById(R.id.btn_accept).setOnClickListener(this::onAccept);
        findViewById(R.id.btn_decline).setOnClickListener(this::onDecline);
        LiveMeetManager.setRinging(true);
        showCaller();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showCaller();
    }

    @Override
    protected void onDestroy() {
        LiveMeetManager.setRinging(false);
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
        }
        super.onDestroy();
    }

    private void showCaller() {
        if (callerView == null) {
            return;
        }
        BoardUser caller = getMeetCaller();
        String name = getCallerName();
        if (caller != null && (presenter == null || !presenter.isHiddenCaller(caller))) {
            name = UserNameUtil.getNameOrDefault(caller);
        }
        callerView.setText(name);
        boolean showId = presenter != null && presenter.canShowDisplayId() && !isIncomingCall();
        meetIdView.setText(getMeetId());
        meetIdView.setVisibility(showId ? View.VISIBLE : View.GONE);
    }

    /**
     * Hands the accept to the app's start path when the session timed out (it asks to unlock or
     * sign in again), with the user and the meet this screen rang for.
     */
    public void sendAcceptToJoinIntent(Activity activity, String userId) {
        Log.i(TAG, "sendAcceptToJoinIntent: userId={}", userId);
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            intent.putExtra("user_id", userId);
            intent.putExtra("meet_id", getMeetId());
            activity.startActivity(intent);
        }
        activity.finish();
    }

    /** Opens the live meet screen: a call's screen while a call session is on, else the meeting's grid. */
    protected void navigateToMeet(Activity activity) {
        if (meet.call.CallSessionManager.getInstance().getCallSession() != null) {
            BinderNavigator.navigateToMeet(activity, null, null);
        } else {
            BinderNavigator.navigateToLiveMeet(activity, null);
        }
    }

    // ---- MeetView

    @Override
    public void dismiss() {
        finish();
    }

    @Override
    public void setBrandName(String name) {
        if (brandView != null) {
            brandView.setText(name);
            brandView.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void joinMeet() {
        navigateToMeet(this);
        finish();
    }

    /** The meet was joined on another device: nothing to answer here. */
    @Override
    public void onUserJoined() {
        finish();
    }

    @Override
    public void onMeetEnded() {
        finish();
    }
}
