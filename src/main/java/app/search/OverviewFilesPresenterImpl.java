/*
 * Gathers three search sources into one overview screen: matching files, pending actions, and a
 * count of completed e-sign items. It shows them together once every started load has reported.
 * Each load either takes the result getResults returns at once or waits for its callback,
 * depending on the refreshing flag. Every path ends in onLoadFinished, which counts down
 * pendingLoads and calls updateView at zero. setData registers the presenter on the EventBus and
 * cleanup unregisters it. While registered, payload events of type 124 copy a file into a binder,
 * and success or failure goes to the attached view.
 */
package app.search;

import android.os.Bundle;

import app.board.SessionManager;
import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.Callback;
import app.config2.ConfigManager;
import app.payload.ItemPayload;
import app.util.EntityFileUtil;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowFolder;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.mepsdk.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.parceler.Parcels;

public class OverviewFilesPresenterImpl implements OverviewFilesPresenter {

    private OverviewFilesView view;
    /**
     * File search items passed to showFiles, with files whose parent folder has type 20 removed.
     */
    private List<GlobalSearchInteractor.SearchItem> binderResults = new ArrayList<>();
    /**
     * Pending-action items after filterResults, passed to showActions.
     */
    private List<GlobalSearchInteractor.SearchItem> folderResults = new ArrayList<>();
    /**
     * Item count from the completed e-sign repo, zero when its list is null.
     */
    private int binderCount;

    private final SearchRepo fileRepo = SearchRepos.getFileRepo();
    private final SearchRepo pendingActionsRepo = SearchRepos.getPendingActionsRepo();
    private final SearchRepo completedESignRepo = SearchRepos.getCompletedESignRepo();

    /**
     * Copied from visibility; when false, each load also applies the result getResults returns
     * synchronously.
     */
    private boolean refreshing;
    /**
     * Countdown of outstanding loads; set again by onVisibilityChanged and by updateView.
     */
    private int pendingLoads = 3; // file, pending actions, completed e-sign
    /**
     * Does nothing unless extras exist, action_module is 6 and the wrapped entity is a
     * BinderFileVO; only the item and object ids are carried over into the new BinderFile.
     */
    private void copyFileToBinder(ItemPayload payload){
        Bundle bundle = payload.getExtras();
        if (bundle == null) {
            return;
        }
        if (bundle.getInt("action_module") == 6) {
            Object object = Parcels.unwrap(bundle.getParcelable("entity"));
            if (object instanceof BinderFileVO) {
                BinderFile binderFile = new BinderFile();
                final BinderFileVO file = (BinderFileVO) object;
                binderFile.setId(file.getItemId());
                binderFile.setObjectId(file.getObjectId());

                // The destination folder stays null when no BinderFolderVO extra is present.
                BinderFolderVO feedFolderVO = Parcels.unwrap(payload.getExtras().getParcelable("BinderFolderVO"));
                BinderFolder binderFolder = null;
                if (feedFolderVO != null) {
                    binderFolder = feedFolderVO.toBinderFolder();
                }
                // The payload tag must be a UserBinder; its board id is the upload target.
                UserBinder binder = (UserBinder) payload.getTag();
                boolean isSuppressFeed = ConfigManager.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
                final BinderFileInteractor fileInteractor = new BinderFileManager();

                Binder2 binder2 = new Binder2(binderFile.getObjectId());
                fileInteractor.signDocument(binder2, null, null);

                ArrayList<String> destFileNameList = bundle.getStringArrayList("arg_file_list");
                // The new name is made unique against the names in arg_file_list, so the copy does
                // not collide with an existing file in the destination.
                String newFileName = EntityFileUtil.buildUniqueName(binderFile.getName(), destFileNameList);
                // Uploads just this one file with its one generated name; the suppress-feed flag
                // comes from the config setting read above.
                fileInteractor.uploadFiles(Collections.singletonList(binderFile), binder.getBoardId(), binderFolder,
                        Collections.singletonList(newFileName), isSuppressFeed, false,
                        new Callback<List<BinderFile>>() {
                            @Override
                            public void onCompleted(List<BinderFile> binderFiles) {
                                // The view may have been detached before the upload returns, so
                                // both callbacks check it first.
                                if (view != null) {
                                    view.showCopySuccess();
                                }
                            }

                            @Override
                            public void onError(int code, String error) {
                                if (view != null) {
                                    view.showCopyError(code, error);
                                }
                            }
                        });
            }
        }
    }
    /**
     * An error still calls onLoadFinished, so a failed count never blocks the other two loads from
     * being shown.
     */
    private void loadBinderCount() {
        SearchRepo.SearchResult result = completedESignRepo.getResults(new Callback<SearchRepo.SearchResult>() {
            @Override
            public void onCompleted(SearchRepo.SearchResult response) {
                binderCount = response.items != null ? response.items.size() : 0;
                onLoadFinished();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                onLoadFinished();
            }
        });
        // With refreshing false, the synchronous result is used straight away and counted as
        // finished.
        if (!refreshing) {
            binderCount = result.items != null ? result.items.size() : 0;
            onLoadFinished();
        }
    }
    /**
     * An empty or null page finishes the load directly; a non-empty page goes through
     * onBinderResults for filtering and possible paging.
     */
    private void loadBinderResults() {
        SearchRepo.SearchResult result = fileRepo.getResults(new Callback<SearchRepo.SearchResult>() {
            @Override
            public void onCompleted(SearchRepo.SearchResult response) {
                if (response.items == null || response.items.size() == 0) {
                    onLoadFinished();
                } else {
                    onBinderResults(response);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                onLoadFinished();
            }
        });
        if (!refreshing) {
            binderResults = result.items;
            onLoadFinished();
        }
    }

    /**
     * Replaces, rather than appends to, binderResults with this page's items. For example, a page
     * of 10 items with 5 of them in type-20 folders leaves 5. Because that is fewer than 6 and
     * hasMore is true, the next page is fetched, and its filtered items replace these.
     */
    private void onBinderResults(SearchRepo.SearchResult response) {
        binderResults = response.items;
        Iterator<GlobalSearchInteractor.SearchItem> iter = binderResults.iterator();
        while (iter.hasNext()) {
            GlobalSearchInteractor.SearchItem rs = iter.next();
            if (rs.getEntity() instanceof BinderFile) {
                BinderFile binderFile = (BinderFile) rs.getEntity();
                BinderFolder folder = binderFile.getParentFolder();
                // Files whose parent folder type is 20 are dropped from the file list.
                if (folder != null && folder.getFolderType() == 20) {
                    iter.remove();
                }
            }
        }
        // Paging continues until at least 6 items survive the filter or the repo reports no more
        // pages.
        if (binderResults.size() < 6 && response.hasMore) {
            //continue to load more
            loadMoreBinderResults();
        } else {
            onLoadFinished();
        }
    }

    /**
     * Each fetched page re-enters onBinderResults; an error ends this load.
     */
    private void loadMoreBinderResults() {
        fileRepo.fetchMore(new Callback<SearchRepo.SearchResult>() {
            @Override
            public void onCompleted(SearchRepo.SearchResult response) {
                onBinderResults(response);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                onLoadFinished();
            }
        });
    }
    /**
     * Pending actions are filtered on every path; a null synchronous list becomes an empty list.
     */
    private void loadFolderResults() {
        SearchRepo.SearchResult result = pendingActionsRepo.getResults(new Callback<SearchRepo.SearchResult>() {
            @Override
            public void onCompleted(SearchRepo.SearchResult response) {
                if (response.items == null || response.items.size() == 0) {
                    onLoadFinished();
                } else {
                    onFolderResults(response);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                onLoadFinished();
            }
        });
        if (!refreshing) {
            folderResults = result.items != null ? filterResults(result.items)
                    : new ArrayList<GlobalSearchInteractor.SearchItem>();
            onLoadFinished();
        }
    }

    /**
     * Unlike the file list, this keeps fetching while hasMore is true, whatever the item count.
     * Each page's filtered items replace the previous ones.
     */
    private void onFolderResults(SearchRepo.SearchResult response) {
        folderResults = filterResults(response.items);
        if (response.hasMore) {
            //continue to load more
            loadMoreFolderResults();
        } else {
            onLoadFinished();
        }
    }

    private void loadMoreFolderResults() {
        pendingActionsRepo.fetchMore(new Callback<SearchRepo.SearchResult>() {
            @Override
            public void onCompleted(SearchRepo.SearchResult response) {
                onFolderResults(response);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                onLoadFinished();
            }
        });
    }

    /**
     * Each call removes one outstanding load; only the call that brings the count to exactly 0
     * updates the view.
     */
    private void onLoadFinished() {
        pendingLoads--;
        if (pendingLoads == 0) {
            updateView();
        }
    }

    /**
     * Removes items from the given list in place and returns that same list.
     */
    private List<GlobalSearchInteractor.SearchItem> filterResults(List<GlobalSearchInteractor.SearchItem> searchItems) {
        for (Iterator<GlobalSearchInteractor.SearchItem> it = searchItems.iterator(); it.hasNext(); ) {
            GlobalSearchInteractor.SearchItem item = it.next();
            EntityBase entityBase = item.getEntity();
            // The entity's object id is wrapped in a Binder2. A standard-type binder whose last
            // workflow has status 30 is removed before any type checks. Items with a null entity
            // skip this check and match no type below, so they are kept.
            if (entityBase != null) {
                Binder2 binder = new Binder2(entityBase.getObjectId());
                if (binder.isStandardType()) {
                    WorkflowFolder workflowFolder = binder.getLastWorkflow();
                    if (workflowFolder != null && workflowFolder.getStatus() == 30) {
                        it.remove();
                        continue;
                    }
                }
            }

            // Only signatures that are neither completed nor in progress stay in the list.
            if (item.getEntity() instanceof SignatureFile) {
                if (!((SignatureFile) item.getEntity()).isCompleted() && !((SignatureFile) item.getEntity()).isInProgress()) {
                    continue;
                } else {
                    it.remove();
                }
            } else if (item.getEntity() instanceof TaskEntity) {
                // Tasks stay only while neither deleted nor completed; for example, a task that is
                // not deleted but is completed is removed.
                if (!((TaskEntity) item.getEntity()).isDeleted() && !((TaskEntity) item.getEntity()).isCompleted()) {
                    continue;
                } else {
                    it.remove();
                }

            } else if (item.getEntity() instanceof BinderTransaction) {
                // Transactions are removed once finished or deleted; entities of other types are
                // kept.
                if (((BinderTransaction) item.getEntity()).isFinished() || ((BinderTransaction) item.getEntity()).isDeleted()) {
                    it.remove();
                }
            }
        }
        return searchItems;
    }

    /**
     * Shows all three results together only while a view is attached.
     */
    private void updateView() {
        if (view != null) {
            view.hideProgress();
            view.showFiles(binderResults);
            view.showActions(folderResults, binderCount);
            // Resets the countdown for the next round; this reset happens only when a view is
            // attached.
            pendingLoads = 3;
        }
    }

    /**
     * Progress is shown only when the screen becomes visible, but the loads run on every call.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        if (view != null && visible) {
            view.showProgress();
        }
        // Set before starting the loads, because each load reads it to decide whether to use the
        // synchronous result.
        refreshing = visible;
        boolean isPersonalEnvironment = SessionManager.getInstance().getSessionInfo().getGroup().isLocal();

        // In a local group only the file search runs, so the countdown starts at 1 instead of 3.
        if (isPersonalEnvironment) {
            pendingLoads = 1;
            loadBinderResults();
        } else {
            pendingLoads = 3;
            loadBinderResults();
            loadFolderResults();
            loadBinderCount();
        }
    }

    /**
     * Unregisters from the EventBus, then cleans up every SearchRepo, including the three this
     * presenter uses.
     */
    @Override
    public void cleanup() {
        EventBus.getDefault().unregister(this);
        SearchRepos.cleanupAll();
    }

    @Override
    public void attachView(OverviewFilesView overviewFilesView) {
        view = overviewFilesView;
    }

    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Ignores its argument; registering here makes this presenter receive ItemPayload events until
     * cleanup.
     */
    @Override
    public void setData(Void aVoid) {
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onSubscribeEvent(ItemPayload data) {
        // Only type 124 is handled; payloads of any other type are ignored.
        switch (data.getType()) {
            case 124:
                copyFileToBinder(data);
                break;
        }
    }
}
