package com.belrazo.sdk.meet.controller;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.ChatClient;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.repo.MeetRepo;
import java.util.List;
import app.meet.incoming.RingCallManager;

/**
 * Rings for meets that others start.
 */
public interface MeetRingController extends com.belrazo.sdk.common.BaseController {

    void cleanup();

    void setMeetRingEnabled(boolean enable);

    void setAcceptActionListener(ActionListener<Meet> listener);
}
