package com.belrazo.mepsdk.dashboard;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;
import app.deeplink.MeetUtils;
import app.deeplink.SessionUtils;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.sr.SRLayout;
import com.belrazo.mepsdk.subscription.GeneralFeedDetailActivity;
import com.belrazo.mepsdk.subscription.SubscriptionsActivity;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.util.Log;

import app.binder.model.BinderEntity;
import app.binder.model.BoardUser;
import app.binder.model.UserRelation;
import app.binders.DashboardItems;
import app.binders.DashboardPresenter;
import app.binders.DashboardPresenterImpl;
import app.binders.DashboardView;
import app.binders.InboxAdapter;
import app.binders.ProjectsAdapter;
import app.binders.ActionItem;

import timeline.TimelineFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Main content of DashboardActivity: quick links, ongoing and upcoming meets, inbox, the latest
 * conversations, the user's clients or team, projects, live chat channels and general feeds, each
 * section filled by DashboardPresenterImpl. The activity lays its header image behind the first
 * section; the HeightChangeListener tells it how tall that section is.
 */
public class DashboardFragment extends PresenterFragment<DashboardPresenter> implements DashboardView,
        QuickLinksAdapter.OnQuickLinkClickListener, GeneralFeedsAdapter.OnFeedClickListener, UpcomingMeetAdapter.OnMeetClickListener {
    public static final String LOG_TAG = "DashboardFragment";

    private static final String ARG_SIGN_UP = "arg_sign_up";
    private static final String ARG_SHOW_SEARCH = "arg_show_search";
    private static final String ARG_LITE = "arg_lite";

    private HeightChangeListener heightListener;
    private QuickLinkLayout quickLinkLayout;
    private YourFeedLayout yourFeedLayout;
    private InboxLayout inboxLayout;
    private ACDLayout acdLayout;
    private SRLayout srLayout;
    private View meetsSection;
    private UpcomingMeetAdapter meetAdapter;
    private View conversationsSection;
    private TextView conversationsMoreView;
    private InboxAdapter conversationsAdapter;
    private View relationsSection;
    private TextView relationsMoreView;
    private TeamMembersAdapter relationsAdapter;
    private View projectsSection;
    private ProjectsAdapter projectsAdapter;
    private View emptyView;
    private final List<UserBinder> conversations = new ArrayList<>();

    public interface HeightChangeListener {
        void onHeightChanged(int height);
    }

    public static DashboardFragment newInstance(boolean isSignUp, boolean showSearch, boolean lite) {
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SIGN_UP, isSignUp);
        args.putBoolean(ARG_SHOW_SEARCH, showSearch);
        args.putBoolean(ARG_LITE, lite);
        fragment.setArguments(args);
        return fragment;
    }

    public void setHeightListener(HeightChangeListener listener) {
        this.heightListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new DashboardPresenterImpl();
        presenter.setData(null);
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_dashboard);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        quickLinkLayout = view.findViewById(R.id.layout_quick_links);
        quickLinkLayout.setOnActionClickListener(this);
        yourFeedLayout = view.findViewById(R.id.layout_your_feed);
        yourFeedLayout.setListener(this);
        inboxLayout = view.findViewById(R.id.layout_inbox);
        acdLayout = view.findViewById(R.id.layout_acd);
        srLayout = view.findViewById(R.id.layout_service_requests);

        meetsSection = view.findViewById(R.id.layout_upcoming_meets);
        RecyclerView meetsList = view.findViewById(R.id.recyclerView_upcoming_meets);
        meetsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        meetAdapter = new UpcomingMeetAdapter(getContext(), this);
        meetsList.setAdapter(meetAdapter);

        conversationsSection = view.findViewById(R.id.layout_conversations);
        conversationsMoreView = view.findViewById(R.id.tv_conversations_more);
        RecyclerView conversationsList = view.findViewById(R.id.recyclerView_conversations);
        conversationsList.setLayoutManager(new LinearLayoutManager(getContext()));
        conversationsAdapter = new InboxAdapter(getContext());
        conversationsAdapter.setBinders(conversations);
        conversationsList.setAdapter(conversationsAdapter);
        view.findViewById(R.id.btn_all_conversations).setOnClickListener(v ->
                DimenUtil.startFragment(getContext(), MXStackActivity.class, TimelineFragment.class.getName(), null, "TimelineFragment"));

        relationsSection = view.findViewById(R.id.layout_relations);
        relationsMoreView = view.findViewById(R.id.tv_relations_more);
        ((TextView) view.findViewById(R.id.tv_relations_title)).setText(
                SessionUtils.isAdminUser() ? R.string.Clients : R.string.Your_Team);
        RecyclerView relationsList = view.findViewById(R.id.recyclerView_relations);
        relationsList.setLayoutManager(new LinearLayoutManager(getContext()));
        relationsAdapter = new TeamMembersAdapter(getContext(), new TeamMembersAdapter.TeamMemberListener() {
            @Override
            public void onChatClicked(UserRelation userRelation) {
                startActivity(OpenChat.ChatActivity.getStartIntentForRelation(getContext(), userRelation));
            }

            @Override
            public void onCallClicked(UserBinder binder, UserRelation userRelation) {
                presenter.showBinderOptions(binder, userRelation);
            }
        });
        relationsList.setAdapter(relationsAdapter);
        view.findViewById(R.id.btn_all_relations).setOnClickListener(v ->
                DimenUtil.startFragment(getContext(), MXStackActivity.class, YourTeamFragment.class.getName(), null, "YourTeamFragment"));

        projectsSection = view.findViewById(R.id.layout_projects);
        RecyclerView projectsList = view.findViewById(R.id.recyclerView_projects);
        projectsList.setLayoutManager(new LinearLayoutManager(getContext()));
        projectsAdapter = new ProjectsAdapter(getContext());
        projectsList.setAdapter(projectsAdapter);

        emptyView = view.findViewById(R.id.tv_dashboard_empty);

        // The first section's bottom is where the header image ends.
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (heightListener != null) {
                heightListener.onHeightChanged(quickLinkLayout.getBottom() > 0 ? quickLinkLayout.getBottom() : DimenUtil.dpToPx(v.getContext(), 1));
            }
        });

        presenter.attachView(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Upcoming meets load now and every five minutes while home is shown.
        presenter.refreshItems();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.showProgress();
    }

    // Conversations

    @Override
    public void showBinderList(@NonNull List<UserBinder> binderList, boolean moreToLoad, int totalBinders) {
        Log.d(LOG_TAG, "showBinderList: size={}, more={}", binderList.size(), moreToLoad);
        conversations.clear();
        conversations.addAll(binderList);
        conversationsAdapter.notifyDataSetChanged();
        conversationsSection.setVisibility(conversations.isEmpty() ? View.GONE : View.VISIBLE);
        conversationsMoreView.setVisibility(moreToLoad && totalBinders > 0 ? View.VISIBLE : View.GONE);
        conversationsMoreView.setText(String.valueOf(totalBinders));
        updateEmptyView();
    }

    @Override
    public void updateBinders(Collection<UserBinder> binders) {
        conversationsAdapter.notifyDataSetChanged();
        projectsAdapter.notifyDataSetChanged();
    }

    @Override
    public void addPendingBinders(Collection<UserBinder> binders) {
        for (UserBinder binder : binders) {
            if (!conversations.contains(binder)) {
                conversations.add(binder);
            }
        }
        conversationsAdapter.notifyDataSetChanged();
        conversationsSection.setVisibility(conversations.isEmpty() ? View.GONE : View.VISIBLE);
        updateEmptyView();
    }

    @Override
    public void showRecentBinders(List<UserBinder> feeds) {
        inboxLayout.setInboxBinders(feeds);
        updateEmptyView();
    }

    @Override
    public void showBinderPage(List<UserBinder> list, int leftOver, int all) {
        projectsAdapter.setBinders(list);
        projectsAdapter.notifyDataSetChanged();
        projectsSection.setVisibility(list == null || list.isEmpty() ? View.GONE : View.VISIBLE);
        updateEmptyView();
    }

    private void updateEmptyView() {
        boolean empty = conversations.isEmpty() && projectsAdapter.getItemCount() == 0 && inboxLayout.getChildCount() > 0
                && inboxLayout.getChildAt(0).getVisibility() != View.VISIBLE;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showBinder(UserBinder userBinder) {
        MepClient.openChat(userBinder.getBoardId(), 0, null);
    }

    // Quick links

    @Override
    public void showQuickLinks(List<QuickLinkData> list) {
        quickLinkLayout.setQuickLinksData(list);
    }

    @Override
    public void appendQuickLinks(List<QuickLinkData> list) {
        quickLinkLayout.showQuickLinks(list);
    }

    @Override
    public void replaceQuickLinks(List<QuickLinkData> list) {
        quickLinkLayout.refreshQuickLinks(list);
    }

    @Override
    public void addBinders(Collection<UserBinder> binders) {
        quickLinkLayout.addBinders(binders);
    }

    @Override
    public void showTransactions(List<BinderFeed> transactions) {
        quickLinkLayout.setBinders(transactions);
    }

    @Override
    public void onQuickLinkClicked(QuickLinkData quickLinkData) {
        if (quickLinkData == QuickLinksAdapter.MORE_ITEM) {
            DimenUtil.startFragment(getContext(), MXStackActivity.class, QuickLinkListFragment.class.getName(), null, "QuickLinkListFragment");
            return;
        }
        MepClientInternal.QuickLinkListener listener = MepClientInternal.getQuickLinkListener();
        if (listener != null) {
            listener.onQuickLinkClick(null, null, quickLinkData, null);
        }
    }

    // General feeds

    @Override
    public void showGeneralFeeds(List<GeneralFeedData> list) {
        yourFeedLayout.setGeneralFeedsData(list);
    }

    @Override
    public void appendGeneralFeeds(List<GeneralFeedData> list) {
        yourFeedLayout.addGeneralFeeds(list);
    }

    @Override
    public void replaceGeneralFeeds(List<GeneralFeedData> list) {
        // the presenter's full load (all feeds of every subscribed channel): it replaces the list
        // and shows the section (replaceFeeds only merges into a hidden section)
        yourFeedLayout.setGeneralFeedsData(list);
    }

    @Override
    public void removeBinders(Collection<UserBinder> binders) {
        yourFeedLayout.updateBinders(binders);
    }

    @Override
    public void showTransactionPage(List<BinderFeed> list) {
        yourFeedLayout.removeBinders(list);
    }

    @Override
    public void onFeedClick(GeneralFeedData feed) {
        if (feed == GeneralFeedsAdapter.MORE_ITEM) {
            startActivity(SubscriptionsActivity.createIntent(getContext()));
        } else {
            startActivity(GeneralFeedDetailActivity.createIntent(getContext(), feed));
        }
    }

    // Meets

    @Override
    public void showActionItems(List<UserBinder> actions) {
        meetAdapter.mergeMeets(actions);
        updateMeetsSection();
    }

    @Override
    public void showSharedBinders(List<UserBinder> feeds) {
        meetAdapter.mergeMeets(feeds);
        updateMeetsSection();
    }

    @Override
    public void showOpenBinders(List<UserBinder> userBinders) {
        meetAdapter.setMeets(userBinders);
        updateMeetsSection();
    }

    @Override
    public void showBinders(List<UserBinder> userBinders) {
        meetAdapter.removeMeets(userBinders);
        updateMeetsSection();
    }

    @Override
    public void showFavoriteBinders(List<UserBinder> userBinders) {
        meetAdapter.mergeMeets(userBinders);
        updateMeetsSection();
    }

    private void updateMeetsSection() {
        meetsSection.setVisibility(meetAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onMeetClick(UserBinder binder) {
        // the meeting's details offer Start / Join / Accept (presenter.joinAudioCall joins a started call's audio)
        MeetUtils.openMeetHandler(getContext(), binder);
    }

    // Live chat channels

    @Override
    public void showCompletedTodos(List<BinderEntity> binderEntityList) {
        acdLayout.setACDData(binderEntityList);
    }

    @Override
    public void showTodoItems(List<BinderEntity> binderEntityList) {
        acdLayout.addConversations(binderEntityList);
    }

    @Override
    public void appendTodoItems(List<BinderEntity> binderEntityList) {
        acdLayout.removeConversations(binderEntityList);
    }

    @Override
    public void showTodos(List<BinderEntity> todos) {
        acdLayout.refreshConversations(todos);
    }

    // Service requests (the presenter loads them only when the org has service requests on)

    @Override
    public void showOverdueBinders(List<UserBinder> userBinders) {
        srLayout.setSRBinders(userBinders);
        srLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateOverdueBinders(Collection<UserBinder> binders) {
        srLayout.onBindersChanged(binders);
    }

    @Override
    public void removeOverdueBinders(Collection<UserBinder> binders) {
        srLayout.removeBinders(binders);
    }

    // State

    @Override
    public void showPage(List<ActionItem> page, int leftOver, int all) {
        relationsAdapter.setMembers(new ArrayList<>(page));
        relationsSection.setVisibility(page.isEmpty() ? View.GONE : View.VISIBLE);
        relationsMoreView.setVisibility(leftOver > 0 ? View.VISIBLE : View.GONE);
        relationsMoreView.setText(getString(R.string.count_more, leftOver));
    }

    @Override
    public void showCallError() {
        Toast.makeText(getContext(), R.string.Something_went_wrong, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCallPeerReady(BoardUser member) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("call_peer_user", new UserImpl(member));
        BinderNavigator.navigateToMeet(getContext(), null, bundle);
    }

    @Override
    public void showCoverImage(Bitmap cover, boolean flipHorizontal) {
    }

    @Override
    public void showUnreadCounts(int timeline, int unread, int trx) {
    }

    @Override
    public void showItemCounts(DashboardItems dashboardItems) {
    }

    @Override
    public void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void stopRefreshing() {
        setRefreshing(false);
    }

    @Override
    public void showLoading() {
        setRefreshing(true);
    }

    @Override
    public void hideLoading() {
        setRefreshing(false);
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // The dashboard scrolls inside DashboardActivity and has no refresh indicator.
    }

    @Override
    public void showBadgeCount(int badgeCount) {
    }
}
