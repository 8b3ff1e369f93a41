/*
 * Shows channels supplied by a ConversationListPresenter in a RecyclerView, with the presenter
 * reporting full lists, additions, deletions and updates through the ConversationListView
 * callbacks. The lifecycle sets the order: onCreate builds the presenter and adapter, onCreateView
 * inflates the layout, and onViewCreated wires the toolbar and list before attaching the
 * presenter. Each callback that changes the list re-sorts the adapter, redraws it and restarts a
 * main-thread loop. That loop fetches the office-hour status every 60 seconds, stores it in the
 * shared app state and redraws the rows. Tapping a channel opens a live chat for that entity.
 */
package com.belrazo.mepsdk.dashboard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.binder.model.BinderEntity;
import app.binders.ConversationListPresenter;
import app.binders.ConversationListPresenterImpl;
import app.binders.ConversationListView;
import app.board.SessionManager;
import app.branding.BrandingManager;
import app.callback.Callback;
import core.AppContext;

import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.List;

public class AcdChannelListFragment extends PresenterFragment<ConversationListPresenter> implements
        ConversationListView, AcdChannelAdapter.OnChannelClickListener {

    public static final String TAG = AcdChannelListFragment.class.getSimpleName();
    private AcdChannelAdapter adapter;
    private RecyclerView channelList;

    /**
     * Bound to the main looper, so the status callback and the adapter redraws run on the UI
     * thread. Message 1000 drives a loop that reschedules itself.
     */
    private Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                // The Integer result is written into the app state's online status, and every row
                // is redrawn so the adapter can show the new value.
                SessionManager.getInstance().getSessionInfo().getOfficeHourStatus(new app.callback.Callback<Integer>() {
                    @Override
                    public void onCompleted(Integer count) {
                        AppContext.getAppState().getOnlineStatus().set(count);
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    // Errors are ignored, but polling goes on, because the reschedule below runs
                    // outside this callback.
                    @Override
                    public void onError(int errorCode, String message) {

                    }
                });
                // Queues the next poll 60,000 ms later whatever the fetch returns. The loop only
                // stops when pending messages are removed, either in onDestroy or just before a
                // restart.
                super.sendEmptyMessageDelayed(1000, 60_000l);
            }
        }
    };

    /**
     * Reads the "embeddable_fragment" argument and falls back to false when the fragment has no
     * arguments.
     */
    private boolean isEmbeddable() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("embeddable_fragment", false);
    }

    /**
     * Appends the new channels to the adapter's current list instead of replacing it.
     */
    @Override
    public void onItemsCreated(List<BinderEntity> items) {
        if (adapter != null) {
            channelList.setVisibility(View.VISIBLE);
            adapter.addChannels(items);
            adapter.sortChannels();
            adapter.notifyDataSetChanged();
            // Pending polls are cleared before the immediate poll is sent, so only one loop stays
            // alive. Without this, each callback would start another 60-second chain.
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler.sendEmptyMessage(1000);
        }
    }

    @Override
    public void onItemsDeleted(List<BinderEntity> items) {
        if (adapter != null) {
            adapter.removeChannels(items);
            adapter.sortChannels();
            adapter.notifyDataSetChanged();
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler.sendEmptyMessage(1000);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is only created here. attachView waits for onViewCreated because the view
        // callbacks use channelList, which does not exist until then.
        presenter = new ConversationListPresenterImpl();
        ((ConversationListPresenter) presenter).setData(null);
        adapter = new AcdChannelAdapter(requireActivity());
        adapter.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In embeddable mode the inflater is cloned over a ContextThemeWrapper using the branding
        // theme. The layout then resolves its attributes against that theme rather than the
        // host's.
        if (isEmbeddable()) {
            int themeRes = BrandingManager.getInstance().getThemeRes(requireContext());
            Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.", themeRes);
            mRootView = inflater.cloneInContext(new ContextThemeWrapper(requireContext(), themeRes)).inflate(
              R.layout.fragment_acd_channel_list,
              container, false);
        } else {
            mRootView = inflater.inflate(R.layout.fragment_acd_channel_list, container, false);
        }
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the status polling so no fetch or redraw is scheduled after the fragment is
        // destroyed.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the whole host activity, and the event is still passed on to
        // super.
        if (item.getItemId() == android.R.id.home) {
            requireActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The toolbar shows by default and is hidden only when "arg_hide_toolbar" is true.
        boolean needShownToolbar = true;
        if (getArguments() != null) {
            needShownToolbar = !getArguments().getBoolean("arg_hide_toolbar", false);
        }
        if (needShownToolbar) {
            toolbar.setVisibility(View.VISIBLE);
            AppCompatActivity activity = (AppCompatActivity) requireActivity();
            if (activity != null) {
                activity.setSupportActionBar(toolbar);
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    // setHasOptionsMenu is needed for the home/up press to reach
                    // onOptionsItemSelected.
                    setHasOptionsMenu(true);
                }
            }
        } else {
            toolbar.setVisibility(View.GONE);
        }

        channelList = view.findViewById(R.id.recyclerView);
        channelList.setLayoutManager(new LinearLayoutManager(getContext()));
        channelList.setAdapter(adapter);
        if (presenter != null) {
            // Attached last, so any view callback it makes finds channelList and the adapter
            // already in place.
            presenter.attachView(this);
        }
    }

    /**
     * Replaces the adapter's whole list. A null or empty list only hides the RecyclerView and
     * leaves any polling loop running.
     */
    @Override
    public void showItems(List<BinderEntity> items) {
        if (items != null && !items.isEmpty()) {
            channelList.setVisibility(View.VISIBLE);
            adapter.setChannels(items);
            adapter.sortChannels();
            adapter.notifyDataSetChanged();
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler.sendEmptyMessage(1000);
        } else {
            channelList.setVisibility(View.GONE);
        }
    }

    /**
     * The list is not passed to the adapter. The adapter re-sorts its own data only when items is
     * non-null, and it always redraws and restarts polling.
     */
    @Override
    public void onItemsUpdated(final List<BinderEntity> items) {
        if (adapter != null) {
            if (items != null) {
                adapter.sortChannels();
            }
            adapter.notifyDataSetChanged();
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler.sendEmptyMessage(1000);
        }
    }

    @Override
    public void onChannelClick(BinderEntity entity) {
        com.belrazo.mepsdk.MepClientInternal.openLiveChat(entity, null);
    }
}
