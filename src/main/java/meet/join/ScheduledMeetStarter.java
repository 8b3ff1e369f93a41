/*
 * Starts a scheduled meet for a binder, or hands an already started one to MeetJoiner. Starting
 * goes through LiveMeetManager with the audio-only choice given at construction. A progress HUD
 * covers the request, and on success the flags are set from the host and video state before
 * navigating to the live meet screen.
 */
package meet.join;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import app.binder.model.BoardUser;

import app.util.BinderUtil2;

import core.AppContext;

public class ScheduledMeetStarter{

    private static final String TAG = "b";
    private final Context context;
    private final UserBinder userBinder;
    private final boolean audioOnly;

    public ScheduledMeetStarter(Context context, UserBinder userBinder, boolean audioOnly) {
        this.context = context;
        this.userBinder = userBinder;
        this.audioOnly = audioOnly;
    }

    /**
     * Returns false only when the meet has not started and another meet is already in progress.
     * MeetJoiner's own result is discarded, so the delegated path always yields true.
     */
    public boolean startScheduledMeet(){
        if (userBinder != null) {
            if (userBinder.isMeetStarted()) {
                MeetJoiner joiner = new MeetJoiner(context, userBinder);
                joiner.startOrJoinCall();
            } else {
                if (LiveMeetManager.isMeetInProgress()) {
                    Log.w(TAG, "startScheduledMeet(), meet already started!");
                    return false;
                }

                // The other member is looked up only so it can be logged.
                BoardUser peer = BinderUtil2.getOtherMember(userBinder);
                Log.i(TAG, "startScheduledMeet: peer={}", peer);
                startMeet(userBinder);
            }
        }
        return true;
    }

    private void startMeet(UserBinder binder) {
        // Both listener callbacks dismiss this HUD.
        ProgressHudManager.showProgress(context, AppContext.getString(R.string.Starting));
        LiveMeetManager.getInstance().startScheduledMeet(binder, null, audioOnly, new LiveMeetManager.MeetStartListener(){
            @Override
            public void onSuccess(String statusString) {
                Meet meet = new MeetImpl(binder);
                // The second flag is true only when the current user is the host and the binder
                // has host video on; everyone else starts with it false.
                if (meet.getHost().isMyself() && binder.isHostVideoOn()) {
                    LiveMeetManager.getInstance().applyMeetFlags(true, true);
                } else {
                    LiveMeetManager.getInstance().applyMeetFlags(true, false);
                }

                Bundle args = new Bundle();
                // The live meet screen is opened with an empty Bundle, and the HUD is dismissed
                // afterwards.
                BinderNavigator.navigateToLiveMeet(context, args);
                ProgressHudManager.dismiss2();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // A failed start only hides the progress HUD; no error is shown to the user.
                ProgressHudManager.dismiss2();
            }
        });
    }
}
