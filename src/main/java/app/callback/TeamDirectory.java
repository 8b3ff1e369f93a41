/*
 * Keeps a cache of teams keyed by id, filled from a server list of groups and kept current by a
 * subscription. subscribeTeams drops any earlier subscription and the cache, sends the first reply
 * through handleRetrieveTeamsResponse and later pushes through handleTeamsUpdate, which reports
 * changes to the TeamListener. fetchTeams fills the same cache from a one-off request. Member
 * lookups by id or phone scan the members of the cached teams. Reads and writes of the map hold
 * the lock on teamsById, except for the values view handed to callbacks.
 */
package app.callback;

import android.telephony.PhoneNumberUtils;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;
import app.binder.model.OrgInfo;
import app.binder.model.TeamGroup;
import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import meeting.sdk.BinderSdk;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TeamDirectory implements TeamProvider {
    private static final String TAG = "h4";
    /**
     * Shared between SDK callbacks and lookup calls; the map object itself serves as the lock.
     */
    private final Map<String, TeamGroup> teamsById = new HashMap<>();
    private TeamListener listener;
    /**
     * Request id of the current subscription, null or empty when there is none.
     */
    private String subscribeRequestId;
    private BinderSdk binderSdk;

    public TeamDirectory() {
        binderSdk = LoggerProvider.getInstance();
    }

    /**
     * A null response returns without calling the callback at all. Only groups whose TeamGroup
     * reports type 10 are cached, and existing entries are kept rather than cleared. On success
     * the callback gets the map's live values view, not a copy, so later cache changes show
     * through it.
     */
    private void handleRetrieveTeamsResponse(ApiResponse response, Callback<Collection<TeamGroup>> callback) {
        Log.i(TAG, "handelRetrieveTeamsResponse(), response={}", response);
        if (response == null) {
            return;
        }

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> teams = data.getDataList("groups");
                if (teams != null) {
                    for (ResponseData team : teams) {
                        String teamId = team.getString("id");
                        TeamGroup all = new TeamGroup(binderSdk.getServerUrl(), teamId);
                        if (all.getGroupType() == 10) {
                            synchronized (teamsById) {
                                teamsById.put(teamId, all);
                            }
                        }
                    }
                }
            }

            // Success still completes when the payload or its groups list is missing, passing
            // whatever the cache already holds.
            if (callback != null) {
                callback.onCompleted(teamsById.values());
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Applies pushed changes; a failed or null response is ignored without notifying anyone.
     */
    private void handleTeamsUpdate(ApiResponse response) {
        Log.i(TAG, "handleTeamsUpdate(), response={}", response);
        if (response == null) {
            return;
        }
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<TeamGroup> added = null;
            List<TeamGroup> updated = null;
            List<TeamGroup> deleted = null;
            ResponseData data = response.getData();
            List<ResponseData> teams = data != null ? data.getDataList("groups") : null;
            if (teams != null) {
                for (ResponseData team : teams) {
                    String teamId = team.getString("id");
                    String operation = team.getString("operation");
                    // ADD reuses a cached entry for the id or creates one, with no type-10 check,
                    // and reports it as added either way.
                    if ("ADD".equals(operation)) {
                        TeamGroup team2;
                        synchronized (teamsById) {
                            team2 = teamsById.get(teamId);
                            if (team2 == null) {
                                team2 = new TeamGroup(binderSdk.getServerUrl(), teamId);
                                teamsById.put(teamId, team2);
                            }
                        }
                        if (added == null) {
                            added = new ArrayList<>();
                        }
                        added.add(team2);
                    } else if ("UPDATE".equals(operation)) {
                        TeamGroup team2;
                        synchronized (teamsById) {
                            team2 = teamsById.get(teamId);
                        }
                        if (team2 != null) {
                            if (updated == null) {
                                updated = new ArrayList<>();
                            }
                            updated.add(team2);
                        }
                    } else if ("DELETE".equals(operation)) {
                        TeamGroup team2;
                        synchronized (teamsById) {
                            team2 = teamsById.remove(teamId);
                        }
                        if (team2 != null) {
                            if (deleted == null) {
                                deleted = new ArrayList<>();
                            }
                            deleted.add(team2);
                        }
                    }
                }
            }

            // Listener calls go out after the whole batch, in the order added, updated, deleted,
            // and only for non-empty lists. For A as ADD, B as UPDATE while uncached and C as
            // DELETE while cached, the listener gets onTeamsAdded with A and onTeamsDeleted with
            // C, and no onTeamsUpdated.
            if (listener != null) {
                if (added != null && !added.isEmpty()) {
                    listener.onTeamsAdded(added);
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

    /**
     * Does nothing when no id is held, so a repeated call has no effect.
     */
    private void unsubscribeTeams() {
        if (!StringUtils.isEmpty(subscribeRequestId)) {
            binderSdk.removeDeviceToken(subscribeRequestId);
            subscribeRequestId = null;
        }
    }

    /**
     * Throws IllegalStateException when the SDK is missing. The handler registered under the new
     * id sends onExecute replies to the callback and onResponse replies to handleTeamsUpdate.
     */
    @Override
    public void subscribeTeams(Callback<Collection<TeamGroup>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // The old subscription and the cache are dropped before the new id is made, so the cache
        // starts empty for the new list.
        unsubscribeTeams();
        synchronized (teamsById) {
            teamsById.clear();
        }

        subscribeRequestId = UUID.randomUUID().toString();
        binderSdk.fetchBinder(subscribeRequestId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onExecute(ApiResponse response, String requestId) {
                handleRetrieveTeamsResponse(response, callback);
            }

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleTeamsUpdate(response);
            }
        });

        // The request carries the same id the handler was registered under.
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(subscribeRequestId);
        req.setSubscribe(true);
        req.setTarget(binderSdk.getServerUrl());
        req.addParam("property", "groups");
        Log.v(TAG, "subscribe(), request={}", req);
        binderSdk.setTransferListener(req);
    }

    /**
     * A one-off list with no subscription; it still fills the shared cache, adding to what is
     * already there rather than replacing it.
     */
    @Override
    public void fetchTeams(Callback<Collection<TeamGroup>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setTarget(binderSdk.getServerUrl());
        req.addParam("property", "groups");
        Log.v(TAG, "retrieveTeams(), request={}", req);
        binderSdk.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleRetrieveTeamsResponse(response, callback);
            }
        });
    }

    /**
     * Returns the first cached member whose user id matches, or null for an empty id or no match.
     * Teams are scanned in HashMap order, which is unspecified, so a user who is in several teams
     * may be returned from any of them.
     */
    @Override
    public UserBase findMemberById(String userId) {
        if (StringUtils.isEmpty(userId)) {
            return null;
        }

        if (teamsById != null) {
            synchronized (teamsById) {
                Collection<TeamGroup> teams = teamsById.values();
                if (teams != null) {
                    for (TeamGroup team : teams) {
                        List<OrgInfo> users = team.getMembers();
                        if (users != null) {
                            for (OrgInfo info : users) {
                                if (StringUtils.isEqual(info.getUserId(), userId)) {
                                    return info;
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Compares the number with each member's mobile, work and extension numbers, in that order,
     * using PhoneNumberUtils.compare, which ignores formatting differences; the first matching
     * member wins.
     */
    @Override
    public UserBase findMemberByPhone(String phone) {
        if (StringUtils.isEmpty(phone)) {
            return null;
        }

        if (teamsById != null) {
            synchronized (teamsById) {
                Collection<TeamGroup> teams = teamsById.values();
                if (teams != null) {
                    for (TeamGroup team : teams) {
                        List<OrgInfo> users = team.getMembers();
                        if (users != null) {
                            for (OrgInfo info : users) {
                                if (PhoneNumberUtils.compare(phone, info.getMobilePhoneNumber())
                                        || PhoneNumberUtils.compare(phone, info.getWorkPhoneNumber())
                                        || PhoneNumberUtils.compare(phone, info.getExtensionPhoneNumber())) {
                                    return info;
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Ends the subscription but keeps the cached teams and the listener.
     */
    @Override
    public void cleanup() {
        unsubscribeTeams();
    }

    @Override
    public void setListener(TeamListener listener) {
        this.listener = listener;
    }
}
