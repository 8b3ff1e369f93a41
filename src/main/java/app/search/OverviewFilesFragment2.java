/*
 * Builds a screen with a header and a horizontal files list, plus a vertical actions list, driven
 * by an OverviewFilesPresenterImpl created in onCreate and attached once the lazy view is built.
 * The presenter pushes data through showFiles and showActions and switches between content and a
 * progress layout through hideProgress and showProgress. The actions list is set up only when the
 * session config does not hide actions, so actionsAdapter doubles as the flag for that case.
 * Visibility changes from setUserVisibleHint and onResumeLazy are passed to the presenter's
 * onVisibilityChanged. A context menu offers copy and share for the file adapter's selected item,
 * gated by session features.
 */
package app.search;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.ui.base.PresenterSupportFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.overview.OverviewActivity;
import com.belrazo.mepsdk.widget.SpacingItemDecoration;
import com.belrazo.util.Log;

import sharing.ShareManager;

import app.analytics.EventTrackManager;
import app.board.BinderFeatures;
import app.board.SessionManager;
import app.forward.SelectBinderFragment;

import core.AppContext;

import java.util.List;

import org.parceler.Parcels;

/**
 * {@link androidx.fragment.app.Fragment} to show a list of actions
 * and a horizontal "Files" list
 */
public class OverviewFilesFragment2 extends PresenterSupportFragment<OverviewFilesPresenter> implements OverviewFilesView {
    private static final String LOG_TAG = "OverviewFilesFragment2";

    private RecyclerView actionsRecycler;
    private RecyclerView fileRecycler;

    /**
     * Stays null when the session config hides actions; every use checks it for null first.
     */
    private OverviewHomeAdapter actionsAdapter;
    private OverviewHomeAdapter fileAdapter;

    private ConstraintLayout progressLayout;

    private View fileSeparator;

    private ConstraintLayout fileHeaderLayout;
    private AppCompatTextView headerTitle;
    private Button viewAllButton;

    /**
     * Restored in onCreate, written as true by onSaveInstanceState, and reset to false on each
     * visible hint after the first.
     */
    private boolean activityStatusChanged;
    /**
     * True until the first visible hint; onResumeLazy passes it to the presenter.
     */
    private boolean firstVisit = true;

    @Override
    protected void onCreateViewLazy(final Bundle savedInstanceState) {
        // Runs after onCreate, so the presenter already exists when it is attached at the end.
        super.onCreateViewLazy(savedInstanceState);
        setContentView(R.layout.fragment_overview);
        progressLayout = findViewById(R.id.overview_progressbar);
        fileSeparator = findViewById(R.id.file_separator);
        fileHeaderLayout = findViewById(R.id.file_header_layout);
        // The header stays hidden until the first showFiles call.
        fileHeaderLayout.setVisibility(View.GONE);

        headerTitle = findViewById(R.id.tv_overview_home_header_title);
        headerTitle.setText(AppContext.getString(R.string.Files));
        viewAllButton = findViewById(R.id.tv_overview_home_header_view_all);
        viewAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "View all" opens the full files activity and records a click event for
                // analytics.
                startActivity(OverviewActivity.createFilesIntent(getContext()));
                EventTrackManager.getInstance().addClickEvent("overview", "files_view_all");
            }
        });

        //init file view
        fileRecycler = findViewById(R.id.overview_file_recyclerview);
        // Horizontal and not reversed, so files run left to right.
        fileRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));

        fileRecycler.addItemDecoration(new SpacingItemDecoration(getContext(), R.dimen.dimen_16, R.dimen.dimen_16, R.dimen.dimen_8));

        fileAdapter = new OverviewHomeAdapter(1, getContext());
        fileRecycler.setAdapter(fileAdapter);

        //init actions view
        actionsRecycler = findViewById(R.id.overview_actions_recyclerview);

        // When actions are hidden, the list gets no layout manager or adapter, which leaves
        // actionsAdapter null.
        if (SessionManager.getInstance().getSessionInfo().getConfig().isActionsHidden()) {
            actionsRecycler.setVisibility(View.GONE);
        } else {
            actionsRecycler.setVisibility(View.VISIBLE);
            actionsRecycler.setLayoutManager(new LinearLayoutManager(getContext()) {
                @Override
                public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                    // Any exception thrown during layout is caught and logged, not only the
                    // IndexOutOfBoundsException named in the log text, so a bad layout pass does
                    // not crash the screen.
                    try {
                        super.onLayoutChildren(recycler, state);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "IndexOutOfBoundsException");
                    }
                }
            });

            // Change animations are turned off after the adapter is set, so item updates rebind in
            // place without a cross-fade.
            actionsAdapter = new OverviewHomeAdapter(2, getContext());
            actionsRecycler.setAdapter(actionsAdapter);

            ((SimpleItemAnimator) actionsRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        // Attached last, so presenter callbacks find every view already looked up.
        presenter.attachView(this);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has saved state; a fresh one keeps activityStatusChanged
        // false.
        if (savedInstanceState != null) {
            activityStatusChanged = savedInstanceState.getBoolean("activity_status_changed", false);
        }
        // A new presenter is created on every onCreate; its data type is Void, so it is given
        // null.
        presenter = new OverviewFilesPresenterImpl();
        presenter.setData(null);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        BinderFeatures features = SessionManager.getInstance().getChatManager();
        // Copy is added only when canStartRecording() is true, and Share only when
        // canCreateTasks() is true; both use group 123 with ids 100 and 200.
        if (features.canStartRecording()) {
            menu.add(123, 100, 0, R.string.Copy_to);
        }

        if (features.canCreateTasks()) {
            menu.add(123, 200, 0, R.string.Share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items outside group 123 belong to other menus and go to the default handling.
        if (item.getGroupId() != 123) return super.onContextItemSelected(item);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The target is the file adapter's selected item, not a position from the menu info; with
        // no selection, the default handling runs.
        GlobalSearchInteractor.SearchItem searchItem = fileAdapter.getSelectedItem();
        if (searchItem == null) return super.onContextItemSelected(item);

        EntityBase entity = searchItem.getEntity();
        switch (item.getItemId()) {
            case 100: {
                // copy to
                Bundle args = new Bundle();
                // Opens the binder picker for a copy, showing folders only and recording the
                // source board.
                args.putString("sourceBoardId", searchItem.getBoardId());
                args.putBoolean("only_show_folders", true);
                args.putInt("action_module", 6);
                args.putString("action_type", "action_copy");
                args.putInt("action_id", 124);

                // Only the object id and item id are carried over, wrapped with Parceler into the
                // bundle.
                EntityVO entityVO = new BinderFileVO();
                entityVO.setObjectId(entity.getObjectId());
                entityVO.setItemId(entity.getId());
                args.putParcelable("entity", Parcels.wrap(entityVO));

                DimenUtil.navigateToFragment(requireActivity(), BinderNavigator.getActivityClass(8),
                        SelectBinderFragment.class.getName(), args, "select_binder_fragment");
                break;
            }

            // Pending share tasks are cancelled before the manager is pointed at this activity and
            // entity, and the share options are then shown.
            case 200: {
                // share
                ShareManager.getInstance().cancelTasks();
                ShareManager.getInstance().setActivity(requireActivity());
                ShareManager.getInstance().setTarget(entity);
                ShareManager.getInstance().showShareOptions(true, false, null, 0);
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // True marks the menu item as handled.
        return true;
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always written as true, so any recreated fragment starts with activityStatusChanged set.
        outState.putBoolean("activity_status_changed", true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The first visible hint only clears firstVisit; each later one resets
        // activityStatusChanged and passes false to the presenter.
        if (isVisibleToUser) {
            if (!firstVisit) {
                activityStatusChanged = false;
                // A visibility hint can arrive before onCreate has created the presenter, so it is
                // only logged then.
                if (presenter != null) {
                    ((OverviewFilesPresenter) presenter).onVisibilityChanged(false);
                } else {
                    Log.w(LOG_TAG, "setUserVisibleHint: mPresenter is invalid!");
                }
            } else {
                firstVisit = false;
            }
        }
    }

    @Override
    protected void onResumeLazy() {
        // Passes true when no visible hint has come in yet, and false after one has.
        super.onResumeLazy();
        ((OverviewFilesPresenter) presenter).onVisibilityChanged(firstVisit);
    }

    @Override
    public void showActions(List<GlobalSearchInteractor.SearchItem> items, int type) {
        // Actions are dropped when config hides the list.
        if (actionsAdapter != null) {
            actionsAdapter.setItems(items, type);
        }
    }

    @Override
    public void showFiles(List<GlobalSearchInteractor.SearchItem> items) {
        // The first file delivery also shows the header, the separator and, unless hidden by
        // config, the actions list.
        if (fileHeaderLayout != null) {
            fileHeaderLayout.setVisibility(View.VISIBLE);
        }

        if (fileAdapter != null) {
            fileAdapter.setItems(items, 0);
        }

        // The separator appears along with the files the first time they arrive.
        fileSeparator.setVisibility(View.VISIBLE);
        if (actionsAdapter != null) {
            actionsRecycler.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showCopySuccess() {
        // The toast uses the application context, so it does not depend on the fragment still
        // being attached.
        DimenUtil.showToast(AppContext.getContext(), R.string.Copied_Successfully);
    }

    @Override
    public void showCopyError(int errorCode, String error) {
        DimenUtil.showToast(AppContext.getContext(), R.string.Failed_to_copy);
    }

    @Override
    public void hideProgress() {
        setContentVisible(true);
    }

    @Override
    public void showProgress() {
        setContentVisible(false);
    }

    /**
     * The content lists and the progress layout are always toggled in opposite directions (an
     * actions list hidden by config stays hidden); the null checks allow calls before initViews.
     */
    private void setContentVisible(boolean visible) {
        if (fileRecycler != null) {
            fileRecycler.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (actionsRecycler != null) {
            actionsRecycler.setVisibility(visible && actionsAdapter != null ? View.VISIBLE : View.GONE);
        }

        if (progressLayout != null) {
            progressLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }
}
