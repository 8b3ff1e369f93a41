/*
 * Shows the user's actionable binders from a view model shared with the hosting activity, and
 * switches between a recycler list and an empty view whenever the visible-binder list changes.
 * Tapping a transaction in the adapter asks the view model to fetch its details, and the resulting
 * feed item comes back through a second observer that opens the flow screen. A
 * "show_guide_message" preference and a status-changed flag are carried through the saved instance
 * state. onCreate must run before onViewCreated, because the view model it obtains is observed
 * there.
 */
package app.binders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.mepsdk.R;

import java.util.List;

import app.binder.model.FeedItem;
import app.callback.ProfileInteractorImpl;
import app.util.SharedPrefsUtils;

public class ActionItemFragment extends BaseFragment implements ActionItemsAdapter.ActionItemListener {
    /**
     * False on a first creation. onSaveInstanceState always stores true, so a fragment recreated
     * from saved state skips the profile reset in onDestroyView.
     */
    private boolean statusChanged;

    private Toolbar toolbar;
    private RecyclerView actionRecyclerView;
    private ConstraintLayout emptyView;

    private ActionItemViewModel viewModel;
    private ActionItemsAdapter adapter;
    /**
     * A null or empty list hides the recycler and shows the empty view without touching the
     * adapter. Any other list does the reverse and replaces the adapter's items.
     */
    private Observer<List<UserBinder>> listObserver = new Observer<List<UserBinder>>() {
        @Override
        public void onChanged(@Nullable List<UserBinder> userBinders) {
            if (userBinders != null && userBinders.size() > 0) {
                actionRecyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                if (adapter != null) {
                    adapter.updateItems(userBinders);
                }
            } else {
                actionRecyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }

        }
    };

    private void setupToolbar() {
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Puts the guide flag captured by onSaveInstanceState back into shared preferences. It
        // defaults to false when the bundle lacks it.
        if (savedInstanceState != null) {
            SharedPrefsUtils.put(getContext(), "show_guide_message",
                    savedInstanceState.getBoolean("show_guide_message", false));
            statusChanged = savedInstanceState.getBoolean("is_status_changed", false);
        }
        setHasOptionsMenu(true);
        // The view model is scoped to the activity, so it and its one-minute refresh timer outlive
        // this fragment and survive its recreation.
        viewModel = ViewModelProviders.of(getActivity()).get(ActionItemViewModel.class);
    }

    @Override
    public void onDestroy() {
        boolean guide = (boolean) SharedPrefsUtils.get(getContext(), "show_guide_message", false);
        // The flag becomes true if it already was or if the list was showing, and it is never set
        // to false here. This reads emptyView, which is assigned in onViewCreated.
        if (guide || emptyView.getVisibility() != View.VISIBLE) {
            SharedPrefsUtils.put(getContext(), "show_guide_message", true);
        }
        viewModel.getVisibleBinders().removeObserver(listObserver);
        // The transaction observer was registered with observeForever, so no lifecycle removes it;
        // it has to be detached by hand here.
        viewModel.getTransactionLiveData().removeObserver(transactionObserver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The shared profile interactor is reset only when this fragment was never restored from
        // saved state.
        if (!statusChanged) {
            ProfileInteractorImpl.getInstance().reset();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Up navigation closes the whole hosting activity rather than popping back within it.
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("show_guide_message", (boolean) SharedPrefsUtils.get(getContext(),
                "show_guide_message", false));
        // Stored unconditionally, so any restored instance counts as status-changed.
        outState.putBoolean("is_status_changed", true);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        setupToolbar();

        actionRecyclerView = view.findViewById(R.id.action_item_recyclerview);
        adapter = new ActionItemsAdapter(getContext());
        adapter.setListener(this);
        actionRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        actionRecyclerView.setAdapter(adapter);

        emptyView = view.findViewById(R.id.action_item_empty);


        // The list observer stops with the view lifecycle. The transaction observer keeps
        // receiving until onDestroy removes it. Because LiveData replays its latest value to a new
        // observer, a feed item already posted is delivered again when it registers.
        viewModel.getVisibleBinders().observe(getViewLifecycleOwner(), listObserver);
        viewModel.getTransactionLiveData().observeForever(transactionObserver);

    }

    /**
     * Each non-null feed item posted by the view model opens the flow screen; null values are
     * ignored.
     */
    private Observer<FeedItem> transactionObserver = feedItem -> showTransaction(feedItem);

    private void showTransaction(FeedItem transactionInfo) {
        if (transactionInfo != null) {
            BinderNavigator.navigateToFlowWithKeyboard(getContext(), transactionInfo, false);
        }
    }

    @Override
    public void onTransactionSelected(BinderTransaction transaction) {
        // The result arrives asynchronously through transactionObserver, not as a return value.
        viewModel.requestTransaction(transaction);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.action_item_fragment, container, false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
