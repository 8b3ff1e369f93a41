/*
 * Wraps one user's entry for a board and reads each property on demand from the base entity by
 * key, through getString2, getLong, getInt and getBoolean. Some getters keep their first read no
 * matter what: the board ids, the meet flag, the session key, the board-type flags and the Boolean
 * type caches. Others keep it only while setCacheEnabled2(true) is in effect: the feed timestamp
 * and the meet times, topic, owner, members and count. clearCache empties that second group plus
 * the session key. Tag checks, transaction lists and mark-as-read go through the inherited client
 * as ApiRequest messages. Only objectId and id cross a Parcel, so a rebuilt handle starts with
 * every cache empty and caching off.
 */
package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import app.callback.Callback;
import app.binder.client.TransferCallback;
import com.belrazo.util.Log;
import meeting.sdk.BinderSdk;
import app.binder.model.BoardUser;
import app.binder.model.CallCategory;
import app.binder.model.KeyValue;
import app.binder.model.MeetSettings;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class UserBinder extends EntityBase implements Parcelable {

    private static final String TAG = UserBinder.class.getSimpleName();

    /**
     * Holds the random key of a cover_path retrieval still in flight; while it is non-empty,
     * updateCoverPath ignores new calls.
     */
    private String coverPath;
    /**
     * Last CallCategory built by getCategory, reused while the stored category id is unchanged.
     */
    private CallCategory category;
    /**
     * Last MeetSettings built by getMemberInfo, reused while its object id equals the inner board
     * id.
     */
    private MeetSettings memberInfo;
    /**
     * Last ResourceEntity built by getMeetRecord, reused while its id equals the current record
     * id.
     */
    private ResourceEntity meetRecord;
    /**
     * Type-flag caches where null means not read yet. isConversation and isRelation read again in
     * some states; the others keep their first value for the life of the object, and clearCache
     * does not touch any of them.
     */
    private Boolean localCache;
    private Boolean conversationCache;
    private Boolean transactionCache;
    private Boolean relationCache;
    private Boolean acdCache;
    private Boolean srCache;
    private Boolean subscriptionCache;
    private Integer socialTypeCache;
    /**
     * Filled by the first non-null read in getBoardId and getInnerBoardId, or set directly by
     * their setters; clearCache leaves both alone.
     */
    private AtomicReference<String> boardIdRef = new AtomicReference<>();
    private AtomicReference<String> innerBoardIdRef = new AtomicReference<>();
    // when true, the meet-related getters keep their values in the references below
    private boolean cacheEnabled2 = false;
    /**
     * Set through setMeetSessionKey; when non-null it wins over the session_key property in
     * getSessionKey. It is separate from meetSessionKeyRef, which caches meet_session_key.
     */
    private String meetSessionKey;
    private boolean sorting;
    /**
     * Cached is_meet, kept whatever cacheEnabled2 says and not reset by clearCache; setMeet can
     * overwrite it.
     */
    private AtomicReference<Boolean> meetRef = new AtomicReference<>();
    /**
     * References used by the getters gated by cacheEnabled2; an empty reference means the next
     * call reads the property again.
     */
    private AtomicReference<Long> lastFeedTimestampRef = new AtomicReference<>();
    private AtomicReference<String> meetTopicRef = new AtomicReference<>();
    private AtomicReference<Boolean> meetStartedRef = new AtomicReference<>();
    private AtomicReference<Boolean> meetEndedRef = new AtomicReference<>();
    private AtomicReference<Long> meetStartTimeRef = new AtomicReference<>();
    private AtomicReference<Long> meetEndTimeRef = new AtomicReference<>();
    private AtomicReference<Long> scheduledStartRef = new AtomicReference<>();
    private AtomicReference<Long> scheduledEndRef = new AtomicReference<>();
    private AtomicReference<BoardUser> meetInfoRef = new AtomicReference<>();
    private AtomicReference<String> meetSessionKeyRef = new AtomicReference<>();
    private AtomicReference<Integer> totalMembersRef = new AtomicReference<>();
    private AtomicReference<List<BoardUser>> membersRef = new AtomicReference<>();
    /**
     * Cached board_type comparisons, kept for the object's life because clearCache does not reset
     * them.
     */
    private AtomicReference<Boolean> boardType100Ref = new AtomicReference<>();
    private AtomicReference<Boolean> boardType200Ref = new AtomicReference<>();

    public UserBinder() {

    }

    public UserBinder(String objId, String id) {
        super(objId, id);
    }

    /**
     * Reads the two strings in the same order writeToParcel wrote them; changing one side alone
     * would swap objectId and id.
     */
    protected UserBinder(Parcel in) {
        setObjectId(in.readString());
        setId(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these two values travel. Cached flags, the joined session key and the cacheEnabled2
        // setting are lost when the object is rebuilt from the parcel.
        dest.writeString(objectId);
        dest.writeString(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads board_id until a non-null value comes back, then keeps it, so a later change to the
     * property is not seen unless setBoardId replaces it.
     */
    public String getBoardId() {
        if (boardIdRef.get() == null) {
            boardIdRef.set(super.getString2("board_id"));
        }
        return boardIdRef.get();
    }

    public long getUserBoardWaitingSignatures() {
        return super.getLong("user_board_waiting_signatures");
    }

    public long getScheduledStartTime() {
        // With caching on, the first stored value is returned until clearCache or setCacheEnabled2
        // empties the reference. With caching off, every call reads the property.
        if (cacheEnabled2) {
            if (scheduledStartRef.get() == null) {
                scheduledStartRef.set(super.getLong("scheduled_start_time"));
            }
            return scheduledStartRef.get();
        } else {
            return super.getLong("scheduled_start_time");
        }
    }

    public long getScheduledEndTime() {
        if (cacheEnabled2) {
            if (scheduledEndRef.get() == null) {
                scheduledEndRef.set(super.getLong("scheduled_end_time"));
            }
            return scheduledEndRef.get();
        } else {
            return super.getLong("scheduled_end_time");
        }
    }

    public String getMeetTimezone() {
        return super.getString2("meet_timezone");
    }

    public int getStatus() {
        return super.getInt("status");
    }

    /**
     * Returns null and drops the held category when the id is empty. Otherwise the same instance
     * comes back while the id matches, and a new one is built when it changes. Example: ids "a",
     * "a", "b" give instances X, X, Y.
     */
    public CallCategory getCategory() {
        String categoryId = super.getString2("category");
        if (StringUtils.isEmpty(categoryId)) {
            category = null;
        } else {
            if (category == null || !StringUtils.equals(category.getId(), categoryId)) {
                category = new CallCategory();
                category.setId(categoryId);
                category.setObjectId(objectId);
            }
        }
        return category;
    }

    public int getAccessType() {
        return super.getInt("access_type");
    }

    public String getPassword() {
        return getString2("password");
    }

    public String getMeetOriginalBoardId() {
        return super.getString2("meet_original_board_id");
    }

    public int getTotalOpenTodos() {
        return (int) super.getLong("total_open_todos");
    }

    public boolean isPasswordProtected() {
        return super.getBoolean("is_password_protected");
    }

    public long getEnabledTime() {
        return super.getLong("enabled_time");
    }

    public long getUserBoardLastModifiedTime() {
        return getLong("last_modified_time");
    }

    /** The settings of this binder's board as its owner (or delegate) set them. */
    public MeetSettings getOwnerDelegate() {
        // A fresh MeetSettings on every call, carrying only the board id as its object id.
        MeetSettings settings = new MeetSettings();
        settings.setObjectId(getBoardId());
        return settings;
    }

    public String getInnerBoardId() {
        if (innerBoardIdRef.get() == null) {
            innerBoardIdRef.set(super.getString2("inner_board_id"));
        }
        return innerBoardIdRef.get();
    }

    public long getInactiveTime() {
        return getLong("inactive_time");
    }

    /**
     * Fetches the tag list through getTags, one request per call, and is true when any tag has
     * this name, whatever its value.
     */
    public boolean isAcdLeaveMessage() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue kv : tags) {
                if (kv != null && "API_Is_ACD_Leave_Message".equals(kv.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getCoverPath() {
        return super.getString2("cover_path");
    }

    public long getDismissedTime() {
        return getLong("dismissed_time");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public int getUnreadFeedCount() {
        // An inactive board always reports 0, whatever feed_unread_count holds.
        if (isInactive()) {
            return 0;
        }
        return (int) super.getLong("feed_unread_count");
    }

    public long getFirstUnreadFeedTimestamp() {
        return super.getLong("first_unread_feed_timestamp");
    }

    public long getLastFeedTimestamp() {
        if (cacheEnabled2) {
            if (lastFeedTimestampRef.get() == null) {
                lastFeedTimestampRef.set(super.getLong("last_feed_timestamp"));
            }
            return lastFeedTimestampRef.get();
        } else {
            return super.getLong("last_feed_timestamp");
        }
    }

    public long getAcdSrStatus() {
        return getLong("acd_sr_status");
    }

    public String getItemId() {
        return super.getString2("item_id");
    }

    public int getRsvpStatus() {
        return getInt("rsvp_status");
    }

    /**
     * With ignoreDismiss true, the status is read from its own key rather than derived from
     * getRsvpStatus.
     */
    public int getEffectiveRsvpStatus(boolean ignoreDismiss) {
        if (ignoreDismiss) {
            return getInt("rsvp_status_ignore_dismiss");
        }
        return getRsvpStatus();
    }

    /**
     * Decides on the first tag with this name: true only when its value is "1". Later tags with
     * the same name are never looked at.
     */
    public boolean isSocialSuspended() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue kv : tags) {
                if (kv != null && "API_BELRAZO_SOCIAL_SUSPENDED".equals(kv.getName())) {
                    return kv.getValue().equals("1");
                }
            }
        }
        return false;
    }

    public long getMeetReminderInterval() {
        // -1 marks that no meet-level interval is set, because the has-flag is checked before the
        // value is read.
        if (hasMeetReminderInterval()) {
            return getLong("meet_reminder_interval");
        } else {
            return -1;
        }
    }

    public long getUserReminderInterval() {
        if (hasUserReminderInterval()) {
            return getLong("user_reminder_interval");
        } else {
            return -1;
        }
    }

    /**
     * The user's interval wins over the meet's. Example: user flag false and meet flag true with a
     * meet interval of 900 gives 900; both flags false gives -1.
     */
    public long getReminderInterval() {
        if (hasUserReminderInterval()) {
            return getUserReminderInterval();
        } else if (hasMeetReminderInterval()) {
            return getMeetReminderInterval();
        } else {
            return -1;
        }
    }

    public boolean hasPushNotificationLevel() {
        return super.getBoolean("has_push_notification_level");
    }

    public int getPushNotificationLevel() {
        return super.getInt("push_notification_level");
    }

    public int getMemberCount() {
        // Counts the members in the settings built by getMemberInfo, treating a null list as 0.
        MeetSettings mi = getMemberInfo();
        if (mi != null) {
            List<BoardUser> members = mi.getMembers();
            return members != null ? members.size() : 0;
        } else {
            return 0;
        }
    }

    public boolean isOwner() {
        return super.getBoolean("is_owner");
    }

    public boolean isFavorite() {
        return super.getBoolean("is_favorite");
    }

    public boolean isPrivate() {
        return super.getBoolean("is_private");
    }

    public boolean isOrgPublicBoard() {
        return super.getBoolean("is_org_public_board");
    }

    public boolean isLocal() {
        if (localCache == null) {
            localCache = getBoolean("is_local");
        }
        return localCache;
    }

    public boolean isConversation() {
        // Keeps only a cached false. While the cache is null or true the property is read again,
        // so the answer can move from true to false but, once false, stays false for this object.
        if (conversationCache == null || conversationCache) {
            conversationCache = getBoolean("isconversation");
        }
        return conversationCache;
    }

    public boolean isTransaction() {
        if (transactionCache == null) {
            transactionCache = getBoolean("is_transaction");
        }
        return transactionCache;
    }

    public boolean isRelation() {
        // The mirror of isConversation: a cached true is kept, and null or false is read again, so
        // the answer can only move from false to true on this object.
        if (relationCache == null || !relationCache) {
            relationCache = getBoolean("is_relation");
        }
        return relationCache;
    }

    public boolean isAcd() {
        if (acdCache == null) {
            acdCache = getBoolean("is_acd");
        }
        return acdCache;
    }

    public boolean isSr() {
        if (srCache == null) {
            srCache = getBoolean("is_sr");
        }
        return srCache;
    }

    public boolean isSubscription() {
        if (subscriptionCache == null) {
            subscriptionCache = getBoolean("is_subscription");
        }
        return subscriptionCache;
    }

    public boolean isExternal() {
        return getBoolean("is_external");
    }

    public long getRevision() {
        return super.getLong("revision");
    }

    public boolean isInbox() {
        return super.getBoolean("is_inbox");
    }

    public boolean isMeet() {
        // Cached on first read regardless of cacheEnabled2; getName and isGenericBoard depend on
        // it.
        if (meetRef.get() == null) {
            meetRef.set(super.getBoolean("is_meet"));
        }
        return meetRef.get();
    }

    public boolean isExternalMeet() {
        return super.getBoolean("is_external_meet");
    }

    public boolean isRecurringMeet() {
        return getBoolean("is_recurring_meet");
    }

    public String getMeetTopic() {
        if (cacheEnabled2) {
            if (meetTopicRef.get() == null) {
                meetTopicRef.set(super.getString2("meet_topic"));
            }
            return meetTopicRef.get();
        } else {
            return super.getString2("meet_topic");
        }
    }

    public String getMeetUrl() {
        return super.getString2("meet_url");
    }

    public String getName() {
        // For a meet with a non-empty topic, the topic replaces the board name. A meet without a
        // topic falls back to name like any other board.
        if (isMeet()) {
            String meetTopic = getMeetTopic();
            if (!TextUtils.isEmpty(meetTopic)) {
                return meetTopic;
            }
        }
        return super.getString2("name");
    }

    public boolean isInactive() {
        return getBoolean("is_inactive");
    }

    public List<BoardUser> getMembers2() {
        // With caching on, the first member list is kept and returned as the same object until
        // cleared. With caching off, each call asks getMemberInfo again.
        if (cacheEnabled2) {
            if (membersRef.get() == null) {
                membersRef.set(getMemberInfo().getMembers());
            }
            return membersRef.get();
        } else {
            return getMemberInfo().getMembers();
        }
    }

    public MeetSettings getMemberInfo() {
        // Keeps one MeetSettings per inner board id, reused while the id matches and replaced when
        // it changes. With an empty id, a new object without an id is made on every call, so no
        // instance is shared then.
        String binderId = getInnerBoardId();
        if (StringUtils.isNotEmpty(binderId)) {
            if (memberInfo == null || !StringUtils.equals(memberInfo.getObjectId(), binderId)) {
                memberInfo = new MeetSettings();
                memberInfo.setObjectId(binderId);
            }
        } else {
            memberInfo = new MeetSettings();
        }
        return memberInfo;
    }

    public String getItemType() {
        return super.getString2("item_type");
    }

    public long getFeedSequence() {
        return super.getLong("feed_sequence");
    }

    public long getRoutingChannel() {
        return getInt("routing_channel");
    }

    public boolean hasMeetReminderInterval() {
        return getBoolean("has_meet_reminder_interval");
    }

    public boolean hasUserReminderInterval() {
        return getBoolean("has_user_reminder_interval");
    }

    public boolean hasCover() {
        return super.getBoolean("has_cover");
    }

    public boolean isGenericBoard() {
        // True only when all ten type checks are false. The && chain stops at the first true
        // check, so flags after it are neither read nor cached on that call.
        return !isAcd() && !isConversation() && !isInbox() && !isMeet() && !isRelation()
                && !isSr() && !isSubscription() && !isTransaction() && !isBoardType100()
                && !isBoardType200();
    }

    public long getAccessedTime() {
        return super.getLong("accessed_time");
    }

    /**
     * The tag's presence alone counts here; isUCMeet needs the same tag with the value "true".
     */
    public boolean hasMxCallFlag() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue kv : tags) {
                if (kv != null && "API_MXCallFlag".equals(kv.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs a tag with this name and the value "1". Unlike isSocialSuspended, a matching name with
     * another value does not stop the scan.
     */
    public boolean isAllVideoOn() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue kv : tags) {
                if (kv != null && "API_all_video_on".equals(kv.getName()) && kv.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isHostJoined() {
        return getBoolean("is_host_joined");
    }

    public boolean isMeetStarted() {
        if (cacheEnabled2) {
            if (meetStartedRef.get() == null) {
                meetStartedRef.set(super.getBoolean("is_meet_started"));
            }
            return meetStartedRef.get();
        } else {
            return super.getBoolean("is_meet_started");
        }
    }

    public boolean isMeetEnded() {
        if (cacheEnabled2) {
            if (meetEndedRef.get() == null) {
                meetEndedRef.set(super.getBoolean("is_meet_ended"));
            }
            return meetEndedRef.get();
        } else {
            return super.getBoolean("is_meet_ended");
        }
    }

    public long getMeetStartTime() {
        if (cacheEnabled2) {
            if (meetStartTimeRef.get() == null) {
                meetStartTimeRef.set(super.getLong("meet_start_time"));
            }
            return meetStartTimeRef.get();
        } else {
            return super.getLong("meet_start_time");
        }
    }

    public long getMeetEndTime() {
        if (cacheEnabled2) {
            if (meetEndTimeRef.get() == null) {
                meetEndTimeRef.set(super.getLong("meet_end_time"));
            }
            return meetEndTimeRef.get();
        } else {
            return super.getLong("meet_end_time");
        }
    }

    public String getMeetSessionKey() {
        // Cached on its first non-null read even when cacheEnabled2 is false; clearCache resets
        // it.
        if (meetSessionKeyRef.get() == null) {
            meetSessionKeyRef.set(super.getString2("meet_session_key"));
        }
        return meetSessionKeyRef.get();
    }

    public String getExdate() {
        return super.getString2("exdate");
    }

    public ResourceEntity getMeetRecord() {
        // Takes a resource id from client.getAccessToken for the inner board and this key. An
        // empty result drops the held record and returns null; otherwise the held ResourceEntity
        // is reused while its id matches.
        String boardId = getInnerBoardId();
        String fileId = client.getAccessToken(boardId, "", "meet_record_resource");
        if (!StringUtils.isEmpty(fileId)) {
            if (meetRecord == null || !StringUtils.equals(meetRecord.getId(), fileId)) {
                meetRecord = new ResourceEntity();
                meetRecord.setId(fileId);
                meetRecord.setObjectId(boardId);
            }
        } else {
            meetRecord = null;
        }

        return meetRecord;
    }

    public String getRrule() {
        return super.getString2("rrule");
    }

    public BoardUser getMeetInfo() {
        // The owner of the member settings; with caching on, the first owner found is kept.
        if (cacheEnabled2) {
            if (meetInfoRef.get() == null) {
                meetInfoRef.set(getMemberInfo().getOwner());
            }
            return meetInfoRef.get();
        } else {
            return getMemberInfo().getOwner();
        }
    }

    public int getTotalMembers() {
        // The long count is narrowed to int by the cast, and with caching on the narrowed value is
        // what is kept.
        if (cacheEnabled2) {
            if (totalMembersRef.get() == null) {
                totalMembersRef.set((int) super.getLong("total_members"));
            }
            return totalMembersRef.get();
        } else {
            return (int) super.getLong("total_members");
        }
    }

    public String getOriginalSessionKey() {
        return super.getString2("original_session_key");
    }

    public int getTotalTodos() {
        return (int) super.getLong("total_todos");
    }

    public long getBoardTotalSignatures() {
        return super.getLong("board_total_signatures");
    }

    @Nullable
    public WorkflowFolder getWorkflow() {
        // Builds a new WorkflowFolder on the inner board on each call when a workflow id is
        // present, and null when it is empty, matching isWorkflow.
        String workflowId = super.getString2("workflow");
        if (!TextUtils.isEmpty(workflowId)) {
            return new WorkflowFolder(getInnerBoardId(), workflowId);
        }
        return null;
    }

    public String getAgenda() {
        return super.getString2("meet_agenda");
    }

    public boolean isWaitingRoomEnabled() {
        return getBoolean("enable_waiting_room");
    }

    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    public boolean isJbhMeet() {
        return super.getBoolean("is_jbh_meet");
    }

    public boolean isUCMeet() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue kv : tags) {
                // Needs the call-flag tag with the value "true", compared case-sensitively.
                if (kv != null && "API_MXCallFlag".equals(kv.getName()) && Boolean.TRUE.toString().equals(kv.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isMuteParticipantsUponEntry() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue kv : tags) {
                if (kv != null && "API_mute_participants_upon_entry".equals(kv.getName()) && kv.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isHostVideoOn() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue kv : tags) {
                if (kv != null && "API_host_video_on".equals(kv.getName()) && kv.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isParticipantVideoOn() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue kv : tags) {
                if (kv != null && "API_participant_video_on".equals(kv.getName()) && kv.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isMeetException() {
        // Reads is_exception_meet only for a recurring meet; any other board reports false
        // whatever the property holds.
        if (isRecurringMeet()) {
            return super.getBoolean("is_exception_meet");
        } else {
            return false;
        }
    }

    public boolean isBoardType100() {
        // Compared once and kept. Example: a stored board_type of 100 makes this true and
        // isBoardType200 false, and both answers then stay.
        if (boardType100Ref.get() == null) {
            boardType100Ref.set(super.getInt("board_type") == 100);
        }
        return boardType100Ref.get();
    }

    public boolean isBoardType200() {
        if (boardType200Ref.get() == null) {
            boardType200Ref.set(super.getInt("board_type") == 200);
        }
        return boardType200Ref.get();
    }

    public long getReopenTime() {
        // Returns the integer value of the first API_REOPEN tag, widened to long, or 0 when there
        // is no such tag.
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue kv : tags) {
                if (kv != null && "API_REOPEN".equals(kv.getName())) {
                    return kv.getIntValue();
                }
            }
        }
        return 0;
    }

    public UserBinder copyForOriginalRecurrent() {
        // A separate handle with the same object id and the id read from
        // original_recurrent_meet_userboard. No caches or flags are copied, so the copy reads its
        // own properties.
        UserBinder userBinder = new UserBinder();
        userBinder.setObjectId(getObjectId());
        userBinder.setId(super.getString2("original_recurrent_meet_userboard"));
        return userBinder;
    }

    public void markAsRead3(final Callback<Void> callback) {
        // Clears the badge without keeping the first unread feed timestamp.
        markAsRead2(false, callback);
    }

    public void markAsRead2(final boolean keepUnreadFeedTimestamp, final Callback<Void> callback) {
        // Org public boards hand the work to an OrgPublicBinder built from this entry and return.
        // Other boards send one clear-badge request for this userboard id under its object id.
        if (isOrgPublicBoard()) {
            OrgPublicBinder.fromUserBinder(this).markAsRead2(keepUnreadFeedTimestamp, callback);
            return;
        }

        ApiRequest req = new ApiRequest("USER_CLEAR_USERBOARD_UNREAD_BADGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(objectId);
        req.addParam("userboard_id", id);
        req.addParam("keep_unread_feed_timestamp", keepUnreadFeedTimestamp);
        Log.d(TAG, "markAsRead(), req={}", req);
        client.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String wdata) {
                // Only a SUCCESS status completes the callback; any other status passes the
                // server's code and message to onError. With a null callback the request still
                // goes out, but nothing is reported.
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Asks for the inner board's transactions and returns a list copied from the set at the moment
     * sendRequest returns. Entries appear in it only if the response callback has run by then;
     * anything added later goes into the set, not into the returned list.
     */
    public List<UserBinderTransaction> retrieveTransactions() {
        String _tag = UserBinder.class.getSimpleName();
        // An ArraySet drops duplicates as judged by UserBinderTransaction.equals, which compares
        // the board id as well as the transaction.
        final Set<UserBinderTransaction> ret = new ArraySet<>();
        final String binderId = getInnerBoardId();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.addParam("property", "transactions");
        Log.d(_tag, "retrieveTransactions, req={}", req);
        client.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String wdata) {
                if (resp.isOk()) {
                    ret.addAll(toTransactions(resp.getData()));
                    Log.d(_tag, "retrieveTransactions, transactions={}", ret.toArray());
                } else {
                    Log.w(_tag, "retrieveTransactions failed, code={}, msg={}", resp.getErrorCode(), resp.getErrorMessage());
                }
            }

            // Turns each item of the transactions list into a UserBinderTransaction bound to this
            // binder; a missing data block or list gives an empty collection.
            private Collection<UserBinderTransaction> toTransactions(ResponseData rd) {
                Collection<UserBinderTransaction> txs = new ArrayList<>();
                if (rd != null) {
                    List<ResponseData> listTxs = rd.getDataList("transactions");
                    if (listTxs != null) {
                        for (ResponseData rd2 : listTxs) {
                            String id = rd2.getString("id");
                            txs.add(UserBinderTransaction.create(UserBinder.this, id));
                        }
                    }
                }
                return txs;
            }
        });
        return new ArrayList<>(ret);
    }

    public int getSocialType() {
        // Read once and kept for the object's life; clearCache does not reset it.
        if (socialTypeCache == null) {
            socialTypeCache = getInt("social_type");
        }
        return socialTypeCache;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UserBinder{");
        sb.append("mItemId='").append(id).append('\'');
        // Calls getBoardId, so printing can fill the board id cache.
        sb.append(", mBinderId='").append(getBoardId()).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public List<KeyValue> getTags() {
        // Each call sends a new tags request for the inner board. The returned list is filled only
        // inside the response callback, and each KeyValue gets only the tag id and the board id.
        final List<KeyValue> ret = new ArrayList<>();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        final String binderId = getInnerBoardId();
        req.setObjectId(binderId);
        req.addParam("property", "tags");
        client.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String wdata) {
                if (resp.isOk()) {
                    ResponseData rd = resp.getData();
                    if (rd != null) {
                        List<ResponseData> listTags = rd.getDataList("tags");
                        if (listTags != null) {
                            for (ResponseData rd2 : listTags) {
                                String tagId = rd2.getString("id");
                                KeyValue kv = new KeyValue();
                                kv.setId(tagId);
                                kv.setObjectId(binderId);
                                ret.add(kv);
                            }
                        }
                    }
                }
            }
        });
        return ret;
    }

    public void updateCoverPath(EntityBase.PropertyListener callback) {
        // A non-empty coverPath means a retrieval is pending, so the call does nothing. Otherwise
        // a new random key is stored and passed with the cover_path request.
        if (StringUtils.isEmpty(coverPath)) {
            coverPath = UUID.randomUUID().toString();
            super.retrieveProperty("cover_path", coverPath, new TransferCallback("cover_path", callback) {
                @Override
                public void onResponse(ApiResponse response, String _data) {
                    // The base TransferCallback handles the response first. The key is cleared
                    // only on a completed response, so until then further calls are ignored.
                    super.onResponse(response, _data);
                    if (response.isCompleted()) {
                        coverPath = null;
                    }
                }
            });
        }
    }

    public void setCacheEnabled2(boolean enabled) {
        // Clearing on every toggle means turning caching on starts from fresh reads, and turning
        // it off drops values kept before.
        cacheEnabled2 = enabled;
        clearCache();
    }

    public void clearCache() {
        // Resets only the cacheEnabled2 group and the session key. Board ids, the meet flag, the
        // board-type flags and the Boolean type caches stay as they are.
        lastFeedTimestampRef.set(null);
        meetTopicRef.set(null);
        meetStartedRef.set(null);
        meetEndedRef.set(null);
        meetStartTimeRef.set(null);
        meetEndTimeRef.set(null);
        scheduledStartRef.set(null);
        scheduledEndRef.set(null);
        meetInfoRef.set(null);
        meetSessionKeyRef.set(null);
        totalMembersRef.set(null);
        membersRef.set(null);
    }

    public void setBoardId(String boardId) {
        boardIdRef.set(boardId);
    }

    public void setInnerBoardId(String innerBoardId) {
        innerBoardIdRef.set(innerBoardId);
    }

    public void setMeet(Boolean meet) {
        // Passing null clears the cached flag, so the next isMeet reads the property again.
        meetRef.set(meet);
    }

    public void setLastFeedTimestamp(Long lastFeedTimestamp) {
        // The getter returns this value only while caching is on; with caching off it reads the
        // property. Passing null forces a fresh read.
        lastFeedTimestampRef.set(lastFeedTimestamp);
    }

    /**
     * Rebuilds through the Parcel constructor, so only objectId and id are restored.
     */
    public static final Creator<UserBinder> CREATOR = new Creator<UserBinder>() {
        @Override
        public UserBinder createFromParcel(Parcel in) {
            return new UserBinder(in);
        }

        @Override
        public UserBinder[] newArray(int size) {
            return new UserBinder[size];
        }
    };

    public Binder2 getBinder() {
        // A new Binder2 on the board id each call; getDescription, getEmailAddress and getOwner
        // each build one again.
        return new Binder2(getBoardId());
    }

    public String getBinderId() {
        return getBoardId();
    }

    public boolean isActive() {
        return !getBoolean("is_inactive");
    }

    public boolean isPinned() {
        return getBoolean("is_pinned");
    }

    public boolean isCancelled() {
        return getBoolean("is_cancelled");
    }

    public long getStartTime() {
        // Reads the property directly, bypassing the cache used by getScheduledStartTime.
        return getLong("scheduled_start_time");
    }

    public long getEndTime() {
        return getLong("scheduled_end_time");
    }

    public List<BoardUser> getMembers() {
        // Shares getMembers2's caching, so with caching on callers may get the same list object.
        return getMembers2();
    }

    public long getMeetStartedTime() {
        return getLong("meet_started_time");
    }

    public long getMeetEndedTime() {
        return getLong("meet_ended_time");
    }

    public int getJoinStatus() {
        return getInt("join_status");
    }

    public boolean isProject() {
        return getBoolean("is_project");
    }

    public String getMeetId() {
        return getString2("meet_id");
    }

    public String getSessionKey() {
        // A key set through setMeetSessionKey takes precedence; with none, the session_key
        // property is read on each call.
        return meetSessionKey != null ? meetSessionKey : getString2("session_key");
    }

    /** The key of the meet session joined here (kept on this handle). */
    public void setMeetSessionKey(String sessionKey) {
        this.meetSessionKey = sessionKey;
    }

    public boolean isRestricted() {
        return getBoolean("is_restricted");
    }

    public boolean isPrivateMeet() {
        return getBoolean("is_private");
    }

    public int getType() {
        return getInt("type");
    }

    public long getLastFeedTime() {
        return getLong("last_feed_time");
    }

    public boolean hasSchedule() {
        // A scheduled start of 0 counts as no schedule.
        return getLong("scheduled_start_time") != 0;
    }

    public boolean isStandardType() {
        // Compares the type key, not the board_type key that isBoardType100 reads.
        return getInt("type") == 100;
    }

    public int getAccessStatus() {
        return getInt("access_status");
    }

    public boolean isPreviewOnForHost() {
        return getBoolean("is_preview_on_for_host");
    }

    public boolean isPreviewOnForAttendee() {
        return getBoolean("is_preview_on_for_attendee");
    }

    public boolean isPreviewAlwaysOn() {
        return getBoolean("is_preview_always_on");
    }

    public BoardUser getHost() {
        // No host is reported as null; otherwise a new BoardUser is built on the board id each
        // call.
        String id = getString2("host");
        return TextUtils.isEmpty(id) ? null : new BoardUser(getBoardId(), id);
    }

    public long getRemindMeOffset() {
        return getLong("remind_me_offset");
    }

    public boolean isOriginalHost() {
        return getBoolean("is_original_host");
    }

    public boolean isEditable() {
        return isPasswordProtected(); // a meeting user board: the meeting asks a password (MeetUtils.canEditBinder)
    }

    public boolean isLiveChat() {
        return getBoolean("is_live_chat");
    }

    public boolean isArchived() {
        return getBoolean("is_archived");
    }

    public boolean isFlowConversation() {
        return getBoolean("is_flow_conversation");
    }

    /** The binder runs a workflow (it has a workflow id). */
    public boolean isWorkflow() {
        return !TextUtils.isEmpty(super.getString2("workflow"));
    }

    /** The binder turns its Files tab off. */
    public boolean isFilesDisabled() {
        return getBoolean("is_files_disabled");
    }

    public long getJoinedTime() {
        return getLong("joined_time");
    }

    public boolean isInvited() {
        return getBoolean("is_invited");
    }

    public int getMeetStatus() {
        return getInt("meet_status");
    }

    public boolean isMeetInProgress() {
        return getBoolean("is_meet_in_progress");
    }

    public boolean isInProgress() {
        return getBoolean("is_in_progress");
    }

    public long getScheduleStartTime() {
        return getLong("schedule_start_time");
    }

    public long getScheduleEndTime() {
        return getLong("schedule_end_time");
    }

    public boolean isRecurrent() {
        return getBoolean("is_recurrent");
    }

    public boolean isPasswordMeet() {
        return getBoolean("is_password_meet");
    }

    public int getAccessPermission(boolean builtIn) {
        return getInt("access_permission");
    }

    /** Set while a list sorts its binders. */
    public void setSorting(boolean sorting) {
        this.sorting = sorting;
    }

    public long getDbId() {
        return getLong("db_id");
    }

    /** The recording of the meet, or null when it has none. */
    public ResourceEntity getRecordingResource() {
        // Builds a new ResourceEntity on the board id on every call, unlike getMeetRecord, which
        // reuses its instance on the inner board.
        String resourceId = getString2("recording_resource");
        if (TextUtils.isEmpty(resourceId)) {
            return null;
        }
        ResourceEntity resource = new ResourceEntity();
        resource.setId(resourceId);
        resource.setObjectId(getBoardId());
        return resource;
    }

    public ResourceEntity getRecordingInfo() {
        return getRecordingResource();
    }

    public int getMeetRelation() {
        return getInt("meet_relation");
    }

    public String getDescription() {
        // Each delegation builds a fresh Binder2 from the board id through getBinder.
        return getBinder().getDescription();
    }

    public String getEmailAddress() {
        return getBinder().getEmailAddress();
    }

    public Binder2 getBinderObject() {
        return getBinder();
    }

    public String getBinderObjectId() {
        return getBoardId();
    }

    public BoardUser getOwner() {
        return getBinder().getOwner();
    }

    /** The people invited to the board (its members). */
    public List<BoardUser> getInvitees() {
        return getMembers();
    }
}
