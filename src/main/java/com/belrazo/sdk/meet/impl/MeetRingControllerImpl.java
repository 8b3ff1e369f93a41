/*
 * Watches the meet repo while ringing is enabled and starts an incoming ring for a newly created
 * meet that has started, has not ended and is hosted by someone else. Enabling lazily creates the
 * repo and registers the listener, disabling or cleanup releases it, and the constructor registers
 * this controller in ActionListenerManager, which cleanup removes again.
 */
package com.belrazo.sdk.meet.impl;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.ChatClient;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.controller.MeetRingController;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.repo.MeetRepo;

import java.util.List;

import app.meet.incoming.RingCallManager;

public class MeetRingControllerImpl implements MeetRingController {
    /**
     * Non-null only while ringing is enabled; also serves as the flag that prevents a second
     * listener on repeated enables.
     */
    private MeetRepo meetRepo;
    private ActionListener<Meet> acceptActionListener;

    public MeetRingControllerImpl() {
        // Registered under MeetRingController's simple name so it can be found by that key;
        // cleanup removes the same key.
        ActionListenerManager.getInstance().putObject(null, MeetRingController.class.getSimpleName(), this);
    }

    @Override
    public void cleanup() {
        setAcceptActionListener(null);

        if (meetRepo != null) {
            meetRepo.cleanup();
            meetRepo = null;
        }

        ActionListenerManager.getInstance().removeObject(null, MeetRingController.class.getSimpleName());
    }

    @Override
    public void setMeetRingEnabled(boolean enable) {
        if (enable) {
            // Enabling again while the repo exists does nothing.
            if (meetRepo == null) {
                meetRepo = ChatClient.getClientDelegate().createMeetRepo();
                meetRepo.setOnChangedListener(new BaseRepo.OnRepoChangedListener<Meet>() {
                    @Override
                    public void onCreated(List<Meet> list) {
                        if (list != null && !list.isEmpty()) {
                            // Only the first meet of each created batch is checked; the cast
                            // assumes the repo produces MeetImpl objects.
                            MeetImpl meetImplTmp = (MeetImpl) list.get(0);
                            UserBinder ub = meetImplTmp.getUserBinder();
                            // Ring only for a started, not yet ended meet hosted by someone else
                            if (ub.isMeetStarted() && !ub.isMeetEnded() && !ub.getMeetInfo().isMyself()) {
                                RingCallManager.getInstance().startRing(ub);
                            }
                        }
                    }

                    @Override
                    public void onUpdated(List<Meet> list) {

                    }

                    @Override
                    public void onDeleted(List<Meet> list) {

                    }
                });
            }
        } else {
            // Cleaning up and dropping the repo stops further created events, so no new rings
            // start.
            if (meetRepo != null) {
                meetRepo.cleanup();
                meetRepo = null;
            }
        }
    }

    public ActionListener<Meet> getAcceptActionListener() {
        return acceptActionListener;
    }

    @Override
    public void setAcceptActionListener(ActionListener<Meet> listener) {
        acceptActionListener = listener;
    }
}
