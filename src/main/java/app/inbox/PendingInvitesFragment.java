/*
 * Shows a screen that lists pending invites, with search, resend and edit-name actions. The
 * presenter pushes lists through showInvites and resend outcomes through setSent or
 * onResendFailed. The fragment feeds these to PendingInvitesAdapter, whose count callback decides
 * whether the list or the empty view is shown. While the search action is expanded, incoming lists
 * are held in pendingInvites and applied when it collapses. Resend and name-edit screens are
 * started for a result and handled in onActivityResult by request code.
 */
package app.inbox;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXNoDataView;

import app.binder.model.BoardUser;
import app.binder.model.GroupMember;
import core.AppContext;
import app.core.EditNameFragment;
import app.deeplink.EdgeToEdgeKt;
import app.deeplink.ViewMarginUtils;
import app.util.SnackbarUtil;
import conversation.ResendInviteFragment;

import org.parceler.Parcels;

import java.util.List;

public class PendingInvitesFragment extends PresenterFragment<PendingInvitesPresenter>
        implements
        PendingInvitesView, PendingInvitesAdapter.EditNameListener {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private PendingInvitesAdapter adapter;
    private MXNoDataView emptyView;

    /**
     * True while the search action is expanded. It is passed to the adapter as hideTitle and makes
     * showInvites defer new data until the search closes.
     */
    private boolean searching;
    /**
     * Holds the latest list received while searching. The collapse handler replays it and then
     * clears it; null means nothing is waiting.
     */
    private List<UserBinder> pendingInvites;

    /**
     * Uses the toolbar as the action bar, with a close icon as the up button.
     * onOptionsItemSelected finishes the activity when that button is tapped.
     */
    private void setupToolbar() {
        if (getHostActivity() != null) {
            ((AppCompatActivity) getHostActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        }
    }

    /**
     * Moves the toolbar down by the top inset and lifts the content by the bottom inset, keeping
     * each view's other margins.
     */
    private void applyInsets(View content, int insetTop, int insetBottom) {
        ViewMarginUtils.setMargins(toolbar,
                ViewKt.getMarginLeft(toolbar),
                insetTop,
                ViewKt.getMarginRight(toolbar),
                ViewKt.getMarginBottom(toolbar));
        ViewMarginUtils.setMargins(content,
                ViewKt.getMarginLeft(content),
                ViewKt.getMarginTop(content),
                ViewKt.getMarginRight(content),
                insetBottom);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pending_invites, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes results by request code and ignores any other code. A resend result marks the
        // returned invite 3 on success and 2 otherwise, so its row shows Sent or goes back to the
        // default button.
        switch (requestCode) {
            case REQ_RESEND_INVITE:
                if (resultCode == Activity.RESULT_OK) {
                    Parcelable vo = data.getExtras().getParcelable("UserBinderVO");
                    UserBinder userBinder = ((UserBinderVO) Parcels.unwrap(vo)).toUserBinder();
                    if (adapter != null && userBinder != null) {
                        boolean isSuccess = data.getBooleanExtra("isSuccess",
                                false);
                        adapter.setSentState(userBinder,
                                isSuccess ? 3 : 2);
                    }
                }
                break;
            case REQ_UPDATE_NAME:
                if (resultCode == Activity.RESULT_OK) {
                    // Confirms a saved name; a cancelled edit shows nothing.
                    SnackbarUtil.showResourceSnackbar(getView(), R.string.Saved, 0);
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The presenter is created here so it exists before onViewCreated attaches this view to
        // it.
        presenter = new InboxEntryPresenter();
        presenter.setData(null);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search_inbox, menu);
        final MenuItem item = menu.findItem(R.id.action_inbox_entry_search);
        final SearchView searchView = (SearchView) item.getActionView();
        // Keeps the search field open inside the expanded action item, with the magnifier icon and
        // the plate background removed.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView icon = searchView.findViewById(R.id.search_mag_icon);
        icon.setVisibility(View.GONE);
        icon.setImageDrawable(null);
        View plate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (plate != null) {
            plate.setBackground(null);
        }
        final String hint = getString(R.string.Search);
        searchView.setQueryHint(hint);
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // searching must be set before applySearch because it becomes the adapter's
                // hideTitle. With an empty query the filter then yields no entries, and
                // onCountChanged shows a blank list instead of the empty-inbox message.
                searching = true;
                applySearch("");
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // searching is cleared first so that showInvites applies the held list instead of
                // deferring it again. The final empty search then drops any leftover query and
                // restores the title row and the full list.
                searching = false;
                if (pendingInvites != null) {
                    List<UserBinder> latest = pendingInvites;
                    pendingInvites = null;
                    showInvites(latest);
                }
                applySearch("");
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                applySearch(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                applySearch(s);
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            requireActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks the row as in progress before asking the presenter to resend, so the spinner shows
     * while the request runs.
     */
    private void handleResend(@NonNull UserBinder binder) {
        if (adapter != null) {
            adapter.setSentState(binder, 1);
        }
        if (presenter != null) {
            presenter.resendInvite(binder);
        }
    }

    private void showResendError(UserBinder binder, int status) {
        AlertDialog.Builder builder = new ColoredAlertDialogBuilder(getHostActivity());
        // Status 3000 gets the no-connection message; every other status gets the generic error.
        if (status == 3000) {
            builder.setTitle(R.string.No_Internet_Connection)
                    .setMessage(R.string.Please_try_again_once_you_have_a_network_connection);
        } else {
            builder.setTitle(R.string.Something_went_wrong)
                    .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        }

        // Retry calls the presenter directly, so the row's state is not set back to in progress.
        builder.setNegativeButton(R.string.Dismiss, null)
                .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.resendInvite(binder);
                    }
                })
                .show();
    }

    /**
     * Passes searching as hideTitle, so the title row appears only outside search.
     */
    private void applySearch(String query) {
        if (adapter != null) {
            adapter.applyFilter(query, searching);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        setupToolbar();
        // Insets are applied only on Lollipop or later.
        if (UiUtils.isLollipopOrLater()) {
            View content = view.findViewById(R.id.content_area);
            EdgeToEdgeKt.enableEdgeToEdge(requireActivity(), (top, bottom) -> {
                applyInsets(content, top, bottom);
            });
        }

        recyclerView = view.findViewById(R.id.pending_conversation_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new PendingInvitesAdapter();
        adapter.setEditListener(this);
        adapter.setInvitesListener(new PendingInvitesListener() {
            @Override
            public void onResend(UserBinder binder) {
                // A presenter that returns true from interceptResend handles the resend itself,
                // and the row state is left unchanged.
                if (presenter != null && presenter.interceptResend(binder)) {
                    return;
                }
                handleResend(binder);
            }

            @Override
            public void onCountChanged(int count, boolean hasQuery) {
                // A search with no matches, or an empty list outside search, goes through
                // updateEmptyState; any other count shows the list. The count includes the title
                // row, so a non-empty list outside search never reaches the empty view.
                if (hasQuery) {
                    updateEmptyState();
                } else if (!searching && count == 0) {
                    updateEmptyState();
                } else {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        });
        emptyView = view.findViewById(R.id.pending_invites_empty_view);
        recyclerView.setAdapter(adapter);
        // Attached last, so the adapter, its listener and emptyView are set up before the
        // presenter can call back into this view.
        presenter.attachView(this);
    }

    @Override
    public void showInvites(List<UserBinder> binders) {
        // Lists that arrive during a search are held until the search closes, so the visible
        // results are not replaced.
        if (searching) {
            pendingInvites = binders;
            return;
        }
        // setInvites refilters with the adapter's last query and with titles shown. The new rows
        // appear once the asynchronous filter publishes.
        adapter.setInvites(binders);
        adapter.notifyDataSetChanged();
    }

    private void updateEmptyState() {
        // Reads the adapter's filtered list rather than the reported count. When that list is
        // empty, the message depends on whether the search is open.
        List<UserBinder> filtered = adapter.getFilteredInvites();
        if (filtered == null || filtered.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            if (searching) {
                emptyView.setTitle(AppContext.getString(R.string.No_Matches_Found));
                emptyView.setInfo(AppContext.getString(R.string.There_are_no_results_matching_the_name_you_ve_provided));
            } else {
                emptyView.setTitle(AppContext.getString(R.string.No_Pending_Invites));
                emptyView.setInfo(AppContext.getString(R.string
                        .Pending_conversations_with_clients_will_appear_here));
            }
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResendFailed(int status, UserBinder binder) {
        showResendError(binder, status);
    }

    @Override
    public void setSent(UserBinder binder, boolean isSuccess) {
        // Success maps to state 3 (Sent). Failure maps to 2, which clears the row back to the
        // Resend Invite button.
        if (adapter != null) {
            adapter.setSentState(binder,
                    isSuccess ? 3 : 2);
        }
    }

    @Override
    public void showConversations(List<GroupMember> conversations) {
        if (adapter != null) {
            adapter.setConversations(conversations);
        }
    }

    /**
     * Opens ResendInviteFragment in a stacked activity under REQ_RESEND_INVITE, so its outcome
     * comes back through onActivityResult as a UserBinderVO and an isSuccess flag.
     */
    @Override
    public void openEditName(UserBinder binder) {
        Bundle args = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(binder);
        args.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        DimenUtil.startStackActivityForResult(getHostActivity(),
                this,
                REQ_RESEND_INVITE,
                MXStackActivity.class,
                ResendInviteFragment.class.getName(),
                args);
    }

    /**
     * Sends the member's object id and item id to EditNameFragment, started for a REQ_UPDATE_NAME
     * result that shows the Saved snackbar.
     */
    @Override
    public void onEditName(BoardUser boardUser) {
        EntityVO userVO = new UserObjectVO();
        userVO.setObjectId(boardUser.getObjectId());
        userVO.setItemId(boardUser.getId());
        Bundle args = new Bundle();
        args.putParcelable("UserObjectVO", Parcels.wrap(userVO));
        DimenUtil.startActivityForResultWithTitle(getContext(), PendingInvitesFragment.this, REQ_UPDATE_NAME, BinderNavigator.getActivityClass(8), EditNameFragment.class.getName(), args, EditNameFragment.class.getSimpleName());
    }

    /**
     * Request codes that onActivityResult switches on; they must stay distinct.
     */
    private static final int REQ_RESEND_INVITE = 141;
    private static final int REQ_UPDATE_NAME = 1002;

    /**
     * Callbacks from the adapter: onResend fires for a tapped resend button, and onCountChanged
     * fires after each filter pass, with hasQuery true only when a non-empty query matched
     * nothing.
     */
    public interface PendingInvitesListener {
        void onResend(UserBinder binder);

        void onCountChanged(int count, boolean hasQuery);
    }
}
