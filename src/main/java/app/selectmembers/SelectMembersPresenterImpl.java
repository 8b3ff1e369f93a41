/*
 * Loads a binder's members for the selection screen and keeps their presence status current.
 * setData must come first: it looks up the presence manager and creates the member repository and
 * the detail service. attachView registers for binder events and requests binder info; only the
 * resulting onBinderLoadSuccess starts loadContacts, which sorts the members, optionally adds
 * status details, hands them to the view and keeps them in loadedMembers for presence updates.
 * detachView drops the view and the presence listener, and cleanup releases the repository and the
 * service.
 */
package app.selectmembers;

import androidx.annotation.NonNull;

import app.binder.model.BoardUser;
import app.binder.model.GroupMember;
import app.board.PresenceManager;
import app.board.SessionManager;
import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.callback.BinderService2;
import app.callback.Callback;
import app.callback.PresenceInteractor;
import app.callback.TeamManager;
import app.util.UserNameUtil;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectMembersPresenterImpl implements
    SelectMembersPresenter, BinderApi2.BinderEventListener, PresenceManager.PresenceUpdateListener
{
    private static final String TAG = "g";
    private SelectMembersView view;
    private BinderApi2 binderApi;
    private PresenceManager presenceManager;
    private Binder2 binder;
    private BinderService2 binderService;
    private boolean excludeBots = true;
    private boolean fetchDetails = false;
    /**
     * Holds the same member objects given to the view, so status changes made in onPresenceChanged
     * show up when the view refreshes.
     */
    private List<UserBase> loadedMembers = new ArrayList<>();

    /**
     * Orders by group display name with String.compareTo, which is case-sensitive: "Zoe" sorts
     * before "adam" because uppercase letters compare lower.
     */
    private final Comparator<BoardUser> nameComparator = new Comparator<>() {
        @Override
        public int compare(BoardUser group1, BoardUser group2) {
            return UserNameUtil.getGroupDisplayName(group1).compareTo(UserNameUtil.getGroupDisplayName(group2));
        }
    };

    /**
     * Fetches details by user id and copies each matching status onto the member in place; on
     * error the list is still shown, only without the new statuses.
     */
    private void loadMemberDetails(List<BoardUser> members) {
        var  ids = new ArrayList<String>();
        for(var element: members) {
            ids.add(element.getUserId());
        }

        binderService.loadBindersByIds(ids, new Callback<List<GroupMember>>() {
            @Override
            public void onCompleted(List<GroupMember> resultSet) {
                for(var member: members) {
                    for(var detail: resultSet) {
                        // Only the first detail with the same user id is used; members with no
                        // match keep their current status.
                        if(member.getUserId().equals(detail.getUserId())) {
                            member.setStatus(detail.getStatus());
                            break;
                        }
                    }
                }
                if(view != null) {
                    view.hideProgress();
                    view.setListItems(members);
                }
            }

            @Override
            public void onError(int resultCode, String msg) {
                if(view != null) {
                    view.setListItems(members);
                    view.hideProgress();
                }
            }
        });
    }

    private void loadContacts() {
        if(binderApi != null) {
            if(view != null) {
                view.showProgress();
            }
            binderApi.fetchEntities(excludeBots, new Callback<List<BoardUser>>() {
                @Override
                public void onCompleted(List<BoardUser> value) {
                    // Removed users that are not disabled are added to the fetched entities, and
                    // the combined list is sorted before display.
                    List<BoardUser> removedUser = binder.getRemovedUsers();
                    List<BoardUser> entities = new ArrayList<>(value);
                    for(var entity: removedUser) {
                        if(!entity.isDisabled()) {
                            entities.add(entity);
                        }
                    }
                    Collections.sort(entities, nameComparator);

                    // With fetchDetails on, the view receives the list only after the detail
                    // request finishes.
                    if(fetchDetails) {
                        loadMemberDetails(entities);
                    } else if(view != null) {
                        view.setListItems(entities);
                    }

                    // Replaced on every load; presence updates search all of these
                    // entries.
                    loadedMembers.clear();
                    loadedMembers.addAll(entities);
                }

                @Override
                public void onError(int resultCode, String msg) {
                    // A failed fetch only clears progress; the list on screen is left as it was.
                    if(view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void setExcludeBots(boolean excludeBots) {
        this.excludeBots = excludeBots;
    }

    @Override
    public void setData(Binder2 binder) {
        presenceManager = SessionManager.getInstance().getPresenceManager();
        this.binder = binder;
        // The repository comes from createContactsSource, which code in this package can override.
        binderApi = createContactsSource();
        binderService = new TeamManager();
    }

    /**
     * Contacts are not fetched here; they load when onBinderLoadSuccess fires.
     */
    @Override
    public void attachView(SelectMembersView view) {
        this.view = view;

        // The request is made only when both the repository and the binder are present.
        if(binderApi != null && binder != null) {
            binderApi.addEventListener(this);
            binderApi.fetchBinderInfo(binder.getObjectId(), null);
        }

        // presenceManager comes from setData, which must have run before this call.
        presenceManager.addPresenceUpdateListener(this);
    }

    @Override
    public void onPresenceChanged(@NonNull Collection<PresenceInteractor.PresenceData> collection) {
        // Each presence entry updates the first loaded member with the same user id; the view is
        // redrawn once, and only if any member changed.
        boolean updated = false;
        for(var item: collection) {
            for(var member: loadedMembers) {
                if(item.userId.equals(member.getUserId())) {
                    member.setPresenceStatus(item.status);
                    updated = true;
                    break;
                }
            }
        }

        if(updated) {
            if(view != null) {
                view.refreshAdapter();
            }
        }

    }

    @Override
    public void detachView() {
        this.view = null;

        presenceManager.removePresenceUpdateListener(this);
    }

    @Override
    public void cleanup() {
        // Fields are nulled after cleanup, so a second call does nothing.
        if(binderApi != null) {
            binderApi.cleanup();
            binderApi = null;
        }

        if(binderService != null) {
            binderService.cleanup();
            binderService = null;
        }
    }

    BinderApi2 createContactsSource() {
        return new BinderRepository();
    }

    @Override
    public void onEntitiesAddedEvent(List<BoardUser> list) {

    }

    @Override
    public void onEntitiesRemovedEvent(List<BoardUser> list) {
    }

    @Override
    public void onEntitiesUpdatedEvent(List<BoardUser> list) {

    }

    @Override
    public void onEntityChanged(BoardUser entity, long binderId) {

    }

    @Override
    public void onCleared() {

    }

    @Override
    public void onRefreshed() {

    }

    @Override
    public void onRequestError(int errorCode, String msg) {
    }

    @Override
    public void onProgress(int totalRecords) {

    }

    @Override
    public void onRecordChanged(BinderApi2.BinderRecord record) {

    }

    @Override
    public void onSyncStarted() {

    }

    @Override
    public void onSyncCompleted() {
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onError2(int errorCode, String msg) {
    }

    /**
     * The only path that starts loadContacts.
     */
    @Override
    public void onBinderLoadSuccess(boolean isOnline) {
        loadContacts();
    }

    @Override
    public void onFailure(int resultCode, String errorMessage) {

    }

    /**
     * Progress is cleared whether the query succeeds or fails; success also redraws rows to show
     * the new statuses.
     */
    @Override
    public void queryPresence(List<BoardUser> members) {
        presenceManager.queryPresenceForUsers(members, new Callback<>() {
            @Override
            public void onCompleted(Void resultSet) {
                Log.d(TAG, "query presence status successfully.");
                if(view != null) {
                    view.refreshAdapter();
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int resultCode, String msg) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", resultCode, msg);
                if(view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void setFetchDetails(boolean fetchDetails) {
        this.fetchDetails = fetchDetails;
    }
}
