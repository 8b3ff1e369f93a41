/*
 * Caches the organization's public teams in a map keyed by team id, and sends one-off requests for
 * team boards, org member searches, QR token lookups and member name updates. The team map is
 * loaded through a subscribed list request, and its later pushes create, update or delete teams
 * and notify the registered listener. Each one-off method builds an ApiRequest with a fresh random
 * id and hands it to the SDK with a callback. The reply's id lists become model objects holding an
 * owner id and that id. Server failures reach the caller through onError with the server's code
 * and message.
 */
package app.callback;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import app.binder.client.LoggerProvider;
import app.binder.model.GroupMember;
import app.binder.model.SortableItem;
import app.binder.model.TeamGroup;
import app.board.helpers.BoardSettingsUtils;
import app.board.helpers.CollectionUtils;
import util.StringUtils;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import meeting.sdk.BinderSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TeamManager implements BinderService2 {
    private static final String TAG = "z0";
    /**
     * Taken from the provider when the manager is constructed, so no initialize step is needed
     * before requests.
     */
    private BinderSdk binderSdk = LoggerProvider.getInstance();

    private Map<String, SortableItem> groupMap = new HashMap<>();
    /**
     * Public teams keyed by team id; cleared at each new subscription, filled by the first reply
     * and kept current by pushes.
     */
    private Map<String, TeamGroup> teamMap = new HashMap<>();
    /**
     * Set by addListener; each call replaces the previous listener, so only the last one receives
     * team pushes.
     */
    private BinderListener listener;
    /**
     * Random id of the live team subscription, used as both callback key and request id; null or
     * empty means none.
     */
    private String subscriptionId;

    @Override
    public void addListener(BinderListener listener) {
        this.listener = listener;
    }

    /**
     * On success, adds a TeamGroup owned by the session's org id for each team id not yet in the
     * map, then hands the callback the live values view of the whole map.
     */
    private void handleRetrieveTeamsResponse2(ApiResponse resp, Callback<Collection<TeamGroup>> callback) {
        Log.d(TAG, "handleRetrieveTeamsResponse(), response={}", resp);
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData orgPub = resp.getData();
            if (orgPub != null) {
                List<ResponseData> subList = orgPub.getList("org_public_teams");
                if (subList != null) {
                    for (ResponseData groupData : subList) {
                        String cid = groupData.getString("id");
                        TeamGroup team = teamMap.get(cid);
                        if (team == null) {
                            team = new TeamGroup();
                            team.setObjectId(SessionManager2.getInstance().getOrgId());
                            team.setId(cid);
                            teamMap.put(cid, team);
                        }
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(teamMap.values());
            }
        } else { // error response
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Builds one GroupMember per returned id, owned by the session's org id, and completes with an
     * empty list when data or the user list is absent.
     */
    private void handleSearchMembersResponse(ApiResponse response, Callback<List<GroupMember>> callback) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<GroupMember> orgUsers = new ArrayList<>();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> rspUsers = data.getList("group_users");
                if (rspUsers != null) {
                    for (ResponseData object : rspUsers) {
                        String cid = object.getString("id");
                        GroupMember member = new GroupMember();
                        member.setObjectId(SessionManager2.getInstance().getOrgId());
                        member.setId(cid);
                        // Inactive members are dropped, so a page can come back shorter than the
                        // limit asked for.
                        if (member.isInactive()) {
                            continue;
                        }
                        orgUsers.add(member);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(orgUsers);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Same shape as the search handler, but each member is owned by the team's id instead of the
     * org id, and there is no inactive filter.
     */
    private void handleTeamMembersResponse(final TeamGroup userTeam, ApiResponse resp, Callback<List<GroupMember>> callback) {
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<GroupMember> users = new ArrayList<>();
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> rspUsers = data.getList("group_users");
                if (rspUsers != null) {
                    for (ResponseData object : rspUsers) {
                        String cid = object.getString("id");
                        GroupMember user = new GroupMember();
                        user.setObjectId(userTeam.getTeamId());
                        user.setId(cid);
                        users.add(user);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(users);
            }
        } else { //error
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Handles any new updates for teams.
     */
    private void handleTeamsUpdate4(ApiResponse resp) {
        // Each pushed entry is applied by its operation: ADD creates the team if missing and
        // reports it, UPDATE reports only teams already in the map, and DELETE removes and reports
        // a present team. Other operations are ignored, and a null response is logged and dropped.
        Log.d(TAG, "handleTeamsUpdate(), response={}", resp);
        if (resp == null) {
            return;
        }
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> groups = data.getList("org_public_teams");
                if (groups != null) {
                    List<TeamGroup> added = null;
                    List<TeamGroup> updated = null;
                    List<TeamGroup> deleted = null;
                    for (ResponseData obj : groups) {
                        String cid = obj.getString("id");
                        String opt = obj.getString("operation");
                        // Example: a batch of ADD t1, UPDATE t9 (not in the map) and DELETE t2
                        // (present) yields created [t1], no update call, and deleted [t2].
                        if ("ADD".equals(opt)) {
                            TeamGroup team = teamMap.get(cid);
                            if (team == null) {
                                team = new TeamGroup(SessionManager2.getInstance().getOrgId(), cid);
                                teamMap.put(cid, team);
                            }
                            if (added == null) {
                                added = new ArrayList<>();
                            }
                            added.add(team);
                        } else if ("UPDATE".equals(opt)) {
                            TeamGroup team = teamMap.get(cid);
                            if (team != null) {
                                if (updated == null) {
                                    updated = new ArrayList<>();
                                }
                                updated.add(team);
                            }
                        } else if ("DELETE".equals(opt)) {
                            TeamGroup team = teamMap.remove(cid);
                            if (team != null) {
                                if (deleted == null) {
                                    deleted = new ArrayList<>();
                                }
                                deleted.add(team);
                            }
                        }
                    }
                    // The listener is called only after the whole batch is applied, in the order
                    // created, updated, deleted; empty groups are skipped.
                    if (listener != null) {
                        if (added != null && !added.isEmpty()) {
                            listener.onTeamsCreated(added);
                        }
                        if (updated != null && !updated.isEmpty()) {
                            listener.onTeamsUpdated(updated);
                        }
                        if (deleted != null && !deleted.isEmpty()) {
                            listener.onTeamsDeleted(deleted);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the id after releasing it, so repeated calls are harmless.
     */
    private void unsubscribe() {
        if (!StringUtils.isEmpty(subscriptionId)) {
            binderSdk.removeDeviceToken(subscriptionId);
            subscriptionId = null;
        }
    }

    /**
     * Requests the boards shared with a team, sending the team id as a parameter and the SDK's
     * getServerUrl value as the org id. t is read at once, so a null team throws before anything
     * is sent. The result omits some boards, so it can be shorter than the server's list.
     */
    @Override
    public void loadBinders(TeamGroup t, final Callback<List<UserBinder>> callback) {
        ApiRequest req = new ApiRequest("RETRIEVE_SHARED_BOARDS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(binderSdk.getServerUrl());
        req.addParam("team_id", t.getTeamId());
        Log.d(TAG, "fetchSharedBinders(), request={}", req);
        binderSdk.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String key) {
                Log.d(TAG, "fetchSharedBinders(), response={}", resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = resp.getData();
                    List<UserBinder> binders = new ArrayList<>();
                    List<ResponseData> rspBinders = data != null ? data.getList("boards") : null;
                    if (rspBinders != null) {
                        for (ResponseData object : rspBinders) {
                            String cid = object.getString("id");
                            UserBinder binder = new UserBinder();
                            binder.setId(cid);
                            binder.setObjectId(binderSdk.getServerUrl());
                            // Boards are skipped when they are generic channel boards or quick
                            // link boards, or when they report isAcd or isSr.
                            if (BoardSettingsUtils.isGenericChannelBoard(binder) || BoardSettingsUtils.isQuickLinkBoard(binder)
                                    || binder.isAcd() || binder.isSr()) {
                                continue;
                            }
                            binders.add(binder);
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(binders);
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
     * Looks up org members by a list of user ids. Without a callback nothing is sent at all. An
     * empty list completes at once with an empty list and sends no request.
     */
    @Override
    public void loadBindersByIds(List<String> list, Callback<List<GroupMember>> callback) {
        if (callback == null) {
            return;
        }
        if (CollectionUtils.isEmpty(list)) {
            callback.onCompleted(Collections.emptyList());
            return;
        }
        // Read once here and reused in the callback, so every member is owned by the org id as it
        // was when the request was sent.
        String orgId = SessionManager2.getInstance().getOrgId();
        ApiRequest req = new ApiRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(orgId);
        req.addParam("user_ids", list);
        Log.d(TAG, "searchGroupMembers: req={}", req);
        binderSdk.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String key) {
                Log.i(TAG, "searchGroupMembers: resp={}", response);
                if (!response.isSuccess()) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                    return;
                }
                ResponseData data = response.getData();
                // A success without data, or with an empty user list below, is treated as no
                // matches rather than as an error.
                if (data == null) {
                    Log.i(TAG, "searchGroupMembers successfully but data absent", response);
                    callback.onCompleted(Collections.emptyList());
                    return;
                }
                List<ResponseData> rspUsers = data.getList("group_users");
                if (CollectionUtils.isEmpty(rspUsers)) {
                    Log.i(TAG, "searchGroupMembers successfully: empty data", response);
                    callback.onCompleted(Collections.emptyList());
                    return;
                }
                List<GroupMember> members = new ArrayList<>(rspUsers.size());
                for (ResponseData user : rspUsers) {
                    String userId = user.getString("id");
                    members.add(new GroupMember(orgId, userId));
                }
                callback.onCompleted(members);
            }
        });
    }


    /**
     * Lists every member of a team. A null team fails with code 406 through the callback and sends
     * nothing. Otherwise the team id is sent as the org id, and the limit is Integer.MAX_VALUE so
     * that one page holds all members.
     */
    @Override
    public void loadBindersByType(final TeamGroup userTeam, final Callback<List<GroupMember>> callback) {
        if (userTeam == null) {
            Log.w(TAG, "fetchTeamMembers(), userTeam is null!");
            if (callback != null) {
                callback.onError(406, "userTeam is null");
            }
            return;
        }

        ApiRequest req = new ApiRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(userTeam.getTeamId());
        req.addParam("start", 0);
        req.addParam("limit", Integer.MAX_VALUE);
        Log.d(TAG, "fetchTeamMembers(), req={}", req);
        binderSdk.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleTeamMembersResponse(userTeam, response, callback);
            }
        });
    }

    @Override
    public void loadBinderById(@NonNull final String email, final Callback<GroupMember> callback) {
        if (StringUtils.isEmpty(email)) {
            throw new IllegalArgumentException("Email should not be empty!");
        }

        ApiRequest req = new ApiRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(SessionManager2.getInstance().getOrgId());
        req.addParam("start", 0);
        req.addParam("limit", 200);
        req.addParam("email", email);
        Log.i(TAG, "checkEmailRegistered(), req={}", req);

        binderSdk.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String key) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    GroupMember user = null;
                    ResponseData data = resp.getData();
                    if (data != null) {
                        List<ResponseData> rspUsers = data.getList("group_users");
                        if (rspUsers != null && rspUsers.size() > 0) {
                            // The server may return up to 200 rows, but only the first is used.
                            ResponseData object = rspUsers.get(0);
                            if (object != null) {
                                String cid = object.getString("id");
                                user = new GroupMember();
                                user.setObjectId(SessionManager2.getInstance().getOrgId());
                                user.setId(cid);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(user);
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
     * Starts the team subscription: the SDK must be non-null, and any old subscription is dropped
     * and the map cleared before the new callback and request are sent under one new id.
     */
    @Override
    public void loadBinderEntities(final Callback<Collection<TeamGroup>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }
        unsubscribe();
        // Because the map is cleared first, the completed collection holds only teams from this
        // load, as fresh TeamGroup objects.
        teamMap.clear();

        subscriptionId = UUID.randomUUID().toString();
        binderSdk.fetchBinder(subscriptionId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String key) {    // response from server for retrieve request
                handleRetrieveTeamsResponse2(resp, callback);
            }

            @Override
            public void onUpdate(ApiResponse resp, String key) { // updates from server for teams.
                handleTeamsUpdate4(resp);
            }
        });

        // Retrieve all public teams for the current organization.
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(subscriptionId);
        // Subscribing routes later team changes to handleTeamsUpdate4 through onUpdate.
        req.setSubscribe(true);
        req.setOrgId(SessionManager2.getInstance().getOrgId());
        req.addParam("property", "org_public_teams");
        Log.v(TAG, "subscribePublicTeam(), request={}", req);
        // Sends the request; the reply reaches handleRetrieveTeamsResponse2 through the callback
        // above.
        binderSdk.setTransferListener(req);
    }

    @Override
    public void cleanup() {
        // Removes the current subscription from the Binder SDK.
        unsubscribe();
    }

    @Override
    public void createBinder(@Nullable String org, @NonNull String token, @NonNull final Callback<GroupMember> callback) {
        ApiRequest req = new ApiRequest("QUERY_QR_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(org)) {
            req.addOptionalParam("domain", org);
        }
        req.addParam("token", token);
        Log.d(TAG, "retrieveGroupMember(), req={}", req);
        binderSdk.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String key) {
                if (!resp.isSuccess()) {
                    Log.d(TAG, "retrieveGroupMember failed, error response[{}] received", resp);
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    return;
                }

                ResponseData data = resp.getData();
                if (data == null) {
                    Log.d(TAG, "retrieveGroupMember failed, no date field in response[{}]", resp);
                    callback.onError(-1, "no group member found");
                    return;
                }

                String groupId = data.getString("group_id");
                String groupUserId = data.getString("group_user_id");
                // Example: group_id present but group_user_id empty completes with null rather
                // than an error.
                if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(groupUserId)) {
                    Log.d(TAG, "retrieveGroupMember success, no group member found", resp);
                    callback.onCompleted(null);
                    return;
                }

                callback.onCompleted(new GroupMember(groupId, groupUserId));
            }
        });
    }

    @Override
    public void loadBindersPage(final SortableItem team, final String keyword, final int offset, final int limit, final Callback<List<GroupMember>> callback) {
        if (StringUtils.isEmpty(SessionManager2.getInstance().getOrgId())) {
            Log.w(TAG, "searchGroupMembers(), no org id!");
            if (callback != null) {
                callback.onError(404, "No org id");
            }
            return;
        }

        ApiRequest req = new ApiRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(SessionManager2.getInstance().getOrgId());
        if (team != null) {
            req.setParentId(team.getId());
        }
        // A null keyword is sent as an empty string rather than left out.
        req.addParam("keyword", (keyword == null) ? "" : keyword);
        req.addParam("start", offset);
        req.addParam("limit", limit);
        req.addParam("recursively", team == null);
        Log.d(TAG, "searchGroupMembers(), req={}", req);
        binderSdk.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String key) {
                handleSearchMembersResponse(resp, callback);
            }
        });
    }

    /**
     * Sends new first and last names for a user in the session's org and completes with null on
     * success. The callback is called without a null check, so callers pass one.
     */
    public void updateGroupMember2(String uid, String first, String last, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_GROUP_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(SessionManager2.getInstance().getOrgId());
        req.addParam("user_id", uid);
        req.addParam("first_name", first);
        req.addParam("last_name", last);
        Log.d(TAG, "updateGroupMember(), req={}", req);
        binderSdk.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String key) {
                Log.d(TAG, "updateGroupMember(), response={}", resp);
                if (resp.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
                    Log.d(TAG, "updateGroupMember failed, error response[{}] received", resp);
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    return;
                }

                callback.onCompleted(null);
            }
        });

    }

    @Override
    public void loadMiviBex(final String phoneNumber, final Callback<GroupMember> callback) {
        if (StringUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Phone number should not be empty!");
        }

        ApiRequest req = new ApiRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(SessionManager2.getInstance().getOrgId());
        req.addParam("start", 0);
        req.addParam("limit", 200);
        req.addParam("phone_number", phoneNumber);
        Log.i(TAG, "checkPhoneNumberRegistered(), req={}", req);

        binderSdk.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String key) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    GroupMember user = null;
                    ResponseData data = resp.getData();
                    if (data != null) {
                        List<ResponseData> rspUsers = data.getList("group_users");
                        if (rspUsers != null && rspUsers.size() > 0) {
                            ResponseData object = rspUsers.get(0);
                            if (object != null) {
                                String cid = object.getString("id");
                                user = new GroupMember();
                                user.setObjectId(SessionManager2.getInstance().getOrgId());
                                user.setId(cid);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(user);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }
}
