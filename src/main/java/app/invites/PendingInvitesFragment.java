/*
 * Screen listing contact updates from the presenter, with a toolbar search that filters them.
 * onCreate builds the presenter, and onViewCreated wires the toolbar, insets, RecyclerView and
 * adapter before attaching itself to the presenter, which then pushes lists through showContacts.
 * The search menu item toggles the searching flag and passes text to adapter.applyQuery; the
 * adapter reports each filter result back through ContactListener, which chooses between the list
 * and the empty view. A row click either starts the channel-creation screen or asks the presenter
 * to open the contact, which ends in openBinder.
 */
package app.invites;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.social.CreateSocialChannelActivity;
import com.belrazo.mepsdk.widget.MXNoDataView;

import app.binder.model.UserRelation;
import app.board.SessionManager;
import core.AppContext;
import app.deeplink.EdgeToEdgeKt;
import app.deeplink.ViewMarginUtils;
import app.util.SnackbarUtil;

import java.util.List;

public class PendingInvitesFragment extends PresenterFragment<InvitesPresenter> implements InvitesView, ContactUpdateAdapter.ContactUpdatesListener {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private ContactUpdateAdapter adapter;
    /**
     * True while the search action view is expanded; it stops presenter updates in showContacts
     * and selects the empty-view text.
     */
    private boolean searching;
    private MXNoDataView emptyView;

    /**
     * Ignored until onViewCreated has created the adapter; the current searching flag is passed
     * along with the text.
     */
    private void onSearchTextChanged(String query) {
        if (adapter != null) {
            adapter.applyQuery(query, searching);
        }
    }

    /**
     * Dereferences the adapter, list and empty view, so it only works after onViewCreated. With no
     * rows it shows the no-matches text while searching and the no-updates text otherwise.
     */
    private void updateEmptyState() {
        List<UserRelation> filteredItems = adapter.getFilteredItems();

        if (filteredItems == null || filteredItems.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            if (searching) {
                emptyView.setTitle(AppContext.getString(R.string.No_Matches_Found));
                emptyView.setInfo(AppContext.getString(R.string.There_are_no_results_matching_the_name_you_ve_provided));
            } else {
                emptyView.setTitle(AppContext.getString(R.string.No_Updates));
                emptyView.setInfo(AppContext.getString(R.string.Assigned_clients_will_appear_here));
            }
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Casts the host to AppCompatActivity so the toolbar can become the action bar with an up
     * arrow.
     */
    private void setupActionBar() {
        if (getHostActivity() != null) {
            ((AppCompatActivity) getHostActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Puts the top inset into the toolbar's top margin and the bottom inset into the given view's
     * bottom margin, keeping every other margin as it was.
     */
    private void applyInsets(View tvSubheader, int top, int bottom) {
        ViewMarginUtils.setMargins(toolbar, ViewKt.getMarginLeft(toolbar), top, ViewKt.getMarginRight(toolbar), ViewKt.getMarginBottom(toolbar));

        ViewMarginUtils.setMargins(tvSubheader, ViewKt.getMarginLeft(tvSubheader), ViewKt.getMarginTop(tvSubheader), ViewKt.getMarginRight(tvSubheader), bottom);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 1002 shows the saved snackbar; other results just
        // pass through to super.
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            // post success message
            SnackbarUtil.showResourceSnackbar(super.getView(), R.string.Saved, 0);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The presenter exists before any view; setData(null) leaves it with no count listener.
        presenter = new PendingInvitesPresenter();
        presenter.setData(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search_inbox, menu);

        MenuItem item = menu.findItem(R.id.action_inbox_entry_search);
        SearchView searchView = ((SearchView) item.getActionView());

        // Keeps the search field expanded and removes the magnifier icon and the plate background.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView searchMagIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        searchMagIcon.setVisibility(View.GONE);
        searchMagIcon.setImageDrawable(null);
        View searchPlate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }

        searchView.setQueryHint(getString(R.string.Search));

        // Expanding or collapsing first sets searching, then filters with an empty string:
        // expanded yields an empty list, and collapsed yields every contact again.
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searching = false;
                onSearchTextChanged("");
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searching = true;
                onSearchTextChanged("");
                return true;

            }
        });
        // Both typing and submitting refilter; returning false leaves SearchView to do its default
        // handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                onSearchTextChanged(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                onSearchTextChanged(query);
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow finishes the host activity rather than popping back.
        if (id == android.R.id.home) {
            getHostActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View ctx, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(ctx, savedInstanceState);
        toolbar = ctx.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.Contact_Updates);
        setupActionBar();
        if(UiUtils.isLollipopOrLater()) {
            View contentArea = ctx.findViewById(R.id.content_area);
            // Insets are applied to the toolbar and content area only on Lollipop or later.
            EdgeToEdgeKt.enableEdgeToEdge(requireActivity(),
                    (top, bottom) -> {
                        applyInsets(contentArea, top, bottom);
                    });
        }
        recyclerView = ctx.findViewById(R.id.pending_conversation_recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ContactUpdateAdapter();
        adapter.setCallback(this);
        // Decides visibility after each filter pass: a query that filtered everything out shows
        // the empty state; while searching, or when there are rows, the list is shown even if
        // empty (as right after expanding the search with no text); otherwise, with nothing to
        // show and no search, the no-updates state appears.
        adapter.setListener(new PendingInvitesFragment.ContactListener() {
            @Override
            public void onItemsChanged(int adapterItems, boolean filteredOut) {
                if (filteredOut) {
                    updateEmptyState();
                } else if (searching || adapterItems != 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    updateEmptyState();
                }
            }

            @Override
            public void onContactClicked(UserRelation contact) {
                // With messaging integration on and an email present, the channel-creation screen
                // is started; otherwise the presenter opens or creates a board for the contact.
                if (SessionManager.getInstance().getSessionInfo().getGroup().hasMessagingIntegration() && !TextUtils.isEmpty(contact.getEmail())) {
                    startActivity(CreateSocialChannelActivity.createClientIntent(getContext(), contact, false));
                } else {
                    if (presenter != null) {
                        presenter.openContact(contact);
                    }
                }
            }

        });
        // Assigned before attachView, since presenter updates reach the listener above, which
        // touches emptyView.
        emptyView = (MXNoDataView) ctx.findViewById(R.id.pending_invites_empty_view);
        recyclerView.setAdapter(adapter);
        // binding
        presenter.attachView(this);
    }

    @Override
    public void showContacts(List<UserRelation> contacts) {
        // While searching, presenter lists are dropped so the filtered results are not replaced;
        // the adapter keeps the last full list.
        if (searching) {
            return;
        }
        adapter.setContacts(contacts);
    }

    @Override
    public void openBinder(String id) {
        // Opens the chat for the given board id through MepClient.
        MepClient.openChat(id, 0L, null);
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pending_invites, container, false);
    }

    /**
     * Contract between the adapter and this fragment: onItemsChanged after each filter pass,
     * onContactClicked for a row's button.
     */
    interface ContactListener {
        void onItemsChanged(int adapterItems, boolean filteredOut);

        void onContactClicked(UserRelation contact);
    }

}
