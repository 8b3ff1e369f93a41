/*
 * Lets the user pick a set of binders from a list, with a search filter and optional All, internal
 * and Clients tabs, and returns the choice to the calling activity. The initial selection comes
 * from the fragment arguments. The presenter loads binders once the view is attached and hands
 * them to showBinders, which feeds BinderFilterAdapter. Tapping a row toggles it in
 * selectedBinders and in the selected strip at the top, and removing it from the strip comes back
 * through a listener to drop it here. The action item is enabled only while the selection differs
 * from the initial one, and pressing it finishes the activity with the chosen binders.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.util.Log;

import app.callback.ProfileInteractorImpl;
import app.callback.ItemSource;
import app.callback.RoutingChannelInteractor;
import app.binder.select.BinderSelectPresenter;
import app.binder.select.BinderSelectView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import app.util.BinderUtil2;

import org.parceler.Parcels;

import app.board.SessionManager;

public class SelectChannelFragment extends PresenterFragment<BinderSelectPresenter> implements BinderSelectView,
        TabLayout.OnTabSelectedListener, View.OnClickListener {
    public static final String TAG = SelectChannelFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private BinderFilterAdapter adapter;
    private MenuItem searchItem;
    /**
     * True while the search menu item is expanded; only then are the query and tab filter applied.
     */
    private boolean searching = false;
    private MenuItem actionItem;
    /**
     * Current selection, compared with the initial arguments by hasSelectionChanged; entries are
     * matched with equals.
     */
    private List<UserBinder> selectedBinders = new ArrayList<>();
    private MXSelectChannelLayout selectedLayout;
    /**
     * Filter code matching the tab tags: 1 for all, 2 for internal, 4 for clients.
     */
    private int filterType = 1;
    private TabLayout tabLayout;
    protected MXNoDataView noDataView;
    /**
     * Set on each text change but applied only when the debounced refresh runs.
     */
    private String query = "";
    private Toolbar toolbar;

    /**
     * Lower-cased display names cached by board id, filled by applyFilter and reused by the
     * comparator; once set, an entry stays for the life of the fragment.
     */
    HashMap<String, String> displayNames = new HashMap<>();
    /**
     * Sort time per board id: the last feed timestamp when it is positive, else the updated time,
     * cached on first comparison.
     */
    HashMap<String, Long> updatedTimes = new HashMap<>();

    // Sorts by latest activity time, newest first, then by display name; both values are cached per board id
    private Comparator<UserBinder> binderComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder o1, UserBinder o2) {
            // For example, a binder with feed timestamp 0 and updated time 500 is cached as 500,
            // so it sorts after one whose feed timestamp is 900.
            if (!updatedTimes.containsKey(o1.getBoardId())) {
                updatedTimes.put(o1.getBoardId(), (o1.getLastFeedTimestamp() > 0) ? o1.getLastFeedTimestamp() : o1.getUpdatedTime());
            }
            if (!updatedTimes.containsKey(o2.getBoardId())) {
                updatedTimes.put(o2.getBoardId(), (o2.getLastFeedTimestamp() > 0) ? o2.getLastFeedTimestamp() : o2.getUpdatedTime());
            }
            long updateTime1 = updatedTimes.get(o1.getBoardId());
            long updateTime2 = updatedTimes.get(o2.getBoardId());

            if (updateTime1 > updateTime2) {
                return -1;
            } else if (updateTime1 < updateTime2) {
                return 1;
            }

            String name1;
            if (displayNames.containsKey(o1.getBoardId())) {
                name1 = displayNames.get(o1.getBoardId());
            } else {
                name1 = BinderUtil2.getBinderDisplayName(o1);
            }

            String name2;
            if (displayNames.containsKey(o2.getBoardId())) {
                name2 = displayNames.get(o2.getBoardId());
            } else {
                name2 = BinderUtil2.getBinderDisplayName(o2);
            }

            // Names from displayNames are lower case while fresh names keep their case, and
            // compareToIgnoreCase makes the two comparable. If either name is null, the pair
            // counts as equal.
            if (name1 != null && name2 != null) {
                return name1.compareToIgnoreCase(name2);
            }

            return 0;
        }
    };

    /**
     * Holds allBinders, the full list from the presenter, and filteredBinders, the rows shown;
     * applyFilter rebuilds the second from the first using searching, query and filterType.
     */
    class BinderFilterAdapter extends RecyclerView.Adapter<FilterBinderViewHolder> {
        private List<UserBinder> filteredBinders = new ArrayList<>();
        private List<UserBinder> allBinders = new ArrayList<>();

        @NonNull
        @Override
        public FilterBinderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_select_channel_list, parent, false);
            return new FilterBinderViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FilterBinderViewHolder holder, int position) {
            UserBinder binder = filteredBinders.get(position);
            holder.titleView.setText(BinderUtil2.getBinderDisplayName(binder));
            CoverHelper.setBinderCover(holder.coverView, binder);
            // The check and the tinted background both come from selectedBinders, so any
            // notifyDataSetChanged redraws them to match the current selection.
            holder.checkBox.setChecked(selectedBinders.contains(binder));
            if (selectedBinders.contains(binder)) {
                holder.itemView.setBackgroundColor(MaterialColors.getColor(requireContext(), R.attr.colorPrimary,
                        Color.TRANSPARENT));
                // Alpha 26 of 255 gives the primary color at about ten percent opacity as the
                // selected row tint.
                holder.itemView.getBackground().setAlpha(26);
            } else {
                holder.itemView.setBackgroundColor(MaterialColors.getColor(requireContext(), R.attr.colorSurface,
                        Color.TRANSPARENT));
            }
            holder.itemView.setTag(binder);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserBinder binder = (UserBinder) v.getTag();
                    // Toggle keeps selectedBinders and the selected strip in step, then rebinds
                    // all rows and rechecks whether the action item should be enabled.
                    if (selectedBinders.contains(binder)) {
                        selectedBinders.remove(binder);
                        selectedLayout.removeBinder(binder);
                    } else {
                        selectedBinders.add(binder);
                        selectedLayout.addBinder(binder);
                    }

                    notifyDataSetChanged();

                    updateActionItem();
                }
            });
        }

        @Override
        public int getItemCount() {
            return filteredBinders.size();
        }

        /**
         * While searching with a non-empty query, rows are those whose lower-cased name contains
         * the lower-cased query and that pass the tab filter; for example, query Ab matches lab
         * notes. While searching with an empty query, both the list and the empty view are hidden
         * and the old rows are kept. When not searching, every binder is shown whatever filterType
         * holds.
         */
        private void applyFilter() {
            if (searching) {
                if (!TextUtils.isEmpty(query)) {
                    filteredBinders.clear();
                    for (UserBinder binder: allBinders) {
                        if (!displayNames.containsKey(binder.getBoardId())) {
                            displayNames.put(binder.getBoardId(), BinderUtil2.getBinderDisplayName(binder).toLowerCase());
                        }
                        if (displayNames.get(binder.getBoardId()).contains(query.toLowerCase())) {
                            // Internal excludes external, relation and meet binders; clients takes
                            // external or relation binders that are not meet binders. Any other
                            // filterType value adds nothing.
                            if (filterType == 1) {
                                filteredBinders.add(binder);
                            } else if (filterType == 2) {
                                if (!binder.isExternal() && !binder.isRelation() && !binder.isMeet()) {
                                    filteredBinders.add(binder);
                                }
                            } else if (filterType == 4) {
                                // Treat RELATION as client
                                if ((binder.isExternal() || binder.isRelation()) && !binder.isMeet()) {
                                    filteredBinders.add(binder);
                                }
                            }
                        }
                    }
                    updateEmptyView();
                } else {
                    recyclerView.setVisibility(View.GONE);
                    if (noDataView != null) {
                        noDataView.setVisibility(View.GONE);
                    }
                }
            } else {
                filteredBinders.clear();
                filteredBinders.addAll(allBinders);
                updateEmptyView();
            }
            // Sorting runs on every path, including the empty-query one whose rows are unchanged.
            Collections.sort(filteredBinders, binderComparator);
            notifyDataSetChanged();
        }

        public void setBinders(List<UserBinder> binders) {
            // Stores the list itself, not a copy; showBinders passes a fresh ArrayList, so it is
            // not shared with the presenter.
            this.allBinders = binders;
            applyFilter();
        }
    }

    class FilterBinderViewHolder extends RecyclerView.ViewHolder {

        private MXCoverView coverView;
        private TextView titleView;
        private CheckBox checkBox;

        public FilterBinderViewHolder(@NonNull View itemView) {
            super(itemView);

            coverView = itemView.findViewById(R.id.binder_cover);
            titleView = itemView.findViewById(R.id.tv_title);
            checkBox = itemView.findViewById(R.id.checkbox);
        }
    }

    /**
     * Debounces search: each text change drops any pending message and posts a new one 500 ms out,
     * so typing three letters quickly yields one refresh. The no-argument Handler uses the looper
     * of the thread that creates the fragment.
     */
    private Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            refreshList();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_select_channel_2, container, false);
        return mRootView;
    }

    /**
     * Returns the binders that were passed in when the fragment was created.
     */
    private List<UserBinder> getInitialBinders() {
        // Needs arguments to be set, as getArguments is dereferenced directly; each call unwraps
        // the parcel again and builds new UserBinder objects from the VOs.
        List<UserBinder> binders = new ArrayList<>();
        if (getArguments().containsKey("extra_select_channel")) {
            List<UserBinderVO> binderVOs = Parcels.unwrap(
                    getArguments().getParcelable("extra_select_channel"));
            if (binderVOs != null && !binderVOs.isEmpty()) {
                for (UserBinderVO binderVO : binderVOs) {
                    binders.add(binderVO.toUserBinder());
                }
            }
        }
        return binders;
    }

    /**
     * Returns true if the binder selection has changed from the initial state.
     */
    private boolean hasSelectionChanged() {
        // Rebuilds the initial list on each call. The same size plus every selected binder found
        // among the initial ones means no change; for example, initial A, B against selected B, A
        // is unchanged, while A against A, B differs by size alone. Matching relies on UserBinder
        // equals between objects built from the VOs and those from the presenter.
        List<UserBinder> initialBinders = getInitialBinders();

        if (initialBinders.size() != selectedBinders.size()) {
            return true;
        }

        for (UserBinder binder : selectedBinders) {
            if (!initialBinders.contains(binder)) {
                return true;
            }
        }

        return false;
    }

    private static WindowInsetsCompat applyWindowInsets(AppBarLayout appBarLayout,
                                                        ViewGroup layoutRoot, View view,
                                                        WindowInsetsCompat insets) {
        // Combines system bars and the keyboard, so while the keyboard is open the bottom value is
        // its height and the root is padded above it.
        Insets statusBarInsets =
                insets.getInsets(
                        WindowInsetsCompat.Type.systemBars()
                                | WindowInsetsCompat.Type.ime());
        appBarLayout.setPadding(
                appBarLayout.getPaddingLeft(),
                statusBarInsets.top,
                appBarLayout.getPaddingRight(),
                appBarLayout.getPaddingBottom());
        layoutRoot.setPadding(
                layoutRoot.getPaddingLeft(),
                layoutRoot.getPaddingTop(),
                layoutRoot.getPaddingRight(),
                statusBarInsets.bottom);
        // Consuming stops the insets from reaching child views, so they are not padded a second
        // time.
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Seeds the selection from the arguments before the view exists, so onViewCreated can fill
        // the selected strip from it.
        selectedBinders.clear();
        List<UserBinder> initialBinders = getInitialBinders();
        selectedBinders.addAll(initialBinders);
        ItemSource interactor = new RoutingChannelInteractor();
        interactor.watchItems(ProfileInteractorImpl.getInstance().getOrgId(), null);
        // The show_ACD argument decides whether the presenter adds matched feed binders; binders
        // are not loaded until attachView runs in onViewCreated.
        presenter = new SelectChannelPresenter(SessionManager.getInstance().getSyncManager(), interactor, shouldShowAcd());
        // setData does nothing in SelectChannelPresenter.
        presenter.setData(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search_channels, menu);
        searchItem = menu.findItem(R.id.menu_item_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView searchButton = searchView.findViewById(R.id.search_mag_icon);
        searchButton.setVisibility(View.GONE);
        searchButton.setImageDrawable(null);
        // Remove the background of the search plate.
        View searchPlate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }
        searchView.setQueryHint(getString(R.string.Filter_));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Clears any refresh still pending from earlier typing before scheduling a new
                // one.
                searchHandler.removeCallbacksAndMessages(null);
                query = s;
                searchHandler.sendEmptyMessageDelayed(0, 500);
                return true;
            }
        });
        searchItem.setChecked(true);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing resets the query and the tab filter, so the next expand starts from
                // the All filter and an empty query.
                searching = false;
                query = "";
                filterType = 1;
                showSearchView(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searching = true;
                showSearchView(true);
                return true;
            }
        });
        actionItem = menu.findItem(R.id.menu_item_action);
        // Set from the current selection, since the menu may be created after the user has already
        // toggled rows.
        actionItem.setEnabled(hasSelectionChanged());

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        // Drops pending search refreshes so none runs against views that are being torn down.
        searchHandler.removeCallbacksAndMessages(null);
        if (tabLayout != null) {
            tabLayout.removeOnTabSelectedListener(this);
        }

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            return true;
        } else if (itemId == R.id.menu_item_action) {
            // Create the result intent carrying the selected binders.
            if (hasSelectionChanged()) {
                Bundle bundle = new Bundle();
                List<EntityVO> binders = new ArrayList<>();
                if (selectedBinders != null && !selectedBinders.isEmpty()) {
                    for (UserBinder binder : selectedBinders) {
                        UserBinderVO binderVO = new UserBinderVO();
                        binderVO.setItemId(binder.getId());
                        binderVO.setObjectId(binder.getObjectId());
                        binders.add(binderVO);
                    }
                    bundle.putParcelable("extra_select_channel", Parcels.wrap(binders));
                }
                Intent intent = new Intent();
                intent.putExtras(bundle);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
        // Reached for every item except home, including the action item after it finished the
        // activity.
        return super.onOptionsItemSelected(item);
    }

    private void refreshList() {
        // Re-apply the current filter to the binder list.
        adapter.applyFilter();
    }

    public void showSearchView(final boolean show) {
        Log.i(TAG, "showSearchView show={}", show);
        if (getActivity() == null)
            return;
        // Tabs appear only during search and only when more than one exists, which per
        // onViewCreated means the basic-type user case.
        if (tabLayout != null && tabLayout.getTabCount() > 1) {
            if (show) {
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                tabLayout.setVisibility(View.GONE);
            }

            // Moves back to the first tab, which maps to filterType 1.
            tabLayout.getTabAt(0).select(); // Select All tab when triggered show/close search view
        }

        refreshList();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Positions map to the tags set in onViewCreated: 0 to 1, 1 to 2, and anything later to 4.
        if (tabLayout.getSelectedTabPosition() == 0) {
            filterType = 1;
        } else if (tabLayout.getSelectedTabPosition() == 1) {
            filterType = 2;
        } else {
            filterType = 4;
        }

        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
        // Hides both views before filtering; applyFilter shows one of them again through
        // updateEmptyView unless the query is empty.
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        refreshList();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            WindowCompat.setDecorFitsSystemWindows(getActivity().getWindow(), false);
        }
        toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }
        tabLayout = view.findViewById(R.id.tabs);
        // Tabs start hidden and are added only for a basic-type user; otherwise the tab count is
        // zero and showSearchView leaves them hidden.
        tabLayout.setVisibility(View.GONE);
        UserBase binderInfo = ProfileInteractorImpl.getInstance().getBinderInfo();
        if (binderInfo != null) {
            boolean isBasic = binderInfo.isBasicType();
            tabLayout.setVisibility(View.GONE);
            if (isBasic) {
                tabLayout.addTab(tabLayout.newTab().setText(R.string.All).setTag(1));
                tabLayout.addTab(tabLayout.newTab().setText(R.string.internal).setTag(2));
                tabLayout.addTab(tabLayout.newTab().setText(R.string.Clients).setTag(4));
                tabLayout.addOnTabSelectedListener(this);
            }
        }
        tabLayout.setTabTextColors(new ColorStateList(
                new int[][] {new int[] {android.R.attr.state_selected}, new int[] {}},
                new int[] {MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0),
                        MaterialColors.getColor(requireContext(), R.attr.colorOnSurface, 0)}));
        tabLayout.setSelectedTabIndicatorColor(MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0));

        selectedLayout = view.findViewById(R.id.rv_added_binders);
        // Called when a binder is removed from the strip. The strip drops it itself, so here it
        // only leaves selectedBinders and the rows are rebound to clear its check.
        selectedLayout.setOnBinderItemListener(new BinderListAdapter.OnBinderSelectedListener() {
            @Override
            public void onBinderSelected(UserBinder binder) {
                selectedBinders.remove(binder);
                adapter.notifyDataSetChanged();
                updateActionItem();
            }
        });

        if (!selectedBinders.isEmpty()) {
            // Copies the initial selection into the strip, whose observer then makes it visible.
            selectedLayout.addBinders(selectedBinders);
        }

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new BinderFilterAdapter();
        recyclerView.setAdapter(adapter);
        noDataView = view.findViewById(R.id.no_data_view);

        // Must follow creating the adapter, list and empty view, because attachView loads binders
        // at once and calls showBinders, which filters into them.
        presenter.attachView(this);

        ViewGroup layoutRoot = view.findViewById(R.id.layout_root);
        AppBarLayout appBarLayout = view.findViewById(R.id.app_bar_layout);
        ViewCompat.setOnApplyWindowInsetsListener(
                layoutRoot, (v, insets) -> applyWindowInsets(appBarLayout, layoutRoot, v, insets));
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void showBinders(Collection<UserBinder> binders) {
        // Copies the collection so the adapter's full list belongs only to this fragment.
        adapter.setBinders(new ArrayList<>(binders));
    }

    private void updateActionItem() {
        if (actionItem != null) {
            actionItem.setEnabled(hasSelectionChanged());
        }
    }

    protected void updateEmptyView() {
        // Counts the filtered rows, so a search with no match shows the no-data view.
        if (adapter != null && adapter.getItemCount() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private boolean shouldShowAcd() {
        Bundle arguments = getArguments();
        // Defaults to false when the arguments or the key are absent.
        return arguments != null ? arguments.getBoolean("show_ACD", false) : false;
    }
}
