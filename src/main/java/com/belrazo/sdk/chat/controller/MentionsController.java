package com.belrazo.sdk.chat.controller;

import androidx.fragment.app.Fragment;

import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.BaseController;
import com.belrazo.sdk.common.EventListener;

/**
 * The Mentions list screen; the listeners hear which message the user opened.
 */
public interface MentionsController extends BaseController {

    Fragment createMentionsFragment();

    void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> listener);

    void setOpenFeedActionListener(ActionListener<FeedData> openFeedActionListener);
}
