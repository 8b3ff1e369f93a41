/*
 * Lists the user's project binders in a RecyclerView, driven by UserBinderListPresenterImpl. The
 * presenter and adapter are created in onCreate. onViewCreated binds the adapter and attaches the
 * presenter, which then pushes an initial list and later additions, updates and removals. Each
 * change re-sorts the adapter and redraws the whole list. Removing the last binder closes the
 * hosting activity, and the toolbar can offer creating a new conversation.
 */
package app.binders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;

import java.util.List;

import app.board.SessionManager;

public class UserBinderListFragment extends PresenterFragment<UserBinderListPresenter> implements UserBinderListView {
    public final static String TAG = UserBinderListFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private ProjectsAdapter adapter;

    @Override
    public void onBindersAdded(List<UserBinder> addedBinders) {
        if (adapter != null) {
            adapter.addBinders(addedBinders);
            adapter.sortBinders();
            adapter.notifyDataSetChanged();
            // The list is shown again only when the adapter has items, since showBinders hides it
            // after an empty initial load.
            if (recyclerView != null && !adapter.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBindersRemoved(List<UserBinder> removedBinders) {
        if (adapter != null) {
            adapter.removeBinders(removedBinders);
            adapter.sortBinders();
            adapter.notifyDataSetChanged();
            // Once the last binder is removed, the hosting activity closes instead of showing an
            // empty list.
            if (adapter.isEmpty()) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new UserBinderListPresenterImpl();
        // setData creates the presenter's interactor, which the attachView call in onViewCreated
        // needs for its fetch.
        presenter.setData(null);
        adapter = new ProjectsAdapter(getActivity());
        adapter.setEdgeSpacing(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_client_create_conversation, menu);
        MenuItem item = menu.findItem(R.id.menu_item_create_conversation);
        // The create-conversation item is visible only when the chat manager's canDeleteBinder
        // returns true.
        item.setVisible(SessionManager.getInstance().getChatManager().canDeleteBinder());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            getActivity().finish();
        } else if (itemId == R.id.menu_item_create_conversation) {
            // Create a client conversation
            startActivity(CreateChatActivity.newIntent(getContext(), null));
        }
        // Both handled items still return whatever the superclass returns.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_your_project, container, false);

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is enabled only when an action bar exists.
                setHasOptionsMenu(true);
            }
        }

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        if (presenter != null) {
            // Attaching starts the presenter's fetch, so showBinders can arrive after this
            // returns.
            presenter.attachView(this);
        }
    }

    @Override
    public void showBinders(List<UserBinder> binders) {
        // A null or empty list hides the recycler but leaves the adapter's contents as they were.
        // A non-empty list replaces them.
        if (binders == null || binders.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.setBinders(binders);
        }
    }

    @Override
    public void onBindersUpdated(List<UserBinder> updatedBinders) {
        if (adapter != null) {
            // Re-sorts the items already held by the adapter and redraws everything.
            adapter.sortBinders();
            adapter.notifyDataSetChanged();
        }
    }
}
