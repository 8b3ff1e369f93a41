/*
 * Shows the user's chats and meetings in a timeline list and lets the user filter them through a
 * search box, with a ViewFlipper switching between the timeline (child 0) and the search results
 * (child 1). A MeetListPresenter held in interactor is attached in onViewCreated and detached in
 * onDestroyView, and it pushes data back through the TimelineView methods (showAllChats,
 * showChats, updateChats, showProgress/hideProgress). Typing is debounced by a main-looper
 * Handler: after 500 ms the filter list is shown and a search is requested, and scrolling that
 * list to its end asks for the next page. Lifecycle visibility signals are gathered in a ViewState
 * and forwarded to interactor.setVisible. Row clicks go through a BinderClickListener that opens
 * the chat or joins the meet.
 */
package timeline;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ViewFlipper;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.GlobalSearchInteractorImpl;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.ProgressBar;
import config.AppConfig;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.internal.landing.HomeFabHelper;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.mepsdk.widget.MXRecyclerView;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import app.analytics.EventTrackManager;
import app.board.SessionManager;
import app.branding.BrandingManager;
import app.callback.MeetManager;
import core.AppContext;
import app.deeplink.MeetUtils;
import app.deeplink.ViewState;
import app.util.MeetNavigator;
import app.util.SnackbarUtil;
import livechat.MEPClientDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@code Fragment} that shows list of {@link UserBinder} view.
 */
public final class TimelineFragment extends BaseFragment implements TimelineView, TimelineSearchAdapter.ItemListener,
        SearchView.OnQueryTextListener {
    private static final String TAG = TimelineFragment.class.getSimpleName();
    private MXRecyclerView timelineList;
    private MXRecyclerView filterList;
    private TimelineAdapter timelineAdapter;
    private TimelineSearchAdapter filterAdapter;
    private ViewFlipper viewFlipper;
    private ProgressBar progressBar;
    private MXNoDataView noDataView;
    private SearchView searchView;
    private View placeholderView;
    /**
     * FAB helper, created in onViewCreated and rebuilt for each new view, so it is null before the
     * first view exists.
     */
    private HomeFabHelper landingPresenter;
    /**
     * Remembered so that landing data set before the view exists can still reach the FAB helper
     * once onViewCreated creates it.
     */
    private HomeFabHelper.FabListener pendingLandingData;
    private FloatingActionButton fabHome;
    /**
     * Default handler for opening chats and joining meets; callback points to it, and both
     * adapters' click paths go through callback.
     */
    private final BinderClickListener clickListener = new BinderClickListener() {
        @Override
        public void onOpenChat(UserBinder binder) {
            // Opens the chat, then clears the search query 500 ms later so that returning to this
            // screen shows the timeline again.
            OpenChat cUpdated = new OpenChat(getHostActivity(), null);
            cUpdated.open(binder);
            clearQueryDelayed();
        }

        @Override
        public void onJoinMeet(final UserBinder binder) {
            // When the host app has registered a join-meet listener, the click is handed to it and
            // no meet is started here.
            MEPClientDelegate clientDelegate = (MEPClientDelegate) MepClient.getClientDelegate();
            ActionListener<Meet> meetActionListener = clientDelegate.getJoinMeetListener();
            if (meetActionListener != null) {
                Log.i(TAG, "Click join button: notify callback");
                meetActionListener.onAction(null, new MeetImpl(binder));
            } else {
                // Only one live meet may run at a time, so a running one produces the "unable to
                // meet" dialog; otherwise the navigator gets the first chance, and the presenter
                // joins only if openMeetBinder returns false, as an audio call for UC meets.
                if (LiveMeetManager.isMeetInProgress()) {
                    MeetUtils.showUnableToMeetDialog(true);
                } else {
                    MeetUtils.startMeet(binder);
                    if (!MeetNavigator.openMeetBinder(binder, getContext())) {
                        if (binder.isUCMeet()) {
                            interactor.joinAudioCall(binder);
                        } else {
                            interactor.joinMeet(binder);
                        }
                    }
                }
            }
        }
    };
    /**
     * Bridges timeline row events: chat and join clicks go through callback, and meet actions
     * (dismiss, accept, decline, remind, start) go straight to the presenter.
     */
    private final TimelineAdapter.ChatClickListener itemListener = new TimelineAdapter.ChatClickListener() {

        @Override
        public void onChatClicked(@NonNull final ChatItem item) {
            Log.d(TAG, "onChatClicked, {}", item);
            if (callback != null) {
                callback.onOpenChat(item.getUserBinder());
            }
        }

        @Override
        public void onMeetDismissClicked(@NonNull final MeetWrapper meetWrapper) {
            Log.d(TAG, "onMeetDismissClicked, {}", meetWrapper);
            interactor.dismissMeet(meetWrapper);
        }

        @Override
        public void onMeetJoinClicked(@NonNull final MeetWrapper meetWrapper) {
            Log.d(TAG, "onMeetJoinClicked, {}", meetWrapper);
            if (callback != null) {
                callback.onJoinMeet(meetWrapper.getUserBinder());
            }
        }

        @Override
        public void onMeetAcceptClicked(@NonNull final MeetWrapper meetWrapper) { // Accept
            Log.d(TAG, "onMeetAcceptClicked, {}", meetWrapper);
            interactor.acceptMeet(meetWrapper);
        }

        @Override
        public void onMeetRemindClicked(@NonNull final MeetWrapper meetWrapper, final long endTime) {
            Log.d(TAG, "onMeetRemindClicked, {} {}", meetWrapper, endTime);
            interactor.updateTime(meetWrapper, endTime);
        }

        @Override
        public void onMeetDeclineClicked(@NonNull final MeetWrapper meetWrapper) { // Decline
            Log.d(TAG, "onMeetDeclineClicked, {}", meetWrapper);
            interactor.declineMeet(meetWrapper);
        }

        @Override
        public void onMeetStartClicked(final @NonNull MeetWrapper meetWrapper) {
            Log.d(TAG, "onMeetStartClicked, {}", meetWrapper);
            // The same delegation as onJoinMeet applies: a host join-meet listener takes
            // precedence over starting the meet locally.
            MEPClientDelegate clientDelegate = (MEPClientDelegate) MepClient.getClientDelegate();
            ActionListener<Meet> meetActionListener = clientDelegate.getJoinMeetListener();
            if (meetActionListener != null) {
                Log.i(TAG, "Click start button: notify callback");
                meetActionListener.onAction(null, new MeetImpl(meetWrapper.getUserBinder()));
            } else {
                // If confirmEarlyStart returns false, the meet is started at once. Otherwise
                // starting happens from the dialog's click callback.
                if (!MeetUtils.confirmEarlyStart(meetWrapper.getUserBinder(), getContext(), (dialog, which) -> startMeetAfterConfirm(meetWrapper, dialog, which))) {
                    interactor.startMeet(meetWrapper);
                }
            }
        }

        // Receives the early-start confirmation dialog's click callback and starts the meet; the
        // dialog and button arguments are not read.
        private void startMeetAfterConfirm(@NonNull final MeetWrapper meetWrapper, DialogInterface dialog, int which) {
            interactor.startMeet(meetWrapper);
        }

        @Override
        public void onMeetInfoClicked(@NonNull final MeetWrapper meetWrapper) {
            DimenUtil.handleMeetInfo();
        }

        @Override
        public void onScrollToTop() {
            // Smooth-scrolls the timeline back to its first row.
            timelineList.smoothScrollToPosition(0);
        }
    };
    /**
     * Built at field initialisation, so it outlives view recreation; onDestroyView only detaches
     * the view and onDestroy calls cleanup.
     */
    private final TimelinePresenter interactor = new MeetListPresenter(
            InteractorFactory.getInstance().makeUserBindersInteractor(), SessionManager
            .getInstance().getSyncManager(), new GlobalSearchInteractorImpl(), new MeetManager());
    private BinderClickListener callback = clickListener;
    /**
     * Holds the three visibility signals set by onResume/onPause, onHiddenChanged and
     * setUserVisibleHint; the presenter receives only its combined isActive() result.
     */
    private final ViewState visibilityHelper = new ViewState();
    /**
     * Any message on this handler means "run the current search now"; the message content is
     * ignored. The same handler also carries the delayed query-clear and error-retry runnables, so
     * each removeCallbacksAndMessages(null) cancels all three.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull final Message msg) {
            super.handleMessage(msg);
            showChild(1);
            if (placeholderView != null) {
                placeholderView.setVisibility(View.GONE);
            }
            if (interactor != null) {
                // The false flag asks for a fresh search; the filter list's scroll listener passes
                // true to load more results.
                interactor.searchChats(searchView.getQuery().toString(), false);
            }
        }
    };

    /**
     * A missing arguments Bundle or a missing key both count as false.
     */
    private boolean isEmbeddable() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("embeddable_fragment", false);
    }

    private boolean isLite() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("is_lite", false);
    }

    /**
     * Only the presence of the key counts; its value is never read.
     */
    private boolean hasTabs() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().containsKey("show_tabs");
    }

    private void openSettings(final UserBinder binder) {
        OpenChatSetting settings = new OpenChatSetting(getContext(), null, true);
        settings.execute(binder);
    }

    /**
     * Besides flipping the child, this repoints the app bar's lift-on-scroll target to the list
     * now shown, so the bar's elevation follows that list; it expects the host activity to contain
     * app_bar_layout.
     */
    private void showChild(final int child) {
        if (viewFlipper != null) {
            viewFlipper.setDisplayedChild(child);
        }
        AppBarLayout barLayout = getHostActivity().findViewById(R.id.app_bar_layout);
        if (child == 0) {
            barLayout.setLiftOnScrollTargetViewId(R.id.timeline_binder_list);
        } else if (child == 1) {
            barLayout.setLiftOnScrollTargetViewId(R.id.timeline_binder_filter_list);
        }
    }

    /**
     * Only acts while the filter list is shown; it returns to the timeline and chooses placeholder
     * or list by the timeline adapter's item count, so 0 rows show the placeholder and 3 rows show
     * the list.
     */
    private void resetSearchView() {
        if ((viewFlipper != null) && (viewFlipper.getDisplayedChild() != 0)) {
            searchView.clearFocus();
            showChild(0);
            if ((timelineAdapter != null) && (timelineAdapter.getItemCount() > 0)) {
                placeholderView.setVisibility(View.GONE);
                timelineList.setVisibility(View.VISIBLE);
            } else {
                placeholderView.setVisibility(View.VISIBLE);
                timelineList.setVisibility(View.GONE);
            }
        }
    }

    /** No search result shows the no-data view, any result the list. */
    private void updateEmptyState() {
        // A null filterAdapter falls through to the else branch and shows the list.
        if ((filterAdapter != null) && (filterAdapter.getItemCount() == 0)) {
            // show no data view
            if (noDataView != null) {
                noDataView.setVisibility(View.VISIBLE);
            }
            if (filterList != null) {
                filterList.setVisibility(View.GONE);
            }
        } else {
            // show normal list
            if (noDataView != null) {
                noDataView.setVisibility(View.GONE);
            }
            if (filterList != null) {
                filterList.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * true shows the filter list and hides the spinner, and false does the reverse; the no-data
     * view is always hidden here and updateEmptyState decides it again when results arrive.
     */
    private void setListVisible(final boolean visible) {
        if (filterList != null) {
            filterList.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Gives the view id of the list that is on screen; with no flipper yet this is treated as
     * child 0, the timeline list.
     */
    @IdRes
    public int currentChildId() {
        int flip = (viewFlipper != null) ? viewFlipper.getDisplayedChild() : 0;
        return (flip == 0) ? R.id.timeline_binder_list : R.id.timeline_binder_filter_list;
    }

    /**
     * Clears the row selection of whichever adapter belongs to the shown child; the menu argument
     * is not used, and viewFlipper must already exist.
     */
    public void prepareMenu(final Menu menu) {
        if (viewFlipper.getDisplayedChild() == 1) {
            if (filterAdapter != null) {
                filterAdapter.clearSelection();
            }
        } else {
            if (timelineAdapter != null) {
                timelineAdapter.clearSelection();
            }
        }
    }

    /**
     * Kept in pendingLandingData; forwarded now when the FAB helper exists, else by onViewCreated.
     */
    public void setLandingData(HomeFabHelper.FabListener data) {
        // Stored as well as forwarded, because onViewCreated builds a new helper that needs the
        // data again.
        pendingLandingData = data;
        if (landingPresenter != null) {
            landingPresenter.setFabListener(data);
        }
    }

    /**
     * Passes the current query text to the adapter and applies results through updateLists,
     * without moving the scroll position, unlike updateChats.
     */
    @Override
    public void showChats(final List<BinderItem> calendar, final List<BinderItem> chats) {
        if (filterAdapter != null) {
            filterAdapter.setFilterText(searchView.getQuery().toString());
            filterAdapter.updateLists(calendar, chats);
            updateEmptyState();
        }
    }

    @Override
    public void updateChats(final List<BinderItem> calendar, final List<BinderItem> chats) {
        // A replaced result set starts from the top, so the list is scrolled to position 0 before
        // setLists.
        if (filterList != null) {
            filterList.scrollToPosition(0);
        }
        if (filterAdapter != null) {
            filterAdapter.setFilterText(searchView.getQuery().toString());
            filterAdapter.setLists(calendar, chats);
            updateEmptyState();
        }
    }

    @Override
    public void showMessageRes(@StringRes final int message) {
        // The snackbar is anchored on the host's snackbar_holder when one exists, otherwise on the
        // timeline list.
        final View snakeBarView = (getHostActivity() != null) ? getHostActivity().findViewById(R.id.snackbar_holder) : null;
        SnackbarUtil.showResourceSnackbar(
                (snakeBarView == null) ? timelineList : snakeBarView, message, 0);
    }

    @Override
    public void showAllChats(final ArrayList<ChatItem> feeds,
                             final ArrayList<MeetWrapper> meetings) {
        // While the filter list is shown, the presenter's refreshSearchResults is called with the current
        // query instead of toggling the placeholder. The timeline adapter is updated in both
        // cases, so it is current when the user returns to child 0.
        final boolean isListView = (viewFlipper.getDisplayedChild() == 1);
        if (isListView) {
            interactor.refreshSearchResults(searchView.getQuery().toString());
        } else {
            // For example, no feeds but one meeting still counts as content: the placeholder is
            // hidden and the list shown.
            if (!feeds.isEmpty() || !meetings.isEmpty()) {
                placeholderView.setVisibility(View.GONE);
                timelineList.setVisibility(View.VISIBLE);
            } else {
                placeholderView.setVisibility(View.VISIBLE);
                timelineList.setVisibility(View.GONE);
            }
        }
        // A full notifyDataSetChanged follows updateItems, so every row is rebound.
        timelineAdapter.updateItems(feeds, meetings);
        timelineAdapter.notifyDataSetChanged();
    }

    /**
     * The text is not used; the call opens the live meet screen with an empty Bundle.
     */
    @Override
    public void showToast(String toast) {
        Bundle extras = new Bundle();
        BinderNavigator.navigateToLiveMeet(getContext(), extras);
    }

    /**
     * The search adapter's member click takes the same path as onOpenChat: the chat opens and the
     * query is cleared 500 ms later.
     */
    @Override
    public void onMemberClick(UserBinder binder) {
        OpenChat cUpdated = new OpenChat(getHostActivity(), null);
        cUpdated.open(binder);
        clearQueryDelayed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 2017 marks the items added in onCreateContextMenu; any other group goes to the
        // superclass.
        if (item.getGroupId() == 2017) {
            final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            ChatItem feed;
            // The row is looked up in the adapter of the child shown at selection time, and in the
            // filter case it is cast to ChatItem.
            if (viewFlipper.getDisplayedChild() == 1) {
                feed = (ChatItem) filterAdapter.getItem(menuInfo.position);
            } else {
                feed = timelineAdapter.getItem(menuInfo.position);
            }
            // Ids 100 and 400 match the items onCreateContextMenu adds; 200 and 300 map to star
            // and unstar.
            switch (item.getItemId()) {
                case 100:
                    interactor.markChatRead(feed);
                    break;
                case 200:
                    interactor.starChat(feed);
                    break;
                case 300:
                    interactor.unstarChat(feed);
                    break;
                case 400:
                    openSettings(feed.getUserBinder());
                    break;
            }
            return (true);
        }
        return (super.onContextItemSelected(item));
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Created in onCreate rather than with the view, so the same adapter and its items survive
        // view recreation; whether meetings are shown is read from the presenter once, here.
        timelineAdapter = new TimelineAdapter(requireActivity(), interactor.isMeetingVisible(), itemListener);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Expired filter rows and meeting rows get no menu. Other rows get Mark as Read only when
        // unread items exist, always Settings, and are highlighted as selected.
        if (viewFlipper.getDisplayedChild() == 1) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final BinderItem item = filterAdapter.getItem(info.position);
            // skip expired items
            if (item.isExpired()) {
                return;
            }
            // The cast assumes any filter row that is not expired is a ChatItem.
            if (((ChatItem) item).getUserBinder().getUnreadFeedCount() > 0) {
                menu.add(2017, 100, 0, R.string.Mark_As_Read);
            }
            menu.add(2017, 400, 0, R.string.Settings);
            filterAdapter.setSelectedPosition(info.position);
            filterAdapter.notifyItemChanged(info.position);
        } else {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // skip meeting items
            if (timelineAdapter.isMeetingPosition(info.position)) {
                return;
            }
            if (timelineAdapter.getItem(info.position).getUnreadCount() > 0) {
                menu.add(2017, 100, 0, R.string.Mark_As_Read);
            }
            menu.add(2017, 400, 0, R.string.Settings);
            timelineAdapter.select(info.position);
            timelineAdapter.notifyItemChanged(info.position);
        }
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // In embeddable mode the layout is inflated through a branding theme wrapper so its views
        // pick up the branded theme, and the search background is built from that same themed
        // context.
        if (isEmbeddable()) {
            int muChatTheme = BrandingManager.getInstance().getThemeRes(requireContext());
            Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.", muChatTheme);
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(requireContext(), muChatTheme);
            LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
            mRootView = localInflater.inflate(R.layout.mep_fragment_timeline, container, false);
            searchView = mRootView.findViewById(R.id.timeline_search_view);
            searchView.setBackground(UiUtils.createRoundedBackground(contextThemeWrapper));
        }
        else {
            mRootView = inflater.inflate(R.layout.mep_fragment_timeline, container, false);
            searchView = mRootView.findViewById(R.id.timeline_search_view);
            searchView.setBackground(UiUtils.createRoundedBackground(requireContext()));
        }
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Presenter cleanup belongs here, not in onDestroyView, because the presenter lives as
        // long as the fragment.
        interactor.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        // Drops pending searches, query clears and retries so that none of them runs against a
        // destroyed view.
        handler.removeCallbacksAndMessages(null);
        interactor.detachView();
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d(TAG, "onHiddenChanged: " + hidden);
        // Visibility is forwarded only while the fragment is attached to a host.
        if (getHostActivity() != null) {
            visibilityHelper.setLoading(hidden);
            interactor.setVisible(visibilityHelper.isActive());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Pausing clears the enabled flag; the presenter then receives the recomputed isActive().
        visibilityHelper.setEnabled(false);
        interactor.setVisible(visibilityHelper.isActive());
    }

    /**
     * Each change cancels the pending search. Empty text returns to the timeline, text with
     * non-blank characters schedules a search 500 ms later, and whitespace-only text does neither.
     * For example, typing "ab" quickly: "a" schedules, "b" cancels and reschedules, and the search
     * runs 500 ms after "b".
     */
    @Override
    public boolean onQueryTextChange(final String newText) {
        handler.removeCallbacksAndMessages(null);
        if (TextUtils.isEmpty(newText)) {
            resetSearchView();
        } else if (!TextUtils.isEmpty(newText.trim())) {
            handler.sendMessageDelayed(new Message(), 500);
        }
        return (false);
    }

    /**
     * Submitting skips the debounce and runs at once. The filter list is shown even for a blank
     * query, but a search is only requested when the trimmed query is non-empty.
     */
    @Override
    public boolean onQueryTextSubmit(final String query) {
        handler.removeCallbacksAndMessages(null);
        searchView.clearFocus();
        showChild(1);
        if (placeholderView != null) {
            placeholderView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(query.trim()) && (interactor != null)) {
            interactor.searchChats(query, false);
        }
        return (false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Focus is dropped on resume so the keyboard does not reopen by itself.
        if (searchView != null) {
            searchView.clearFocus();
        }
        visibilityHelper.setEnabled(true);
        interactor.setVisible(visibilityHelper.isActive());
    }

    /**
     * Wiring order matters: the FAB helper and pending landing data come first, then views, lists
     * and adapters, and attachView comes last so that the presenter's first callbacks find every
     * view and adapter in place.
     */
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");
        landingPresenter = new HomeFabHelper(requireActivity(), view);
        landingPresenter.reInit();
        fabHome = (FloatingActionButton) view.findViewById(R.id.fab_home);
        landingPresenter.setFabFeatures(fabHome, true);
        if (pendingLandingData != null) {
            landingPresenter.setFabListener(pendingLandingData);
        }
        // The FAB is shown only when AppConfig does not disable it and the helper reports at least
        // one enabled tab; otherwise it is hidden.
        if (!AppConfig.isFabDisabled() && landingPresenter.anyTabEnabled()) {
            if (!isLite()) {
                hasTabs();
            }
            Log.d(TAG, "onViewCreated: show fab on bottom right");
            fabHome.show();
        } else {
            fabHome.hide();
        }
        viewFlipper = view.findViewById(R.id.time_flipper);
        // set callback on searchView
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Each time the search box gains focus, an analytics click event is logged.
                    EventTrackManager.getInstance().addClickEvent("timeline", "filter_conversation");
                }
            }
        });
        progressBar = view.findViewById(R.id.search_progressbar);
        noDataView = view.findViewById(R.id.no_data_view);
        placeholderView = view.findViewById(R.id.timeline_placeholder);
        timelineList = view.findViewById(R.id.timeline_binder_list);
        LinearLayoutManager timelineLayout = new LinearLayoutManager(getContext());
        timelineList.setLayoutManager(timelineLayout);
        // The adapter from onCreate is reattached, so a recreated view shows the existing rows at
        // once.
        timelineList.setAdapter(timelineAdapter);
        timelineList.setOnCreateContextMenuListener(this);
        // hide soft keyboard on scrolling
        timelineList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (searchView != null) {
                    searchView.clearFocus();
                }
            }
        });
        filterList = view.findViewById(R.id.timeline_binder_filter_list);
        LinearLayoutManager filterLayout = new LinearLayoutManager(getContext());
        filterList.setLayoutManager(filterLayout);
        filterList.setOnCreateContextMenuListener(this);
        // hide soft keyboard on scrolling; load more when the last item is reached
        filterList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (searchView != null) {
                    searchView.clearFocus();
                }
                // On idle, when the last visible position is the last index, the next page is
                // requested and a loading row is shown: with 20 items and position 19 visible,
                // more are loaded. A non-linear manager yields -1, and an empty list gives -1 == 0
                // - 1, so an idle empty list also requests more.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    final int lastPosition = (((recyclerView.getLayoutManager() instanceof LinearLayoutManager)) ?
                            ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() : -1);
                    final int itemCount = recyclerView.getLayoutManager().getItemCount();
                    if (lastPosition == (itemCount - 1)) {
                        if (interactor != null) {
                            interactor.searchChats(searchView.getQuery().toString(), true);
                        }
                        if (filterAdapter != null) {
                            filterAdapter.setLoadingMore(true);
                        }
                    }
                }
            }
        });
        // Unlike the timeline adapter, the search adapter is created anew with each view.
        filterAdapter = new TimelineSearchAdapter(getContext());
        filterAdapter.setListener(this);
        filterList.setAdapter(filterAdapter);

        interactor.attachView(this);
    }

    /**
     * Receives chat-open and meet-join requests from both lists.
     */
    public interface BinderClickListener {
        void onOpenChat(UserBinder binder);

        void onJoinMeet(UserBinder binder);
    }

    /**
     * Search-result chat clicks go through the same callback as timeline chat clicks.
     */
    @Override
    public void onChatClick(ChatItem item) {
        if (callback != null) {
            callback.onOpenChat(item.getUserBinder());
        }
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "setUserVisibleHint: " + isVisibleToUser);
        if (getHostActivity() != null) {
            // The visible-to-user flag is stored as the interactive signal, and the presenter then
            // receives the recomputed isActive().
            visibilityHelper.setInteractive(isVisibleToUser);
            interactor.setVisible(visibilityHelper.isActive());
        }
    }

    /**
     * Clears the query without submitting it; SearchView reports the text change to
     * onQueryTextChange, whose empty-text branch returns to the timeline. A later keystroke or
     * onDestroyView cancels the clear.
     */
    private void clearQueryDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (searchView != null) {
                    searchView.setQuery("", false);
                }
            }
        }, 500);
    }

    // TimelineView:
    @Override
    public void showInfo(String message) {
        // The alert is built with the application-wide context from AppContext, not the host
        // activity.
        MXAlertDialog.showAlert(AppContext.getContext(), message, null);
    }

    @Override
    public boolean isRefreshing() {
        // Reports the combined visibility state, not a separate refresh flag.
        return visibilityHelper.isActive();
    }

    @Override
    public void hideProgress() {
        // Hiding progress reveals the filter list; setListVisible also hides the no-data view.
        setListVisible(true);
    }

    @Override
    public void openMeeting(Meet meet, Bundle extras) {
        BinderNavigator.navigateToMeet(getHostActivity(), meet, extras);
    }

    @Override
    public void showError(String message) {
        // The message is not shown; instead the current query is searched again after 1000 ms, and
        // the next keystroke or onDestroyView cancels that retry.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (interactor != null) {
                    interactor.searchChats(searchView.getQuery().toString(), false);
                }
            }
        }, 1000);
    }

    @Override
    public void showProgress() {
        // Showing progress hides the filter list and the no-data view behind the spinner.
        setListVisible(false);
    }
}
