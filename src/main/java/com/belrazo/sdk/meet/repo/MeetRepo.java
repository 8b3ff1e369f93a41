/*
 * Declares the meet repository, a BaseRepo whose element type is Meet. Starting or joining a meet
 * yields a MeetSession through the callback. Accepting yields the Meet, while declining and
 * deleting report only completion.
 */
package com.belrazo.sdk.meet.repo;

import androidx.annotation.NonNull;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;

import java.util.List;

public interface MeetRepo extends BaseRepo<Meet> {
    /**
     * Start a meet with topic
     * @param topic the meet topic
     * @param callback the callback
     */
    void startMeetWithTopic(String topic, ApiCallback<MeetSession> callback);

    /**
     * Same as the topic-only form, with a Chat also passed.
     */
    void startMeetWithTopic(String topic, Chat listMeet, ApiCallback<MeetSession> callback);


    /**
     * Start a meet with meet ID
     * @param meetId
     * @param callback
     */
    void startMeetWithMeetID(String meetId, ApiCallback<MeetSession> callback);

    void fetchMeets(long durationStartTime, long durationEndTime, @NonNull ApiCallback<List<Meet>> callback);

    void acceptMeet(String meetId, ApiCallback<Meet> callback);

    void declineMeet(String meetId, ApiCallback<Void> callback);

    void deleteMeet(Meet meet, ApiCallback<Void> callback);

    void joinMeet(String meetId, ApiCallback<MeetSession> callback);

    void joinMeet(String meetId, String pwd, ApiCallback<MeetSession> callback);

    /**
     * Scheduled start and end are passed as strings, not as numeric times.
     */
    void startMeetWithTopic(String topic, String scheduledStart, String scheduledEnd, ApiCallback<MeetSession> callback);

    void startMeetWithTopic(String topic, Chat listMeet, String scheduledStart, String scheduledEnd, ApiCallback<MeetSession> callback);
}
