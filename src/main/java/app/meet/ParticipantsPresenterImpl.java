/*
 * Loads the members of a meeting binder for the participants screen, adds permission statuses or
 * merges them with rosters, and keeps presence current. setData must run first to create the
 * repository and services, then setRestartFlag, then attachView, which registers for presence and
 * binder events and requests the binder summary. Binder events and a failed summary fetch both
 * lead to applyMembers, which rebuilds the participants list and hands it to the view. Presence
 * pushes and presence queries update members and ask the view to redraw. detachView drops the view
 * and the presence listener, and cleanup releases the services.
 */
package app.meet;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import app.binder.client.SyncState;
import app.binder.model.BoardUser;
import app.binder.model.RosterParticipant;

import app.board.PresenceManager;
import app.board.SessionManager;

import app.callback.BinderApi;
import app.callback.BinderApi2;
import app.callback.BinderController;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.callback.MeetManager;
import app.callback.PresenceInteractor;
import app.callback.ProfileInteractorImpl;

import app.deeplink.MeetUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ParticipantsPresenterImpl implements ParticipantsPresenter, PresenceManager.PresenceUpdateListener {
    private static final String TAG = "c0";
    private BinderApi memberService;
    private BinderController rsvpService;
    private BinderApi2 binderManager;
    private UserBinder userBinder;
    private ParticipantsView view;
    private PresenceManager presenceManager = SessionManager.getInstance().getPresenceManager();
    /**
     * Set only in attachView; when true, applyMembers merges members with rosters instead of
     * fetching permissions.
     */
    private boolean restoreMode = false;
    /**
     * This very list is passed to showParticipants, and pushed presence changes write into its
     * members.
     */
    List<MemberItem> participants = new ArrayList<>();
    private boolean restartSupported = false;

    @Override
    public void attachView(ParticipantsView view) {
        this.view = view;
        presenceManager.addPresenceUpdateListener(this);
        // Restore mode applies only to an ended meeting: always when restart is not supported,
        // otherwise only once the scheduled end time has passed. Nothing here resets it, so once
        // set it stays on.
        if (this.userBinder != null &&
                this.userBinder.isMeetEnded()) {
            if (!restartSupported) {
                restoreMode = true;
            } else if(userBinder.getScheduledEndTime() < System.currentTimeMillis()) {
                restoreMode = true;
            }
        }
        // Each add, remove, update, sync start and load success reloads the whole member list; a
        // disconnect closes the screen.
        binderManager.addEventListener(new BinderApi2.BinderEventListenerAdapter() {
            @Override
            public void onEntitiesAddedEvent(List<BoardUser> memberInfoList) {
                loadMembers();
            }

            @Override
            public void onEntitiesRemovedEvent(List<BoardUser> memberInfoList) {
                loadMembers();
            }

            @Override
            public void onEntitiesUpdatedEvent(List<BoardUser> boardUsers) {
                loadMembers();
            }

            @Override
            public void onSyncStarted() {
                Log.d(TAG, "onBinderRSVPUpdated");
                loadMembers();
            }

            @Override
            public void onDisconnected() {
                Log.d(TAG, "onBinderDeleted");
                if (view != null) {
                    view.onClose();
                }
            }

            @Override
            public void onBinderLoadSuccess(boolean isOnline) {
                loadMembers();
            }
        });

        // Only the failure path builds the list here, starting from the binder's stored members.
        binderManager.fetchBinderSummary(userBinder, new Callback<SyncState>() {
            @Override
            public void onCompleted(SyncState syncState) {

            }

            @Override
            public void onError(int errorCode, String message) {
                final List<BoardUser> members = userBinder.getMemberInfo().getMembers();
                // The waiting room's users are a list of the board (rosters); the board users
                // among them are appended.
                binderManager.fetchAllPages(new Callback<List<RosterParticipant>>() {
                    @Override
                    public void onCompleted(List<RosterParticipant> waiting) {
                        List<BoardUser> waitingMembers = new ArrayList<>();
                        // A user is added when some roster entry has the same user id; the break
                        // stops at the first match, so each user is added at most once, and users
                        // with no id are skipped.
                        for (BoardUser user : userBinder.getMemberInfo().getUsers(true)) {
                            for (RosterParticipant roster : waiting) {
                                if (user.getUserId() != null && user.getUserId().equals(roster.getUserId())) {
                                    waitingMembers.add(user);
                                    break;
                                }
                            }
                        }
                        members.addAll(waitingMembers);
                        applyMembers(members);
                    }

                    @Override
                    public void onError(int code, String msg) {
                        // If the roster fetch fails, the stored members are shown without the
                        // waiting-room users.
                        applyMembers(members);
                    }
                });
            }
        });
    }

    /**
     * A failed fetch leaves the shown list unchanged, and after cleanup the null repository makes
     * this do nothing.
     */
    private void loadMembers() {
        if (binderManager != null) {
            binderManager.fetchBinders(new Callback<List<BoardUser>>() {
                @Override
                public void onCompleted(List<BoardUser> list) {
                    applyMembers(list);
                }

                @Override
                public void onError(int i, String s) {

                }
            });
        }
    }

    /**
     * In restore mode the list is replaced by members merged with the binder's rosters and shown
     * at once. Otherwise the existing list is cleared and refilled with one item per member, and
     * then permissions are fetched for their user ids. The view gets the list on both success and
     * failure, so a permission error only loses the statuses.
     */
    private void applyMembers(List<BoardUser> members) {
        if (restoreMode) {
            List<MemberItem> participants = MeetUtils.mergeContacts(members, userBinder.getMemberInfo().getRosters());
            this.participants = participants;
            if (view != null) {
                view.showParticipants(participants);
            }
        } else {
            this.participants.clear();
            List<String> userIds = new ArrayList<>();
            for (BoardUser user : members) {
                userIds.add(user.getUserId());
                MemberItem item = MemberItem.of(user);
                this.participants.add(item);
            }
            if (binderManager != null) {
                binderManager.fetchPermissions(userBinder, userIds, true, new Callback<Map<String, Integer>>() {
                    @Override
                    public void onCompleted(Map<String, Integer> permissionsMap) {
                        Log.d(TAG, "retrieveMembersRSVPStatus: {}", permissionsMap);
                        // Only members with a non-empty user id that appears in the map get a
                        // local status; the rest keep theirs.
                        for (BoardUser member : members) {
                            if (!TextUtils.isEmpty(member.getUserId())) {
                                Integer permission = permissionsMap.get(member.getUserId());
                                if (permission != null) {
                                    member.setLocalStatus(permission);
                                }
                            }
                        }
                        if (view != null) {
                            view.showParticipants(participants);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "retrieveMembersRSVPStatus: errorCode = {} message = {}", errorCode, message);
                        if (view != null) {
                            view.showParticipants(participants);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void removeMember(BoardUser member) {
        if (binderManager != null) {
            binderManager.updateEntity(member, new Callback<Void>() {
                @Override
                public void onCompleted(Void object) {
                    Log.d(TAG, "removeMember success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "removeMember errorCode{} message{}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void setData(UserBinder data) {
        memberService = createMemberService();
        rsvpService = ProfileInteractorImpl.getInstance();
        userBinder = data;
        binderManager = new BinderRepository();
    }

    /**
     * For each presence entry, the first participant with the same user id gets the new status.
     * The view is told once, with null, only if at least one member changed. Each entry's userId
     * must be non-null.
     */
    @Override
    public void onPresenceChanged(@NonNull Collection<PresenceInteractor.PresenceData> presenceDataCollection) {
        boolean changed = false;
        for (PresenceInteractor.PresenceData presenceData : presenceDataCollection) {
            for (MemberItem item : participants) {
                UserBase member = item.getMember();
                if (presenceData.userId.equals(member.getUserId())) {
                    member.setPresenceStatus(presenceData.status);
                    changed = true;
                    break;
                }
            }
        }

        if (changed && view != null) {
            view.onPresenceUpdated(null);
        }
    }

    @Override
    public void detachView() {
        this.view = null;
        presenceManager.removePresenceUpdateListener(this);
    }

    /**
     * Only items whose member is a UserBase are queried, and null or empty input does nothing. On
     * success the view gets back every item it asked about, including any filtered out.
     */
    @Override
    public void queryPresence(List<MemberItem> members) {
        if (members != null && members.size() > 0) {
            List<UserBase> userBases = new ArrayList<>();
            for (MemberItem item : members) {
                if (item.getMember() instanceof UserBase) {
                    userBases.add((UserBase) item.getMember());
                }
            }
            if (presenceManager != null) {
                presenceManager.queryPresenceForUsers(userBases, new Callback<Void>() {

                    @Override
                    public void onCompleted(Void response) {
                        Log.d(TAG, "queryPresenceStatus onCompleted.");
                        if (view != null) {
                            view.onPresenceUpdated(members);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, message);
                    }
                });
            }
        }

    }


    /**
     * Nulling the repository turns later loadMembers and removeMember calls into no-ops through
     * their null checks; attachView must not run after this, as it uses the repository unchecked.
     */
    @Override
    public void cleanup() {
        if (memberService != null) {
            memberService.cleanup();
            memberService = null;
        }
        if (rsvpService != null) {
            rsvpService = null;
        }
        if (binderManager != null) {
            binderManager.cleanup();
            binderManager = null;
        }

    }

    /**
     * Package-private factory for the member service that setData stores and cleanup releases.
     */
    BinderApi createMemberService() {
        return new MeetManager();
    }

    @Override
    public void setRestartFlag(boolean supportRestart) {
        this.restartSupported = supportRestart;
    }
}
