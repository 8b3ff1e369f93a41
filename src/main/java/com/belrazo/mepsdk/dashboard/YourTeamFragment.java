/*
 * Shows the user's team as a list driven by a ContactRelationPresenter, which pushes rows back
 * through the ActionItemView methods. Whenever the list settles, after new rows are laid out or
 * scrolling stops, the rows currently on screen are handed back to the presenter. Chat taps open a
 * chat screen directly, while call taps go to the presenter's onBinderTapped. The presenter is
 * attached only in onViewCreated, after the RecyclerView has its adapter.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.util.Log;

import app.binder.model.BoardUser;
import app.binder.model.UserRelation;
import app.binders.ActionItem;
import app.binders.ActionItemPresenter;
import app.binders.ActionItemView;
import app.binders.ContactRelationPresenter;
import core.AppContext;

import java.util.List;

public class YourTeamFragment extends PresenterFragment<ActionItemPresenter> implements ActionItemView {

    private RecyclerView recyclerView;
    private TeamMembersAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created with null data before the view exists; it is attached to this fragment only in
        // onViewCreated.
        presenter = new ContactRelationPresenter();
        presenter.setData(null);
        adapter = new TeamMembersAdapter(getHostActivity(), new TeamMembersAdapter.TeamMemberListener() {
            @Override
            public void onChatClicked(UserRelation userRelation) {
                // Chat opens straight from the relation, without going through the presenter.
                Intent intent = OpenChat.ChatActivity.getStartIntentForRelation(getHostActivity(), userRelation);
                startActivity(intent);
            }

            @Override
            public void onCallClicked(UserBinder binder, UserRelation userRelation) {
                startCall(binder, userRelation);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes the host activity, and the item is still passed to super.
            getHostActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_your_team, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The cast requires the host activity to be an AppCompatActivity; up navigation and the
        // options menu are enabled only when the support action bar is available.
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }
        recyclerView = view.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Visible rows are re-sent only once scrolling stops, not on every scroll step.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    queryVisiblePresence();
                }
            }
        });
        // Attached last, once the RecyclerView has its adapter and layout manager, so rows the
        // presenter delivers have a place to go.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void showLoading() {
        ProgressHudManager.showProgress(getHostActivity(), AppContext.getString(R.string.Connecting));
    }

    @Override
    public void hideLoading() {
        DimenUtil.hideProgress(getContext());
    }

    @Override
    public void showActionItems(List<ActionItem> items) {
        // Visibility is restored in the non-empty branch, since an earlier empty result may have
        // hidden the list.
        if (items == null || items.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.setMembers(items);
            // Posted so the query runs after the new rows are laid out, when visible positions are
            // known.
            recyclerView.post(() -> onTeamUpdated());
        }
    }

    @Override
    public void showEmptyState() {
        // Only refreshes the adapter; visibility is left as is.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showTransactionDetail(BoardUser user) {
        // Without a peer no meeting is started; otherwise the user goes into the bundle under
        // call_peer_user as a UserImpl.
        if (user == null) {
            Log.w("YourTeamFragment", "navigateToAudioCall: no peer info!");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("call_peer_user", new UserImpl(user));
        BinderNavigator.navigateToMeet(getContext(), null, bundle);
    }

    private void onTeamUpdated() {
        queryVisiblePresence();
    }

    private void queryVisiblePresence() {
        if (adapter == null || recyclerView == null) {
            return;
        }
        // These stay -1 unless the layout manager is linear, and LinearLayoutManager also returns
        // -1 when nothing is visible.
        int firstPos = -1;
        int lastPos = -1;
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) manager;
            firstPos = linearLayoutManager.findFirstVisibleItemPosition();
            lastPos = linearLayoutManager.findLastVisibleItemPosition();
        }
        List<ActionItem> items = adapter.getMembers();
        if (firstPos < 0) {
            firstPos = 0;
        }
        // lastPos becomes an exclusive end for subList. Example: rows 3 to 7 visible gives
        // subList(3, 8), five items; nothing visible gives lastPos 0, so nothing is sent.
        lastPos += 1;
        // The upper check keeps subList inside the member list when that list is shorter than what
        // the layout reports.
        if (lastPos > 0 && lastPos <= items.size()) {
            Log.d("YourTeamFragment", "queryPresence firstPos = {} lastPos = {}", firstPos, lastPos);
            // subList is a view backed by the adapter's member list, not a copy.
            List<ActionItem> list = items.subList(firstPos, lastPos);
            if (presenter != null) {
                presenter.setActionItems(list);
            }
        }
    }

    private void startCall(UserBinder binder, UserRelation currentUserRelation) {
        // Calls go through the presenter rather than being started here.
        presenter.onBinderTapped(binder, currentUserRelation);
    }
}
