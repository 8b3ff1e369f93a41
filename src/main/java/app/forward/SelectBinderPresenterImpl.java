/*
 * Fetches the user's binders from a UserBinderInteractor and pushes them to the attached
 * SelectBinderView. When the org config reports public boards, it merges in extra binders. Calls
 * follow an order. setData creates the binder repository and, for public-board orgs, a
 * RoutingChannelInteractor that watches the org id. attachView then registers for binder add and
 * remove events and starts a refresh, and cleanup releases both. The merge pairs each loaded
 * BinderEntity with org-manager binders by board id. The static helpers filter collections in
 * place for the fragment.
 */
package app.forward;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.util.Log;

import app.board.SessionManager;
import app.callback.Callback;
import app.callback.ItemSource;
import app.callback.ProfileInteractorImpl;
import app.callback.RoutingChannelInteractor;
import app.callback.UserBinderInteractor;
import app.callback.UserBinderInteractorImpl;
import app.binder.model.BinderEntity;
import app.payload.ItemPayload;
import app.util.BinderUtil2;
import app.util.UrlUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SelectBinderPresenterImpl extends BasePresenter<SelectBinderView, Void>
        implements SelectBinderPresenter, UserBinderInteractor.UserBinderListener {

    private static final String TAG = "e";
    private UserBinderInteractor binderRepository;

    /**
     * Null unless setData found a public-board org.
     */
    private ItemSource flowRepository;

    /**
     * Removes only the first binder whose board id matches, then stops. A null collection or an
     * empty id only logs. Example: ids [a, b, a] with boardId a leave [b, a].
     */
    public static void removeCurrentBinder(Collection<UserBinder> binders, String boardId) {
        if (binders == null || TextUtils.isEmpty(boardId)) {
            Log.w(TAG, "removeCurrentBinder: ignored!");
            return;
        }

        Iterator<UserBinder> iterator = binders.iterator();
        while (iterator.hasNext()) {
            UserBinder binder = iterator.next();
            if (!TextUtils.isEmpty(boardId)
                    && TextUtils.equals(binder.getBoardId(), boardId)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Removes every binder whose isBoardType100 is true, through Iterator.remove on the given
     * collection.
     */
    public static void removeFlowConversationBinders(Collection<UserBinder> binders) {
        if (binders == null) {
            Log.w(TAG, "removeFlowConversationBinders: ignored!");
            return;
        }

        Iterator<UserBinder> iterator = binders.iterator();
        while (iterator.hasNext()) {
            UserBinder binder = iterator.next();
            if (binder.isBoardType100()) {
                iterator.remove();
            }
        }
    }

    /**
     * Keeps a binder only if isSelectable passes and hasActiveMemberInList is false; for action
     * ids 124 and 125, channel binders are dropped too. Example: a selectable channel binder with
     * no active member stays for action id 0 but is removed for 124.
     */
    public static void removeReadOnlyBinders(Collection<UserBinder> binders, int actionId) {
        if (binders == null) {
            Log.w(TAG, "removeReadOnlyBinders: ignored!");
            return;
        }

        Iterator<UserBinder> iterator = binders.iterator();
        while (iterator.hasNext()) {
            UserBinder binder = iterator.next();
            if (!isSelectable(binder) || BinderUtil2.hasActiveMemberInList(binder)) {
                iterator.remove();
            } else if ((actionId == 124
                    || actionId == 125)
                    && BinderUtil2.isChannelBinder(binder)) {
                iterator.remove();
            }
        }
    }

    @Override
    public void createBinder(String title) {
        // Passes the title to fetchUserBinderById. Success reaches the view as onBinderCreated and
        // failure as onCreateBinderError, and progress is hidden in both cases.
        showProgress();

        binderRepository.fetchUserBinderById(title, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                Log.i(TAG, "onCompleted called with: response = {}", binder);
                hideProgress();
                SelectBinderPresenterImpl.this.view.onBinderCreated(binder);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, errorMsg);
                hideProgress();
                SelectBinderPresenterImpl.this.view.onCreateBinderError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // The null checks let cleanup run more than once. After it, fetches need setData to run
        // again first.
        if (binderRepository != null) {
            binderRepository.cleanup();
            binderRepository = null;
        }
        if (flowRepository != null) {
            flowRepository.cleanup();
            flowRepository = null;
        }
    }

    @Override
    public void openBinder(final UserBinder selectedBinder, Bundle bundle) {
        // A null binder is only logged. bundle must be non-null: its ARG_ACTION_ID (0 if absent)
        // and the whole bundle go into an ItemPayload posted on the default EventBus.
        if (selectedBinder == null) {
            Log.w(TAG, "onBoardSelected: invalid binder!");
            return;
        }
        ItemPayload payload = new ItemPayload(selectedBinder, bundle.getInt(SelectBinderFragment.ARG_ACTION_ID));
        payload.setData(bundle);
        org.greenrobot.eventbus.EventBus.getDefault().post(payload);
    }

    @Override
    public void setData(Void aVoid) {
        binderRepository = createRepository();
        // Public-board orgs also get a channel interactor that watches the org's items, which the
        // merge later reads.
        if (SessionManager.getInstance().getSessionInfo().getOrgConfig().isOrgPublicBoard()) {
            flowRepository = new RoutingChannelInteractor();
            flowRepository.watchItems(ProfileInteractorImpl.getInstance().getOrgId(), null);
        }
    }

    @Override
    public void attachView(SelectBinderView view) {
        super.attachView(view);
        // Progress is shown before the first refresh, and refreshBinders hides it when it reports
        // back.
        SelectBinderPresenterImpl.this.view.showProgress();
        binderRepository.addListener(this);
        // Action id 0 means the 115/180 merge skip never applies to this first load.
        refreshBinders(0);
    }

    /**
     * Requires a non-null binder that isLargeGroupBinder accepts and that is not social-suspended.
     */
    public static boolean isSelectable(UserBinder binder) {
        return binder != null && BinderUtil2.isLargeGroupBinder(binder) && !binder.isSocialSuspended();
    }

    @Override
    public void loadBinders(final Callback<List<UserBinder>> callback) {
        // Unlike refreshBinders, this uses fetchUserBindersByState, keeps archived merged binders,
        // and hands the list to the callback rather than the view. An error on this fetch only
        // logs, and the callback is not called.
        binderRepository.fetchUserBindersByState(true, new Callback<Collection<UserBinder>>() {

            @Override
            public void onCompleted(Collection<UserBinder> binders) {
                if (SessionManager.getInstance().getSessionInfo().getOrgConfig().isOrgPublicBoard()) {
                    if (flowRepository != null) {
                        flowRepository.loadCompletedItems(new Callback<List<BinderEntity>>() {
                            @Override
                            public void onCompleted(List<BinderEntity> response) {
                                List<UserBinder> flowBinders = SessionManager.getInstance().getOrgManager().retrieve();
                                // A new list, so appending leaves the fetched collection
                                // untouched.
                                List<UserBinder> result = new ArrayList<>(binders);
                                if (response != null && flowBinders != null) {
                                    // Each org binder whose board id equals an entity's binder id
                                    // is appended after the repository binders.
                                    for (BinderEntity entity : response) {
                                        for (UserBinder binder : flowBinders) {
                                            if (UrlUtils.equalsNullSafe(entity.getBinderId(), binder.getBoardId())) {
                                                result.add(binder);
                                            }
                                        }
                                    }
                                }
                                if (callback != null) {
                                    callback.onCompleted(result);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                // A failed merge still delivers the unmerged list.
                                if (callback != null) {
                                    callback.onCompleted(new ArrayList<>(binders));
                                }
                            }
                        });
                    }
                } else {
                    if (callback != null) {
                        callback.onCompleted(new ArrayList<>(binders));
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "Error when retrieveBinders: errorCode = {}, message = {}",
                        errorCode, errorMessage);
            }
        });
    }

    @Override
    public void onUserBindersAdded(List<UserBinder> binders) {
        // Additions and removals refresh with action id 0; updates are ignored.
        refreshBinders(0);
    }

    @Override
    public void onUserBindersUpdated(List<UserBinder> binders) {
        // do nothing for now.
    }

    @Override
    public void onUserBindersRemoved(List<UserBinder> binders) {
        refreshBinders(0);
    }

    @Override
    public void refreshBinders(final int actionId) {
        binderRepository.fetchAllUserBinders(true, new Callback<Collection<UserBinder>>() {

            @Override
            public void onCompleted(Collection<UserBinder> binders) {
                // Merging is skipped for action ids 115 and 180, or when the org has no public
                // boards. Example: action id 115 shows the repository binders as fetched.
                if (SessionManager.getInstance().getSessionInfo().getOrgConfig().isOrgPublicBoard() &&
                        actionId != 115 &&
                        actionId != 180) {
                    if (flowRepository != null) {
                        flowRepository.loadCompletedItems(new Callback<List<BinderEntity>>() {
                            @Override
                            public void onCompleted(List<BinderEntity> response) {
                                List<UserBinder> flowBinders = SessionManager.getInstance().getOrgManager().retrieve();
                                List<UserBinder> result = new ArrayList<>(binders);
                                if (response != null && flowBinders != null) {
                                    for (BinderEntity entity : response) {
                                        for (UserBinder binder : flowBinders) {
                                            // Archived org binders are left out here, unlike in
                                            // loadBinders.
                                            if (UrlUtils.equalsNullSafe(entity.getBinderId(), binder.getBoardId()) &&
                                                    !binder.isArchived()) {
                                                result.add(binder);
                                            }
                                        }
                                    }
                                }
                                SelectBinderPresenterImpl.this.view.hideProgress();
                                SelectBinderPresenterImpl.this.view.showBinders(result);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                // A failed merge falls back to the unmerged binders.
                                SelectBinderPresenterImpl.this.view.hideProgress();
                                SelectBinderPresenterImpl.this.view.showBinders(binders);
                            }
                        });
                    }
                } else {
                    SelectBinderPresenterImpl.this.view.hideProgress();
                    SelectBinderPresenterImpl.this.view.showBinders(binders);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "Error when retrieveBinders: errorCode = {}, message = {}",
                        errorCode, errorMessage);
                // An outer failure only hides progress, and the list on screen stays as it was.
                SelectBinderPresenterImpl.this.view.hideProgress();
            }
        });
    }

    /**
     * setData gets the binder repository from here. The method is package-private and overridable.
     */
    UserBinderInteractor createRepository() {
        return new UserBinderInteractorImpl();
    }
}
