/*
 * Shows mentions in a paged list, opens the chat for a tapped mention, and dismisses one mention
 * through a context menu or all of them through a toolbar menu item. A MentionsViewModel scoped to
 * this fragment does the loading and removal; three observers turn its LiveData states into
 * progress, adapter updates, empty view and menu state. onViewCreated must run first, since it
 * builds the adapter and view model that onStart uses; onStart attaches the observers and triggers
 * the first fetch, and onStop detaches them. updateEmptyState ties the empty view and the
 * dismiss-all item to whether the adapter holds rows.
 */
package app.mentions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.divider.MaterialDividerItemDecoration;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import java.util.List;

import resource.Resource;
import core.AppContext;
import app.analytics.EventTrackManager;
import app.deeplink.EndlessScrollListener;
import app.util.ActivityTask;
import app.util.AppViewModelFactory;
import app.util.TaskQueue;
import dalrarix.MeetErrorCode;

public class MentionsListFragment extends BaseFragment {

    /**
     * Created in onViewCreated with this fragment as the ViewModelProvider owner, so the same
     * instance is returned across configuration changes; null until then.
     */
    private MentionsViewModel viewModel;

    private MentionsAdapter adapter;

    private ProgressBar progressBar;

    private View emptyView;

    /**
     * Stays null until onCreateOptionsMenu runs, which only happens when the host is an
     * AppCompatActivity; updateMenu does nothing while it is null.
     */
    private MenuItem dismissAllItem;

    /**
     * Drives the list from the paged mentions LiveData: REQUESTING shows the spinner, COMPLETED
     * and FAILED settle the first page, LOAD_MORE_COMPLETED adds a later page. A null resource is
     * ignored.
     */
    private final Observer<Resource<List<BinderFeedWrapper>>> mentionsObserver = new Observer<Resource<List<BinderFeedWrapper>>>() {

        @Override
        public void onChanged(@Nullable Resource<List<BinderFeedWrapper>> resource) {
            if (resource != null) {
                Resource.Status status = resource.getStatus();
                if (status == Resource.Status.REQUESTING) {
                    progressBar.setVisibility(View.VISIBLE);
                } else if (status == Resource.Status.COMPLETED || status == Resource.Status.FAILED) {
                    List<BinderFeedWrapper> items = resource.getData();
                    // A completed load replaces the rows, also when empty (null for an empty
                    // page); a failed one keeps the rows already shown. The empty view and menu
                    // still follow whatever the adapter holds.
                    if (status == Resource.Status.COMPLETED || (items != null && items.size() > 0)) {
                        // The has-more flag is read from the view model at the moment of delivery,
                        // not carried in the resource.
                        adapter.setItems(items != null ? items : java.util.Collections.<BinderFeedWrapper>emptyList(), viewModel.getHasMoreObservable().get());
                        adapter.notifyDataSetChanged();
                    }
                    progressBar.setVisibility(View.GONE);
                    updateEmptyState();
                } else if(status == Resource.Status.LOAD_MORE_COMPLETED) {
                    List<BinderFeedWrapper> items = resource.getData();
                    // A later page goes to updateItems with the current has-more flag; the
                    // spinner, empty view and menu are left as they are.
                    adapter.updateItems(items, viewModel.getHasMoreObservable().get());
                }
            }
        }
    };

    /**
     * Handles removal of one mention: on COMPLETED the returned item is removed from the adapter
     * and the whole list redrawn, which shows the empty view and disables dismiss-all when it was
     * the last row.
     */
    private final Observer<Resource<BinderFeedWrapper>> dismissObserver = new Observer<Resource<BinderFeedWrapper>>() {
        @Override
        public void onChanged(@Nullable Resource<BinderFeedWrapper> resource) {
            if (resource != null) {
                Resource.Status status = resource.getStatus();
                if (status == Resource.Status.REQUESTING) {
                    showProgress();
                } else if (status == Resource.Status.COMPLETED) {
                    hideProgress();
                    adapter.removeItem(resource.getData());
                    adapter.notifyDataSetChanged();
                    updateEmptyState();
                } else if (status == Resource.Status.FAILED) {
                    hideProgress();
                    // Error code 3000 takes the network-error message; any other code takes the
                    // generic one.
                    if (resource.getErrorCode() == 3000) {
                        UiUtils.showNetworkError(getContext(), null);
                    } else {
                        UiUtils.showError(getContext(), null);
                    }
                }
            }
        }
    };

    /**
     * Handles dismiss-all. The menu item is disabled while the request runs, re-enabled on
     * failure, and on success the rows are cleared so updateEmptyState shows the empty view and
     * leaves the item disabled.
     */
    private final Observer<Resource<Boolean>> clearAllObserver = new Observer<Resource<Boolean>>() {
        @Override
        public void onChanged(@Nullable Resource<Boolean> resource) {
            if (resource != null) {
                Resource.Status status = resource.getStatus();
                if (status == Resource.Status.REQUESTING) {
                    showProgress();
                    updateMenu(false);
                } else if (status == Resource.Status.COMPLETED) {
                    hideProgress();
                    adapter.clearItems();
                    adapter.notifyDataSetChanged();
                    updateEmptyState();
                } else if (status == Resource.Status.FAILED) {
                    hideProgress();
                    updateMenu(true);
                    if (resource.getErrorCode() == 3000) {
                        UiUtils.showNetworkError(getContext(), null);
                    } else {
                        UiUtils.showError(getContext(), null);
                    }
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mentions_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar becomes the action bar, and the options menu is enabled, only when the host
        // is an AppCompatActivity; otherwise no dismiss-all item is ever created.
        Toolbar toolbar = view.findViewById(R.id.toolbar_mentions_list);
        FragmentActivity context = getHostActivity();
        if (context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) context;
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            setHasOptionsMenu(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host can be gone by the time the click arrives, hence the null check before
                // going back.
                if(getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_mentions_list);
        // A tap opens the chat at the mention's text and timestamp; on success the host activity
        // is finished, leaving this screen.
        adapter = new MentionsAdapter(new MentionsAdapter.OnMentionClickListener() {
            @Override
            public void onItemClick(BinderFeedWrapper item) {
                MepClientInternal.openChat(item.getText(), item.getTimestamp(), true, new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void v) {
                        if(getHostActivity() != null) {
                            getHostActivity().finish();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        // Object-not-found closes the screen; other errors leave it open and show
                        // an error. The dialog goes through TaskQueue rather than this
                        // activity, which is finished right after.
                        if (errorCode == MeetErrorCode.MEPObjectNotFoundError.getCode()) {
                            TaskQueue.getInstance().enqueue(new ActivityTask() {
                                @Override
                                public void run(Activity activity) {
                                    showContentRemovedDialog(activity);
                                }
                            });

                            if (getHostActivity() != null) {
                                getHostActivity().finish();
                            }
                        } else if (errorCode == 3000) {
                            UiUtils.showNetworkError(getContext(), null);
                        } else {
                            UiUtils.showError(getContext(), null);
                        }
                    }
                });
                // Recorded as soon as openChat is called, whatever its result.
                EventTrackManager.getInstance().addClickEvent("mention_list", "mention_item");
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Sizes are given in dp and converted with dpToPx for this context, so the divider keeps
        // its size across screen densities.
        final MaterialDividerItemDecoration itemDecoration = new MaterialDividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL);
        itemDecoration.setDividerInsetStart(DimenUtil.dpToPx(getContext(), 24));
        itemDecoration.setDividerThickness(DimenUtil.dpToPx(getContext(), 0.5f));
        itemDecoration.setDividerColor(MaterialColors.getColor(recyclerView, R.attr.colorSurfaceVariant));
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Item id 1 is the one onContextItemSelected checks for; the two must match for
                // dismiss to work.
                menu.add(0, 1 , 0, R.string.Dismiss);
            }
        });

        recyclerView.addOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore() {
                Log.v("MentionsListFragment", "onSlideToLastPosition()");
                // The next-page fetch is skipped while a request is already running, so scrolling
                // near the end does not start overlapping loads.
                Resource.Status status = viewModel.getMentionsLiveData().getValue().getStatus();
                if (status != Resource.Status.REQUESTING && viewModel != null) {
                    // The true argument is used for the next page; onStart passes false for the
                    // first load.
                    viewModel.fetchMentionsList(true);
                }
            }
        });

        recyclerView.setAdapter(adapter);

        progressBar = view.findViewById(R.id.progressbar_mentions_list);

        emptyView = view.findViewById(R.id.group_no_mentions);

        ViewModelProvider.Factory viewModelFactory = AppViewModelFactory.getInstance2(AppContext.getInstance().getApplication());
        // Built after the views, since the observers that use progressBar, emptyView and adapter
        // are only attached later in onStart.
        viewModel = new ViewModelProvider(this, viewModelFactory).get(MentionsViewModel.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_branding_text, menu);

        // The item is looked up here, then set to match the adapter's rows, since the list may
        // have loaded before the menu was created.
        dismissAllItem = menu.findItem(R.id.menu_item_text);
        if ( adapter != null) {
            updateMenu(!adapter.getItems().isEmpty());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_text) {
            EventTrackManager.getInstance().addClickEvent("mention_list", "dismiss_all");
            // Only opens a confirmation dialog; the removal starts from its positive button.
            showDismissAllDialog(getContext());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Observers are attached with this fragment as lifecycle owner on every start, so each
        // start fetches the first page again and records a new last-viewed time.
        viewModel.getMentionsLiveData().observe(this, mentionsObserver);
        viewModel.fetchMentionsList(false);
        viewModel.updateLastViewedTimestamp();

        viewModel.getRemoveResultLiveData().observe(this, dismissObserver);
        viewModel.getRemoveAllResultLiveData().observe(this, clearAllObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each observer added in onStart is removed here, so the next start adds it afresh.
        viewModel.getMentionsLiveData().removeObserver(mentionsObserver);
        viewModel.getRemoveResultLiveData().removeObserver(dismissObserver);
        viewModel.getRemoveAllResultLiveData().removeObserver(clearAllObserver);
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();

        // The position comes from the menu info; when it is null the event falls through to the
        // base class.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (itemId == 1 && menuInfo != null) {
            // The item at that position is handed to the view model; the row disappears only when
            // dismissObserver sees COMPLETED.
            BinderFeedWrapper feedItem = adapter.getItem(menuInfo.position);
            viewModel.removeMention(feedItem);
            EventTrackManager.getInstance().addClickEvent("mention_list", "dismiss_item");
            return true;
        }

        return super.onContextItemSelected(item);
    }

    private void showDismissAllDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Dismiss_All_Mentions)
                .setMessage(R.string.This_action_cannot_be_undone)
                .setPositiveButton(R.string.Dismiss_All, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        viewModel.removeAllMentions();
                    }
                })
                .setNegativeButton(R.string.Cancel, null);

        // getButton is called on the dialog returned by show, as the buttons exist only once it is
        // shown; the positive one is tinted colorError.
        Button button = builder.show().getButton(AlertDialog.BUTTON_POSITIVE);
        button.setTextColor(MaterialColors.getColor(button, R.attr.colorError));
    }

    /**
     * Rebuilds the dismiss-all title with a span over its full length, colorPrimary when enabled
     * and colorOnDisabled otherwise (0 if the attribute is missing), and sets enabled to match. A
     * no-op until the menu exists.
     */
    private void updateMenu(boolean enable) {
        if (dismissAllItem != null) {
            SpannableString title = new SpannableString(AppContext.getString(R.string.Dismiss_All));
            title.setSpan(new ForegroundColorSpan(MaterialColors.getColor(requireContext(),
                            enable ? R.attr.colorPrimary : R.attr.colorOnDisabled, 0)),
                    0,
                    title.length(),
                    0);
            dismissAllItem.setTitle(title);
            dismissAllItem.setEnabled(enable);
        }
    }

    /**
     * Takes the context to use rather than this fragment's own, because the caller passes the
     * activity TaskQueue supplies after this one has finished.
     */
    private void showContentRemovedDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(AppContext.getString(R.string.No_longer_exists))
                .setMessage(AppContext.getString(R.string.This_content_may_have_been_deleted_or_otherwise_removed))
                .setNegativeButton(R.string.Dismiss, null)
                .show();
    }

    /**
     * Called after each change to the rows except a later page: no rows shows the empty view and
     * disables dismiss-all, any row hides it and enables the item.
     */
    private void updateEmptyState() {
        if (adapter != null) {
            boolean hasData = !adapter.getItems().isEmpty();
            if (emptyView != null) {
                emptyView.setVisibility(hasData ? View.GONE : View.VISIBLE);
            }
            updateMenu(hasData);
        }
    }
}
