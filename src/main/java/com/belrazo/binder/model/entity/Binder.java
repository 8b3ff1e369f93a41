/*
 * Wraps one board's properties, which are read by key through the inherited getters, and turns id
 * properties into small entity objects tied to this board's objectId: users, feeds, workflows,
 * rosters and tasks. Users and workflow folders are kept in two per-instance maps, so repeated
 * calls return the same object for each id. Owner, self member, self board user, user board and
 * last feed are single cached fields that are rebuilt only when their id property changes.
 * Removed-user lists come from "deleted_users", checked against the current "users" list. Tags and
 * the cover path go through the client as asynchronous requests whose results arrive after the
 * method returns.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import app.binder.client.TransferCallback;
import app.board.helpers.CollectionUtils;
import app.binder.model.BoardUser;
import app.binder.model.KeyValue;
import app.binder.model.RosterParticipant;
import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import meeting.sdk.BinderSdk;

public class Binder extends EntityBase {
   /**
    * Guard for requestCoverUpdate. It is non-empty while a request is pending or after one has
    * succeeded, so further calls send nothing. It is separate from the "cover_path" property that
    * getCoverPath reads.
    */
   private String coverPath;
   private UserBinder userBoard;
   private BoardUser owner;
   private BoardUser selfMember;
   private BoardUser selfBoardUser;
   private BinderFeed lastFeed;
   /**
    * BoardUser objects created by getUsers, keyed by id. Entries are only ever added here, so an
    * id yields the same instance for this Binder's lifetime.
    */
   private Map<String, BoardUser> userCache;
   /**
    * The same kind of cache for getWorkflows, keyed by workflow id.
    */
   private Map<String, WorkflowFolder> workflowCache;

   public Binder() {
      this.userCache = new HashMap();
      this.workflowCache = new HashMap();
   }

   public Binder(String id) {
      super(id);
      this.userCache = new HashMap();
      this.workflowCache = new HashMap();
   }

   /**
    * Walks "deleted_users" newest first and keeps ids that are not among getMembers(), relying on
    * the list's contains and so on BoardUser equality. When distinct is set, an id already added
    * is skipped. Example: [a, b, a, c] with c still a member reverses to [c, a, b, a]; c is
    * dropped, giving [a, b] when distinct and [a, b, a] otherwise. An empty or missing list gives
    * an empty result.
    */
   private List<BoardUser> getRemovedUsers(boolean distinct) {
      List<BoardUser> users = new ArrayList();
      ArrayList deletedUsers = this.getStringList("deleted_users");
      if (!CollectionUtils.isEmpty(deletedUsers)) {
         // Fetched once before the loop, so every membership check uses the same snapshot of
         // members.
         List activeUsers = this.getMembers();
         // Newest removals first
         Collections.reverse(deletedUsers);
         Iterator iterator = deletedUsers.iterator();

         while(true) {
            BoardUser boardUser;
            do {
               do {
                  if (!iterator.hasNext()) {
                     return users;
                  }

                  // The inner do-while drops ids that are still members, and the outer one drops
                  // repeats when distinct. Each id gets a fresh BoardUser rather than one from
                  // userCache.
                  String id = (String)iterator.next();
                  boardUser = new BoardUser(this.objectId, id);
               } while(activeUsers.contains(boardUser));
            } while(users.contains(boardUser) && distinct);

            users.add(boardUser);
         }
      } else {
         return users;
      }
   }

   public boolean isProtected() {
      // isPasswordRequired and isPasswordProtected both read "is_password_protected", so this
      // returns that single flag.
      return this.isPasswordRequired() ? true : this.isPasswordProtected();
   }

   public void requestCoverUpdate(final PropertyListener listener) {
      // A request is sent only while coverPath is empty. The random UUID is stored before sending,
      // so calls made while the request is pending see a non-empty value and do nothing.
      if (TextUtils.isEmpty(this.coverPath)) {
         this.coverPath = UUID.randomUUID().toString();
         super.retrieveProperty("cover_path", this.coverPath, new TransferCallback("cover_path", listener) {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
               // super.onResponse runs first, so the TransferCallback base still handles the
               // response for the listener before the local reset.
               super.onResponse(response, requestId);
               if (response.isFailed()) {
                  // Clearing on failure lets a later call try again. After a success the value
                  // stays, and no further request is made.
                  Binder.this.coverPath = null;
               }

            }
         });
      }

   }

   @NonNull
   public List<BoardUser> getActiveUsers() {
      // Starts from the non-distinct removed list, so a repeated id can appear more than once,
      // then keeps only entries whose isSpecialAccess() is true. Example: removed [a, b, a] with
      // only a special gives [a, a].
      List<BoardUser> activeUsers = this.getRemovedUsers(false);
      Iterator iterator = activeUsers.iterator();

      while(iterator.hasNext()) {
         BoardUser boardUser = (BoardUser)iterator.next();
         if (!boardUser.isSpecialAccess()) {
            // Removing through the iterator filters the list in place without a
            // ConcurrentModificationException.
            iterator.remove();
         }
      }

      return activeUsers;
   }

   @NonNull
   public List<BoardUser> getRemovedUsersWithCover() {
      // Starts from the distinct removed users and keeps only those whose hasPicture() is true.
      List<BoardUser> users = this.getRemovedUsers();
      Iterator iterator = users.iterator();

      while(iterator.hasNext()) {
         BoardUser boardUser = (BoardUser)iterator.next();
         if (!boardUser.hasPicture()) {
            iterator.remove();
         }
      }

      return users;
   }

   @NonNull
   public List<BoardUser> getRemovedUsers() {
      return this.getRemovedUsers(true);
   }

   public boolean isRelation() {
      return this.getBoolean("is_relation");
   }

   public boolean isSubscription() {
      return this.getBoolean("is_subscription");
   }

   public boolean isTemp() {
      return this.getBoolean("istemp");
   }

   public boolean isSpecialType() {
      return this.getInt("type") == 200;
   }

   public boolean isStandardType() {
      return this.getInt("type") == 100;
   }

   public boolean isAccessType() {
      return this.getObjectId().startsWith("access_");
   }

   public long getInactiveTime() {
      return this.getLong("inactive_time");
   }

   public String getPassword() {
      return this.getString("password");
   }

   public int getMembersCount() {
      // The property is stored as a long and narrowed by the cast, so values outside int range
      // wrap.
      return (int)super.getLong("members_count");
   }

   public String getOriginalSessionKey() {
      return super.getString("original_session_key");
   }

   public int getPendingDelegateFeedCount() {
      return (int)super.getLong("pending_delegate_feed_count");
   }

   public int getPinEditorType() {
      return this.getInt("pin_editor_type");
   }

   public long getAcdSrStatus() {
      long acdStatus = this.getLong("acd_sr_status");
      // A stored 60 is reported as 40; every other value passes through unchanged.
      if (acdStatus == 60L) {
         acdStatus = 40L;
      }

      return acdStatus;
   }

   public int getSocialType() {
      return this.getInt("social_type");
   }

   public boolean isPersonalRoom() {
      return super.getBoolean("is_personal_room");
   }

   public boolean isPasswordRequired() {
      return this.getBoolean("is_password_protected");
   }

   public int getAccessType() {
      return super.getInt("access_type");
   }

   public boolean isPrivate() {
      return super.getBoolean("is_private");
   }

   public int getAssignToMeTodoCount() {
      return (int)super.getLong("assign_to_me_todo_count");
   }

   public long getCreatedTime() {
      return super.getLong("created_time");
   }

   public String getBoardId() {
      return super.getString("id");
   }

   public boolean isContentLibrary() {
      return this.getBoolean("is_content_library");
   }

   public List<BoardUser> getMembers() {
      return this.getUsers(false);
   }

   public String getName() {
      return super.getString("name");
   }

   public long getUpdatedTime() {
      return super.getLong("updated_time");
   }

   public boolean isConversation() {
      return super.getBoolean("isconversation");
   }

   public String getCoverPath() {
      return super.getString("cover_path");
   }

   public long getTotalSize() {
      return super.getLong("total_size");
   }

   public boolean hasCover() {
      return this.getBoolean("has_cover");
   }

   public boolean hasFile() {
      return this.getBoolean("has_file");
   }

   public boolean isAcd() {
      return this.getBoolean("is_acd");
   }

   public boolean isAnonymousBoard() {
      return super.getBoolean("is_anonymous_board");
   }

   public boolean isDefault() {
      return super.getBoolean("is_default");
   }

   public boolean isInactive() {
      return this.getBoolean("is_inactive");
   }

   public boolean isInbox() {
      return super.getBoolean("is_inbox");
   }

   public boolean isLocal() {
      return super.getBoolean("is_local");
   }

   public boolean isLocked() {
      return super.getBoolean("is_locked");
   }

   public boolean isOwnerDelegateEnabled() {
      return super.getBoolean("is_owner_delegate_enabled");
   }

   public boolean isPasswordProtected() {
      return this.getBoolean("is_password_protected");
   }

   public long getRoutingChannel() {
      // The int from getInt is widened to long, so no value outside int range can come back.
      return this.getInt("routing_channel");
   }

   public boolean isSr() {
      return this.getBoolean("is_sr");
   }

   public boolean isTransaction() {
      return super.getBoolean("is_transaction");
   }

   public String getDescription() {
      return super.getString("description");
   }

   public String getEmailAddress() {
      return super.getString("email_address");
   }

   public BinderFeed getLastFeed() {
      String feedId = super.getString("last_feed");
      if (!TextUtils.isEmpty(feedId)) {
         // The cached feed is reused only while its id matches "last_feed". A new id replaces it
         // with a fresh BinderFeed tied to this board.
         if (this.lastFeed == null || !Objects.equals(this.lastFeed.getId(), feedId)) {
            this.lastFeed = new BinderFeed();
            this.lastFeed.setId(feedId);
            this.lastFeed.setObjectId(this.objectId);
         }
      } else {
         // With no feed id, a new blank BinderFeed is returned on every call. Callers never get
         // null here, unlike getSelfMember and getSelfBoardUser.
         this.lastFeed = new BinderFeed();
      }

      return this.lastFeed;
   }

   public WorkflowFolder getLastWorkflow() {
      // getWorkflows never returns null, so only emptiness is checked. The result is the last id
      // in "workflows" order, or null when there is none.
      List<WorkflowFolder> workflows = this.getWorkflows();

      return !workflows.isEmpty() ? (WorkflowFolder)workflows.get(workflows.size() - 1) : null;
   }

   public List<RosterParticipant> getRosters() {
      ArrayList rosterIds = this.getStringList("rosters");
      if (CollectionUtils.isEmpty(rosterIds)) {
         return new ArrayList();
      } else {
         List<RosterParticipant> rosters = new ArrayList(rosterIds.size());
         Iterator iterator = rosterIds.iterator();

         while(iterator.hasNext()) {
            String rosterId = (String)iterator.next();
            // A new RosterParticipant is built for each id on every call, with the client passed
            // in; nothing is cached.
            rosters.add(new RosterParticipant(this.client, this.objectId, rosterId));
         }

         return rosters;
      }
   }

   /**
    * Builds users in "users" order, reusing userCache entries. When checkInactivePerson is true,
    * users whose getStatus2() is 100 are left out. Example: [u1, u2] with u2 at status 100 gives
    * [u1] for true and [u1, u2] for false.
    */
   public List<BoardUser> getUsers(boolean checkInactivePerson) {
      ArrayList userIds = this.getStringList("users");
      if (CollectionUtils.isEmpty(userIds)) {
         return new ArrayList();
      } else {
         List<BoardUser> users = new ArrayList(userIds.size());
         Iterator iterator = userIds.iterator();

         while(true) {
            BoardUser boardUser;
            do {
               if (!iterator.hasNext()) {
                  return users;
               }

               String userId = (String)iterator.next();
               boardUser = (BoardUser)this.userCache.get(userId);
               // On a cache miss the new BoardUser is stored before the status check, so users
               // that are then skipped are cached too.
               if (boardUser == null) {
                  boardUser = new BoardUser(this.objectId, userId);
                  this.userCache.put(userId, boardUser);
               }
            } while(checkInactivePerson && boardUser.getStatus2() == 100);

            users.add(boardUser);
         }
      }
   }

   public List<TaskEntity> getAssignToMeTodos() {
      List entities = new ArrayList();
      List<String> ids = super.getStringList("assign_to_me_todo");
      // A null list gives an empty result. Each id gets a new TaskEntity, and none is cached.
      if (ids != null) {
         Iterator iterator = ids.iterator();

         while(iterator.hasNext()) {
            String id = (String)iterator.next();
            TaskEntity entity = new TaskEntity();
            entity.setId(id);
            entity.setObjectId(this.objectId);
            entities.add(entity);
         }
      }

      return entities;
   }

   public BoardUser getSelfBoardUser() {
      String selfBoardUserId = super.getString("self_board_user");
      if (!TextUtils.isEmpty(selfBoardUserId)) {
         // The cached BoardUser is kept while its id matches "self_board_user". An empty property
         // clears the field and returns null.
         if (this.selfBoardUser == null || !Objects.equals(this.selfBoardUser.getId(), selfBoardUserId)) {
            this.selfBoardUser = new BoardUser();
            this.selfBoardUser.setId(selfBoardUserId);
            this.selfBoardUser.setObjectId(this.objectId);
         }
      } else {
         this.selfBoardUser = null;
      }

      return this.selfBoardUser;
   }

   public BoardUser getSelfMember() {
      String selfMemberId = super.getString("self_member");
      if (!TextUtils.isEmpty(selfMemberId)) {
         // Same pattern for "self_member". An empty id gives null, which canRemoveMember turns
         // into false.
         if (this.selfMember == null || !Objects.equals(this.selfMember.getId(), selfMemberId)) {
            this.selfMember = new BoardUser();
            this.selfMember.setId(selfMemberId);
            this.selfMember.setObjectId(this.objectId);
         }
      } else {
         this.selfMember = null;
      }

      return this.selfMember;
   }

   private static int compareUpdatedTime(BoardUser user1, BoardUser user2) {
      // The arguments are swapped so that sorting puts the larger updated time first. Example:
      // times 5 and 9 give a positive result for (5, 9), so 9 sorts ahead.
      return Long.compare(user2.getUpdatedTime(), user1.getUpdatedTime());
   }

   public BoardUser getOwner() {
      String guid = super.getString("owner");
      if (TextUtils.isEmpty(guid)) {
         // Without an owner id, fall back to the most recently updated user
         List<BoardUser> users = this.getActiveUsers();
         if (!users.isEmpty()) {
            Collections.sort(users, (user1, user2) -> {
               return compareUpdatedTime(user1, user2);
            });
            // The fallback user is returned without being stored in owner, so every call with an
            // empty "owner" sorts getActiveUsers again.
            return (BoardUser)users.get(0);
         }

         // With no owner id and no candidate, a blank BoardUser is stored and returned instead of
         // null.
         this.owner = new BoardUser();
      } else if (this.owner == null || !Objects.equals(this.owner.getId(), guid)) {
         // The owner object is rebuilt only when "owner" changes; otherwise the cached one is
         // returned.
         this.owner = new BoardUser();
         this.owner.setId(guid);
         this.owner.setObjectId(this.objectId);
      }

      return this.owner;
   }

   @NonNull
   public List<BoardUser> getActiveDeletedUsers() {
      // Unlike getActiveUsers, this keeps "deleted_users" in stored order, does not check current
      // members and does not drop repeats. It only keeps ids whose isSpecialAccess() is true.
      List<BoardUser> users = new ArrayList();
      ArrayList deletedUsersIds = this.getStringList("deleted_users");
      if (!CollectionUtils.isEmpty(deletedUsersIds)) {
         Iterator iterator = deletedUsersIds.iterator();

         while(iterator.hasNext()) {
            String id = (String)iterator.next();
            BoardUser boardUser = new BoardUser(this.objectId, id);
            if (boardUser.isSpecialAccess()) {
               users.add(boardUser);
            }
         }
      }

      return users;
   }

   /**
    * Returns a list that is filled in when the response arrives.
    */
   public List<KeyValue> getTags() {
      List<KeyValue> keyValues = new ArrayList();
      // The request is sent and the still-empty list is returned at once. The callback appends to
      // that same list later.
      ApiRequest apiRequest = new ApiRequest("RETRIEVE_LIST");
      apiRequest.setRequestId(UUID.randomUUID().toString());
      apiRequest.setBinderId(this.objectId);
      apiRequest.addProperty("property", "tags");
      this.client.sendRequest(apiRequest, new BinderSdk.ResponseCallback() {
         @Override
         public void onResponse(ApiResponse apiResponse, String requestId) {
            // A failed response, missing data or a missing "tags" list leaves the returned list
            // empty.
            if (apiResponse.isSuccess()) {
               ResponseData data = apiResponse.getData();
               if (data != null) {
                  List<ResponseData> list = data.getList("tags");
                  if (list != null) {
                     Iterator iterator = list.iterator();

                     while(iterator.hasNext()) {
                        ResponseData item = (ResponseData)iterator.next();
                        KeyValue keyValue = new KeyValue();
                        // Only the id and this board's objectId are set on each KeyValue.
                        keyValue.setId(item.getString("id"));
                        keyValue.setObjectId(Binder.this.objectId);
                        keyValues.add(keyValue);
                     }
                  }
               }
            }

         }
      });
      return keyValues;
   }

   public List<BoardUser> getTeams() {
      ArrayList teamIds = this.getStringList("teams");
      if (CollectionUtils.isEmpty(teamIds)) {
         return new ArrayList();
      } else {
         List<BoardUser> users = new ArrayList(teamIds.size());
         Iterator iterator = teamIds.iterator();

         while(iterator.hasNext()) {
            String userId = (String)iterator.next();
            // Each call creates a new BoardUser for every team id; none is taken from userCache.
            users.add(new BoardUser(this.objectId, userId));
         }

         return users;
      }
   }

   public UserBinder getUserBoard() {
      String userBoardId = super.getString("user_board");
      if (!TextUtils.isEmpty(userBoardId)) {
         if (this.userBoard == null || !Objects.equals(this.userBoard.getId(), userBoardId)) {
            this.userBoard = new UserBinder();
            this.userBoard.setId(userBoardId);
            // The object id comes from the client's own user board id, not from this board's
            // objectId as in the other id-backed getters here.
            this.userBoard.setObjectId(this.client.getUserBoardId());
         }
      } else {
         // An empty "user_board" gives a new blank UserBinder on each call rather than null.
         this.userBoard = new UserBinder();
      }

      return this.userBoard;
   }

   @NonNull
   public List<WorkflowFolder> getWorkflows() {
      // Returns folders in "workflows" order, reusing workflowCache entries, with no filtering.
      ArrayList workFlowIds = super.getStringList("workflows");
      if (CollectionUtils.isEmpty(workFlowIds)) {
         return new ArrayList();
      } else {
         List<WorkflowFolder> folders = new ArrayList(workFlowIds.size());
         Iterator iterator = workFlowIds.iterator();

         while(iterator.hasNext()) {
            String wfId = (String)iterator.next();
            WorkflowFolder folder = (WorkflowFolder)this.workflowCache.get(wfId);
            if (folder == null) {
               folder = new WorkflowFolder(this.objectId, wfId);
               this.workflowCache.put(wfId, folder);
            }

            folders.add(folder);
         }

         return folders;
      }
   }

   public boolean isHostVideoOn() {
      // Scans the list that getTags has returned so far and returns true on the first tag named
      // "API_host_video_on" whose value is "1"; otherwise false.
      List<KeyValue> tags = this.getTags();
      if (tags != null) {
         Iterator iterator = tags.iterator();

         while(iterator.hasNext()) {
            KeyValue kv = (KeyValue)iterator.next();
            if (kv != null && "API_host_video_on".equals(kv.getName()) && kv.getValue().equals("1")) {
               return true;
            }
         }
      }

      return false;
   }

   public boolean isMuteParticipantsUponEntry() {
      // Same scan as isHostVideoOn, for "API_mute_participants_upon_entry".
      List<KeyValue> tags = this.getTags();
      if (tags != null) {
         Iterator iterator = tags.iterator();

         while(iterator.hasNext()) {
            KeyValue kv = (KeyValue)iterator.next();
            if (kv != null && "API_mute_participants_upon_entry".equals(kv.getName()) && kv.getValue().equals("1")) {
               return true;
            }
         }
      }

      return false;
   }

   public boolean isParticipantVideoOn() {
      // Same scan, for "API_participant_video_on".
      List<KeyValue> tags = this.getTags();
      if (tags != null) {
         Iterator iterator = tags.iterator();

         while(iterator.hasNext()) {
            KeyValue kv = (KeyValue)iterator.next();
            if (kv != null && "API_participant_video_on".equals(kv.getName()) && kv.getValue().equals("1")) {
               return true;
            }
         }
      }

      return false;
   }

   public boolean isRecordingCtrlHidden() {
      // Same scan, for "API_sdk_hide_recording_ctrl".
      List<KeyValue> tags = this.getTags();
      if (tags != null) {
         Iterator iterator = tags.iterator();

         while(iterator.hasNext()) {
            KeyValue kv = (KeyValue)iterator.next();
            if (kv != null && "API_sdk_hide_recording_ctrl".equals(kv.getName()) && kv.getValue().equals("1")) {
               return true;
            }
         }
      }

      return false;
   }

   // Counts users without a cover, stopping once two are found
   public boolean hasMultipleUsers() {
      // getUsers(true) already leaves out users with status 100, so they are never counted.
      // Example: [no picture, picture, no picture] reaches a count of 2 on the third user and
      // returns true.
      List<BoardUser> users = this.getUsers(true);
      int count = 0;
      if (users != null) {
         Iterator iterator = users.iterator();

         while(iterator.hasNext()) {
            BoardUser user = (BoardUser)iterator.next();
            if (user.hasPicture()) {
               continue;
            }

            ++count;
            if (count >= 2) {
               break;
            }
         }
      }

      return count >= 2;
   }

    public boolean isRestricted() {
        return getBoolean("is_restricted");
    }

    public boolean isOwner() {
        // The result rests on isMyself of whatever getOwner picks, including its fallback of the
        // most recently updated special-access removed user.
        BoardUser owner = getOwner();
        return owner != null && owner.isMyself();
    }

    public String getBinderId() {
        return getBoardId();
    }

    public BoardUser getMyMember() {
        return getSelfMember();
    }

    /** The org the board belongs to. */
    public String getOrgId() {
        return getString("org_id");
    }

    /** The signed-in user may remove members: an owner (300) or editor (200) of the board. */
    public boolean canRemoveMember() {
        BoardUser me = getMyMember();
        // A missing "self_member" gives null, so the method returns false.
        return me != null && me.getAccessType() >= 200;
    }

    public boolean canRemoveMembers() {
        return canRemoveMember();
    }

    /** The team member through which the user is in the binder ("self_team_member"); null for a direct member. */
    public BoardUser getMyTeamMember() {
        // A new object is built on every call, whereas getSelfMember caches its result.
        String id = getString("self_team_member");
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        BoardUser member = new BoardUser();
        member.setId(id);
        member.setObjectId(objectId);
        return member;
    }

    public List<BoardUser> getHistoryMembers() {
        return getRemovedUsers();
    }

    public UserBinder getUserBinder() {
        return getUserBoard();
    }

    public boolean isExternal() {
        return getBoolean("is_external");
    }

    public boolean isMuteParticipantsOn() {
        return getBoolean("is_mute_participants_on");
    }

    public boolean isEditable() {
        return getBoolean("is_editable");
    }

    public boolean isFlowStep() {
        return getBoolean("is_flow_step");
    }

    public boolean isFlow() {
        return getBoolean("is_flow");
    }

    public void setBoardId(String boardId) {
        // Writes objectId, while getBoardId reads the "id" property, so the two can differ.
        setObjectId(boardId);
    }
}
