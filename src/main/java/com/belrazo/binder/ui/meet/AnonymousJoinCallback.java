/*
 * Handles the result of an anonymous join started by AnonymousJoinStarter, and reads and writes
 * that starter's LiveMeetManager. On success it installs the returned session as the manager's
 * session provider and wires its listeners. It then either reports a personal-room WAITING status,
 * or joins chat, reports the session id and posts a sticky event carrying the meet id. On failure,
 * an error accepted by UserCapUtil's meet-limit handler only dismisses the progress HUD; any other
 * error goes to the join listener.
 */
package com.belrazo.binder.ui.meet;

import app.binder.model.RosterParticipant;
import app.util.UserCapUtil;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.MeetingSdk;
import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;

import meet.session.MeetSessionCore;

/**
 * @ingroup AnonymousJoinCallback
 *
 * This callback is used to get result after {@link AnonymousJoinStarter} tried to join anonymous session.
 */
class AnonymousJoinCallback implements Callback<MeetingSdk> {
    final AnonymousJoinStarter starter;

    @Override
    public void onCompleted(MeetingSdk sdk) {
        Log.i("LiveMeetManager", "joinSessionAsAnonymousForApp successfully!");
        LiveMeetManager.logSession("LiveMeetManager", "joinSessionAsAnonymousForApp() onCompleted");

        starter.liveMeetManager.foreground.attach(starter.liveMeetManager);

        // The cast assumes the SDK object passed in is a MeetSessionCore; any other type throws
        // ClassCastException. The listeners are set right after it so that later presenter and
        // state events reach the manager.
        starter.liveMeetManager.sessionProvider = (MeetSessionCore) sdk;
        starter.liveMeetManager.sessionProvider.setPresenterListener(starter.liveMeetManager.presenterListener);
        starter.liveMeetManager.sessionProvider.setSessionStateListener(starter.liveMeetManager.expiryListener);

        Binder2 binder = starter.liveMeetManager.sessionProvider.getHostBinder();
        List<MeetingParticipant> list = starter.liveMeetManager.sessionProvider.getParticipants2();
        boolean isHostIn = false;
        if (list != null) {
            Iterator<MeetingParticipant> iterator = list.iterator();

            while (iterator.hasNext()) {
                MeetingParticipant participant = iterator.next();
                // Each non-null participant is cast to RosterParticipant. The loop stops at the
                // first host, and a null list leaves isHostIn false.
                if (participant != null && ((RosterParticipant) participant).isHost()) {
                    isHostIn = true;
                    break;
                }
            }
        }
        // In a personal room without its host, the join stops here: chat is not joined, onJoined
        // is not called and no sticky event is posted. For example, if the host binder is a
        // personal room and no participant reports isHost, only WAITING is sent. A null binder
        // skips this branch.
        if (binder != null && binder.isPersonalRoom() && !isHostIn) {
            Log.i("LiveMeetManager", "joinMeetWithAccount: completed, it is personal room.");
            if (starter.joinListener != null) {
                starter.joinListener.onPersonalRoomStatus(LiveMeetManager.PersonalRoomStatus.WAITING);
            }
            return;
        }

        starter.liveMeetManager.joinChat();
        if (starter.joinListener != null) {
            starter.joinListener.onJoined(starter.liveMeetManager.sessionProvider.getSessionId());
        }

        StickyEventManager.ValueEvent event = new StickyEventManager.ValueEvent(259);
        event.value = starter.meetId;
        StickyEventManager.postEvent(event);
    }

    @Override
    public void onFailed(MeetError meetError) {
        Log.e("LiveMeetManager", "joinSessionAsAnonymousForApp failed and error code is " + meetError.getErrorCode() + ", error message is " + meetError.getMessage());
        LiveMeetManager.logWithArgs("LiveMeetManager", "joinSessionAsAnonymousForApp() onFailed, error={}", meetError);
        // When the limit handler returns true, only the HUD is dismissed and the join listener
        // never hears of this failure.
        if (UserCapUtil.handleMeetLimitError(starter.meetId, meetError.getErrorCode())) {
            ProgressHudManager.dismiss2();
            return;
        }
        if (starter.joinListener != null) {
            starter.joinListener.onJoinFailed(meetError.getErrorCode(), meetError.getMessage());
        }
    }

    AnonymousJoinCallback(AnonymousJoinStarter starter) {
        this.starter = starter;
    }
}
