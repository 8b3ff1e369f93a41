/*
 * Loads group members per team through the BinderService2 given to the constructor and caches each
 * successful result by team id for the life of this object. fetchTeamMembers2 answers from the
 * cache when it can and otherwise loads and caches. fetchMembersForTeams runs it for every team
 * and merges all members into one map keyed by user id, reporting once after every team has
 * answered.
 */
package app.board;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.binder.model.GroupMember;
import app.binder.model.TeamGroup;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.util.Log;

import app.callback.BinderService2;
import app.callback.Callback;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class TeamMemberManager {
    private final BinderService2 teamMemberApi;
    /**
     * Team id to member list; entries are only added, never removed or refreshed.
     */
    private final Map<String, List<GroupMember>> teamMembersCache;

    public TeamMemberManager(@NonNull BinderService2 teamMemberApi) {
        this.teamMemberApi = teamMemberApi;
        teamMembersCache = new HashMap<>();
    }

    public void fetchTeamMembers2(TeamGroup team, @Nullable final Callback<List<GroupMember>> callback) {
        final String teamId = team.getTeamId();
        Log.d("MEPTeamManager", "fetchTeamMembers(), teamId={}", teamId);

        // A cache hit answers on the calling thread before returning, with no request made.
        if (teamMembersCache.containsKey(teamId)) {
            // team members is cached already
            if (callback != null) {
                List<GroupMember> oldTeamMembers = teamMembersCache.get(teamId);
                callback.onCompleted(oldTeamMembers);
            }
            return;
        }

        teamMemberApi.loadBindersByType(team, new Callback<List<GroupMember>>() {
            @Override
            public void onCompleted(List<GroupMember> teamMembers) {
                // Only a non-null result is cached; null or an error leaves no entry, so the next
                // call loads again.
                if (teamMembers != null) {
                    // update cache
                    teamMembersCache.put(teamId, teamMembers);
                }

                if (callback != null) {
                    callback.onCompleted(teamMembers);
                }
            }

            @Override
            public void onError(int error, String message) {
                // Errors go to the caller as they are and are not cached.
                if (callback != null) {
                    callback.onError(error, message);
                }
            }
        });
    }

    public void fetchMembersForTeams(Collection<TeamGroup> teamList, @Nullable final Callback<Map<String, UserBase>> callback) {
        Log.d("MEPTeamManager", "fetchTeamsMembers(), teamList size={}", teamList.size());
        // An empty team list completes at once with an empty map and no requests.
        if (teamList.size() > 0) {

            // One count per team; each answer, success or error, counts down once, and whichever
            // brings it to zero delivers the merged map.
            final CountDownLatch latch = new CountDownLatch(teamList.size());
            final Map<String, UserBase> userMap = new HashMap<>();

            for (TeamGroup team : teamList) {
                fetchTeamMembers2(team, new Callback<List<GroupMember>>() {

                    @Override
                    public void onCompleted(List<GroupMember> users) {
                        if (users != null) {
                            for (UserBase userBase : users) {
                                // A user in several teams is stored once, with the last team to
                                // answer supplying the entry.
                                userMap.put(userBase.getUserId(), userBase);
                            }
                        }

                        latch.countDown();
                        if (latch.getCount() == 0L) {
                            if (callback != null) {
                                callback.onCompleted(userMap);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        // An error only counts the team as done; the caller still gets onCompleted
                        // with members from the other teams. Example: three teams with one failing
                        // gives a map built from the other two.
                        latch.countDown();
                        if (latch.getCount() == 0L) {
                            if (callback != null) {
                                callback.onCompleted(userMap);
                            }
                        }
                    }
                });
            }
        } else {
            if (callback != null) {
                callback.onCompleted(new HashMap<String, UserBase>(0));
            }
        }
    }
}
