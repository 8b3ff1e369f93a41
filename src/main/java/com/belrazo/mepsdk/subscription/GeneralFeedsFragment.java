/*
 * Shows the feed list under a row of tabs. The first tab, tagged null, shows all feeds, and each
 * other tab holds a UserBinder whose board id becomes the adapter's filter when selected. A
 * FeedListPresenter created in onCreate lives until onDestroy. It is attached at the end of
 * onViewCreated and detached in onDestroyView, and its FeedListView callbacks feed tabs and feeds
 * into addTabs, removeTab and GeneralFeedsAdapter.
 */
package com.belrazo.mepsdk.subscription;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.branding.BrandingManager;

import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.dashboard.GeneralFeedData;

import feed.presenters.FeedListPresenter;
import feed.presenters.FeedListView;

import java.util.Collection;
import java.util.List;

/**
 * this implement {@link FeedListView} methods
 * This fragment has a tabLayout for the feed category and has a list of feed cards in its body using recyclerview.
 */
public class GeneralFeedsFragment extends BaseFragment implements FeedListView, GeneralFeedsAdapter.OnFeedClickListener, TabLayout.BaseOnTabSelectedListener {

    private RecyclerView recyclerView;
    private TabLayout tabLayout;
    private GeneralFeedsAdapter adapter;
    private FeedListPresenter presenter;

    /**
     * Gives each tab view a minimum width of the display width divided by the tab count; for
     * example, 1080 pixels over 4 tabs gives 270 each. The row is hidden with two tabs or fewer,
     * meaning "All" plus at most one binder.
     */
    private void updateTabWidths() {
        ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);
        int childCount = slidingTabStrip.getChildCount();
        if (childCount != 0 && getContext() != null) {
            int displayWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            int minimumWidth = displayWidth / childCount;

            for (int i = 0; i < childCount; i++) {
                View child = slidingTabStrip.getChildAt(i);
                child.setMinimumWidth(minimumWidth);
            }
        }
        tabLayout.setVisibility(tabLayout.getTabCount() <= 2 ? View.GONE : View.VISIBLE);
    }

    /**
     * Appends one tab per binder in the given order, tagged with the binder so onTabSelected and
     * removeTab can find it; existing tabs are not checked.
     */
    private void addTabs(Collection<UserBinder> data) {
        if (data == null || data.isEmpty()) {
            return;
        }

        for (UserBinder binder : data) {
            TabLayout.Tab tab = this.tabLayout.newTab()
                    .setTag(binder)
                    .setText(binder.getName());
            this.tabLayout.addTab(tab);
        }
        updateTabWidths();
    }

    /**
     * The "All" tab has a null tag and is never matched; only the first tab equal to data is
     * removed.
     */
    private boolean removeTab(UserBinder data) {
        int count = tabLayout.getTabCount();
        for (int i = 0; i < count; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            UserBinder binder = (UserBinder) tab.getTag();
            if (binder != null && binder.equals(data)) {
                tabLayout.removeTabAt(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Append the feed items to the adapter and notify the change
     *
     * @param feeds the list of feeds to add to the feeds already set to the adapter
     */
    @Override
    public void setFeeds(List<GeneralFeedData> feeds) {
        if (adapter != null) {
            adapter.addFeeds(feeds);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * navigate to the details of the feed card
     *
     * @param data feeds of the card
     */
    @Override
    public void onFeedClicked(GeneralFeedData data) {
        startActivity(GeneralFeedDetailActivity.createIntent(getContext(), data));
    }

    /**
     * merging a List of feeds item into the existing adapter
     *
     * @param list containing List of general feed data
     */
    @Override
    public void addFeeds(List<GeneralFeedData> list) {
        if (adapter != null) {
            adapter.mergeFeeds(list);
        }
    }

    /**
     * Removes each binder's tab and feeds, then notifies once and recalculates widths, since
     * removeFeedsOf does not notify.
     */
    @Override
    public void removeBinders(Collection<UserBinder> data) {
        if (data == null) {
            return;
        }
        for (UserBinder binder : data) {
            removeTab(binder);
            adapter.removeFeedsOf(binder);
        }
        adapter.notifyDataSetChanged();
        updateTabWidths();
    }

    /**
     * Replaces the adapter's list rather than appending, and the adapter sorts cached in place.
     */
    @Override
    public void showFeeds(List<GeneralFeedData> cached) {
        if (adapter != null) {
            adapter.setFeeds(cached);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Held by the fragment rather than the view, so it survives view destruction until
        // onDestroy.
        presenter = new FeedListPresenter();
        presenter.setData(null);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The new TabLayout built in onViewCreated gets the listener added again.
        tabLayout.removeOnTabSelectedListener(this);
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // A binder tab filters by its board id; the null-tagged "All" tab clears the filter.
        UserBinder binder = (UserBinder) tab.getTag();
        if (binder != null) {
            adapter.setFilter(binder.getBoardId());
        } else {
            adapter.setFilter(null);
        }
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

        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        // Added before any binder tab, so it stays at index 0.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.All).setTag(null));
        tabLayout.addOnTabSelectedListener(this);

        int brandingColor = BrandingManager.getInstance().getNewBrandingColor();
        // The selected state is listed first because the first matching state set wins and the
        // empty set matches everything.
        tabLayout.setTabTextColors(
                new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_selected},
                                new int[]{}
                        },
                        new int[]{
                                brandingColor,
                                getResources().getColor(R.color.mxGrey60)
                        }
                )
        );
        tabLayout.setSelectedTabIndicatorColor(brandingColor);

        /** handling recycler view in the fragment view of a list of cards. */
        recyclerView = view.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.general_feed_divider_vert);
        itemDecoration.setDrawable(dividerDrawable);
        recyclerView.addItemDecoration(itemDecoration);
        adapter = new GeneralFeedsAdapter(getContext(), this);
        recyclerView.setAdapter(adapter);

        //handling presenter
        presenter.attachView(this);
    }

    @Override
    public void removeFeedsOf(List<BinderFeed> feeds) {
        if (adapter != null) {
            adapter.removeFeeds(feeds);
        }
    }

    /**
     * Appends tabs without clearing the existing ones, the same as addBinders.
     */
    @Override
    public void setBinders(List<UserBinder> binders) {
        addTabs(binders);
    }

    @Override
    public void addBinders(Collection<UserBinder> data) {
        addTabs(data);
    }

    /**
     * @param inflater           the layout inflater
     * @param container          the view group
     * @param savedInstanceState the bundle
     * @return view used for feed and cards
     */
    @Override
    @Nullable
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        mRootView = inflater.inflate(
                R.layout.fragment_general_feeds,
                container,
                false);
        return mRootView;
    }

}
