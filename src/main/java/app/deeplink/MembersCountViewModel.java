/*
 * Holds a member selection as keyed maps: "default" and selected users and teams, plus selected
 * Google and local contacts. setInitialMemberList2 resets the maps and seeds them from an existing
 * list. addMember and removeMember then edit them, after unwrapping ContactInfo and ContactItem
 * wrappers. fetchAllUsers2 merges the maps, expands the selected teams into users through
 * TeamMemberManager and records the total. getSelectedParcelables wraps every entry for passing
 * on. Users are keyed by user id, teams by team id, Google contacts by email and local contacts by
 * phone number, so a repeated key replaces the earlier entry.
 */
package app.deeplink;

import android.app.Application;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import app.binder.model.BoardUser;
import app.binder.model.TeamGroup;
import app.callback.BinderController;
import app.callback.Callback;
import app.board.TeamMemberManager;
import contacts.ContactItem;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MembersCountViewModel extends AndroidViewModel {
    /**
     * Filled only from non-team BoardUsers in the initial list; addMember never puts anything
     * here.
     */
    private final Map<String, BoardUser> defaultUsers = new HashMap<>();
    private final Map<String, UserBase> selectedUsers = new HashMap<>();
    private final Map<String, GoogleContact> selectedGoogleContacts = new HashMap<>();
    private final Map<String, LocalContact> selectedLocalContacts = new HashMap<>();
    /**
     * Initial teams whose id is neither the current user's nor the org's, as judged by
     * isForeignTeam.
     */
    private final Map<String, TeamGroup> defaultTeams = new HashMap<>();
    /**
     * Initial teams whose id matches the current user or the org, plus every team added later.
     */
    private final Map<String, TeamGroup> selectedTeams = new HashMap<>();
    private final TeamMemberManager userService;
    private final BinderController orgInfo;
    private final String orgId;
    private final String currentUserId;

    /**
     * Set only by fetchAllUsers2. It is 0 before the first fetch and again after clearAll.
     */
    private int totalUsers;

    /**
     * Org id and current user id are read once here, so orgInfo and its binder info must be
     * non-null when the model is built.
     */
    public MembersCountViewModel(@NonNull Application application,
                                 BinderController orgInfo,
                                 TeamMemberManager teamMemberManager) {
        super(application);
        this.orgInfo = orgInfo;
        this.userService = teamMemberManager;
        orgId = orgInfo.getOrgId();
        currentUserId = orgInfo.getBinderInfo().getUserId();
    }

    /**
     * Empties every map and resets the count, so a fresh setInitialMemberList2 call replaces the
     * earlier state instead of merging with it.
     */
    private void clearAll() {
        defaultUsers.clear();
        defaultTeams.clear();
        selectedUsers.clear();
        selectedTeams.clear();
        selectedGoogleContacts.clear();
        selectedLocalContacts.clear();
        totalUsers = 0;
    }

    private boolean isForeignTeam(TeamGroup team) {
        // Compares getId(), not the getTeamId() used as the map key, against the current user id
        // and the org id.
        String id = team.getId();
        return !id.equals(currentUserId) && !id.equals(orgId);
    }

    private void addTeam(TeamGroup team) {
        // put replaces any team already stored under the same id, so adding twice keeps one entry.
        selectedTeams.put(team.getTeamId(), team);
    }

    private void addUser(UserBase user) {
        selectedUsers.put(user.getUserId(), user);
    }

    private void addGoogleContact(GoogleContact contact) {
        selectedGoogleContacts.put(contact.getEmail(), contact);
    }

    private void addLocalContact(LocalContact contact) {
        selectedLocalContacts.put(contact.getPhoneNum(), contact);
    }

    private void removeTeam(TeamGroup team) {
        String teamId = team.getTeamId();
        // A team in defaultTeams also takes along each default user whose team id list holds only
        // this team. For example, a user with ["t1"] goes when t1 is removed, while ["t1","t2"] or
        // an empty list stays. Any other team is just dropped from selectedTeams.
        if (defaultTeams.containsKey(teamId)) {
            defaultTeams.remove(teamId);
            // Iterates a copy because the loop removes from defaultUsers, and removing during
            // iteration of the live values view would throw ConcurrentModificationException.
            List<BoardUser> defaultValues = new ArrayList<>(defaultUsers.values());
            for (BoardUser u : defaultValues) {
                List<String> teamIds = u.getTeamIds();
                if (teamIds != null && teamIds.size() == 1 && teamId.equals(teamIds.get(0))) {
                    defaultUsers.remove(u.getUserId());
                }
            }
        } else {
            selectedTeams.remove(teamId);
        }
    }

    /**
     * A non-team BoardUser is removed from defaultUsers and selectedUsers. Every other user is
     * removed from selectedUsers.
     */
    private void removeUser(UserBase user) {
        if (user instanceof BoardUser && !((BoardUser) user).isTeamUser()) {
            defaultUsers.remove(user.getUserId());
            selectedUsers.remove(user.getUserId());
        } else {
            selectedUsers.remove(user.getUserId());
        }
    }

    private void removeGoogleContact(GoogleContact contact) {
        selectedGoogleContacts.remove(contact.getEmail());
    }

    private void removeLocalContact(LocalContact contact) {
        selectedLocalContacts.remove(contact.getPhoneNum());
    }

    /**
     * Unwraps ContactInfo to its item or ContactItem to its entity, then routes by type. A
     * team-user BoardUser removes its whole team, and an object of any other type is ignored.
     */
    public void removeMember(Object member) {
        if (member instanceof ContactInfo) {
            member = ((ContactInfo) member).getItem();
        } else if (member instanceof ContactItem) {
            member = ((ContactItem) member).getEntity();
        }
        if (member instanceof UserBase) {
            if (member instanceof BoardUser) {
                BoardUser boardUser = (BoardUser) member;
                if (boardUser.isTeamUser()) {
                    removeTeam(boardUser.getTeam());
                } else {
                    removeUser(boardUser);
                }
            } else {
                removeUser((UserBase) member);
            }
        } else if (member instanceof TeamGroup) {
            removeTeam((TeamGroup) member);
        } else if (member instanceof GoogleContact) {
            removeGoogleContact((GoogleContact) member);
        } else if (member instanceof LocalContact) {
            removeLocalContact((LocalContact) member);
        }
    }

    /**
     * Mirrors removeMember, but only ever writes to the selected maps. A team-user BoardUser adds
     * its team rather than the user.
     */
    public void addMember(Object member) {
        if (member instanceof ContactInfo) {
            member = ((ContactInfo) member).getItem();
        } else if (member instanceof ContactItem) {
            member = ((ContactItem) member).getEntity();
        }
        if (member instanceof UserBase) {
            if (member instanceof BoardUser) {
                BoardUser boardUser = (BoardUser) member;
                if (boardUser.isTeamUser()) {
                    addTeam(boardUser.getTeam());
                } else {
                    addUser(boardUser);
                }
            } else {
                addUser((UserBase) member);
            }
        } else if (member instanceof TeamGroup) {
            addTeam((TeamGroup) member);
        } else if (member instanceof GoogleContact) {
            addGoogleContact((GoogleContact) member);
        } else if (member instanceof LocalContact) {
            addLocalContact((LocalContact) member);
        }
    }

    public void addMembers(List<?> list) {
        // A null or empty list does nothing.
        if (list != null && list.size() > 0) {
            for (Object member : list) {
                addMember(member);
            }
        }
    }

    public void setInitialMemberList2(Collection<?> members, Collection<TeamGroup> teams) {
        clearAll();
        if (members != null && members.size() > 0) {
            for (Object member : members) {
                // Only ContactInfo is unwrapped here; a ContactItem falls through every branch and
                // is ignored.
                if (member instanceof ContactInfo) {
                    member = ((ContactInfo) member).getItem();
                }
                if (member instanceof UserBase) {
                    UserBase user = (UserBase) member;
                    // BoardUsers are taken whatever their deleted flag, but any other UserBase is
                    // stored only when not deleted.
                    if (user instanceof BoardUser) {
                        BoardUser boardUser = (BoardUser) member;
                        if (boardUser.isTeamUser()) {
                            TeamGroup team = boardUser.getTeam();
                            String teamId = team.getTeamId();
                            if (isForeignTeam(team)) {
                                defaultTeams.put(teamId, team);
                            } else {
                                selectedTeams.put(teamId, team);
                            }
                        } else {
                            String userId = boardUser.getUserId();
                            // A default user is not kept among the selected users
                            selectedUsers.remove(userId);
                            defaultUsers.put(userId, boardUser);
                        }
                    } else if (!user.isDeleted()) {
                        selectedUsers.put(user.getUserId(), user);
                    }
                } else if (member instanceof TeamGroup) {
                    TeamGroup team = (TeamGroup) member;
                    String teamId = team.getTeamId();
                    if (isForeignTeam(team)) {
                        defaultTeams.put(teamId, team);
                    } else {
                        selectedTeams.put(teamId, team);
                    }
                } else if (member instanceof GoogleContact) {
                    GoogleContact gc = (GoogleContact) member;
                    selectedGoogleContacts.put(gc.getEmail(), gc);
                } else if (member instanceof LocalContact) {
                    LocalContact lc = (LocalContact) member;
                    selectedLocalContacts.put(lc.getPhoneNum(), lc);
                }
            }
        }

        // Extra teams are sorted the same way as teams found in members. A team given twice stays
        // once because of the id key.
        if (teams != null) {
            for (TeamGroup t : teams) {
                String teamId = t.getTeamId();
                if (isForeignTeam(t)) {
                    defaultTeams.put(teamId, t);
                } else {
                    selectedTeams.put(teamId, t);
                }
            }
        }
        // Counts are logged using the library's {} placeholders.
        Log.v("MembersCountViewModel", "setInitialMemberList(), default users num={}, default teams num={}, selected users num={}, selected teams num={}, selected google contacts num={}, selected local contacts num={}",
                defaultUsers.size(), defaultTeams.size(), selectedUsers.size(), selectedTeams.size(), selectedGoogleContacts.size(), selectedLocalContacts.size());
    }

    public void fetchAllUsers2(Callback<Map<String, Object>> callback) {
        Log.v("MembersCountViewModel", "fetchAllUsers()");
        // Default users go in first, so a selected user with the same id overwrites its entry.
        // Contacts share the key space, using email and phone number as keys.
        Map<String, Object> allUsers = new HashMap<>(defaultUsers);
        allUsers.putAll(selectedUsers);
        allUsers.putAll(selectedGoogleContacts);
        allUsers.putAll(selectedLocalContacts);
        Log.v("MembersCountViewModel", "Default users num={}, selected users num={}, selected teams num={}, selected google contacts num={}, selected local contacts num={}",
                defaultUsers.size(), selectedUsers.size(), selectedTeams.size(), selectedGoogleContacts.size(), selectedLocalContacts.size());
        // Only selectedTeams are expanded into users; defaultTeams are never fetched here. With no
        // selected teams, the callback runs before this method returns.
        if (selectedTeams.size() > 0) {
            userService.fetchMembersForTeams(selectedTeams.values(), new Callback<Map<String, UserBase>>() {
                @Override
                public void onCompleted(Map<String, UserBase> result) {
                    // allUsers already contains default users and selected users
                    for (UserBase user : result.values()) {
                        if (!user.isDeleted()) {
                            allUsers.put(user.getUserId(), user);
                        }
                    }
                    // The count is stored before the callback runs, so getTotalUsers inside the
                    // callback sees the new value.
                    totalUsers = allUsers.size();
                    Log.d("MembersCountViewModel", "Total users num={}", totalUsers);
                    if (callback != null) {
                        callback.onCompleted(allUsers);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // On failure totalUsers keeps its earlier value and the error is passed on.
                    Log.d("MembersCountViewModel", "fetchMembersForTeams() failed, code={}, msg={}", errorCode, errorMsg);
                    if (callback != null) {
                        callback.onError(errorCode, errorMsg);
                    }
                }
            });
        } else {
            totalUsers = allUsers.size();
            Log.d("MembersCountViewModel", "Total users num={}", totalUsers);
            if (callback != null) {
                callback.onCompleted(allUsers);
            }
        }
    }

    /**
     * Entries come in group order: default users as BinderMemberVO, selected users as
     * UserObjectVO, both team maps as UserTeamVO, then the contacts wrapped as they are. Order
     * inside each group follows HashMap iteration and is unspecified.
     */
    public Collection<Parcelable> getSelectedParcelables() {
        Collection<Parcelable> list = new ArrayList<>();
        for (BoardUser user : defaultUsers.values()) {
            list.add(Parcels.wrap(BinderMemberVO.from(user)));
        }
        for (UserBase user : selectedUsers.values()) {
            list.add(Parcels.wrap(UserObjectVO.from(user)));
        }
        for (TeamGroup team : defaultTeams.values()) {
            list.add(Parcels.wrap(UserTeamVO.from(team)));
        }
        for (TeamGroup team : selectedTeams.values()) {
            list.add(Parcels.wrap(UserTeamVO.from(team)));
        }
        for (GoogleContact contact : selectedGoogleContacts.values()) {
            list.add(Parcels.wrap(contact));
        }
        for (LocalContact contact : selectedLocalContacts.values()) {
            list.add(Parcels.wrap(contact));
        }
        return list;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Drops all held selections when the ViewModel is destroyed.
        clearAll();
    }

    public int getTotalUsers() {
        // Value from the last finished fetchAllUsers2.
        return totalUsers;
    }

    public void fetchAllUsers(Callback<Map<String, Object>> callback) {
        // Same as fetchAllUsers2.
        fetchAllUsers2(callback);
    }

    public void setInitialMemberList(Collection<?> members, Collection<TeamGroup> teams) {
        // Same as setInitialMemberList2.
        setInitialMemberList2(members, teams);
    }
}
