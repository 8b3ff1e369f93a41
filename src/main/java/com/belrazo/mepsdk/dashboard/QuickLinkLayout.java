/*
 * Vertical LinearLayout that shows a titled list of quick links and keeps the visibility of its
 * RecyclerView, spacer, title and paging indicator in step with the adapter's contents. The view
 * mode is chosen once during inflation: 1 gives a horizontal list with a paging indicator, and
 * other values give a vertical list with the title visible. Callers replace, append or refresh
 * link data, or remove entries tied to binders, through the adapter. Changes to the items can
 * recompute the paging indicator from the adapter's item count. onClick opens the full quick link
 * list screen.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.HorizontalPagingIndicator;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;

public class QuickLinkLayout extends LinearLayout implements View.OnClickListener {

    private Context context;
    private RecyclerView quickLinksRecyclerView;
    private QuickLinksAdapter quickLinkAdapter;
    private TextView titleView;
    private Space spacerView;
    private HorizontalPagingIndicator pagingIndicator;
    /**
     * Holds 0 until initViews sets it from resolveViewStyle; a value of 1 means the horizontal
     * list.
     */
    private int viewMode = 0;

    public QuickLinkLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews(context);
    }

    /**
     * The indicator is never shown on tablets. On other devices the page count is capped at 3, so
     * 6 items give 3 pages, 3 items give 2 pages (total - 1), and 2 or fewer items hide the
     * indicator. The current page is reset to 0 on each call.
     */
    private void checkPagingIndicatorVisibility() {
        if (UiUtils.isTablet(getContext())) {
            Log.d("QuickLinkLayout", "checkPagingIndicatorVisibility: always hidden on tablet");
            pagingIndicator.setVisibility(View.GONE);
        } else {
            if (quickLinkAdapter != null) {
                int total = quickLinkAdapter.getItemsSize();
                Log.d("QuickLinkLayout", "checkPagingIndicatorVisibility: total={}", total);
                if (total > 4) {
                    pagingIndicator.setPages(3, 0);
                    pagingIndicator.setVisibility(View.VISIBLE);
                } else if (total > 2) {
                    pagingIndicator.setPages(total - 1, 0);
                    pagingIndicator.setVisibility(View.VISIBLE);
                } else {
                    pagingIndicator.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns 1 (horizontal list) on phones, otherwise the configured view style.
     *
     * @param context Context
     * @return int
     */
    public static int resolveViewStyle(Context context) {
        if (UiUtils.isPhone(context)) {
            return 1;
        }
        Resources resources = context.getResources();
        return resources.getInteger(R.integer.quick_link_view_style);
    }

    /**
     * The title and list start out GONE until link data arrives, and the paging indicator is
     * attached to the list.
     */
    private void initViews(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_dashboard_quick_links, this);
        titleView = view.findViewById(R.id.tv_quick_links);
        titleView.setVisibility(GONE);
        quickLinksRecyclerView = view.findViewById(R.id.recyclerView_quick_links);
        viewMode = resolveViewStyle(getContext());
        // Mode 1 scrolls horizontally; any other mode uses the vertical FixedLinearLayoutManager.
        if (viewMode == 1) {
            quickLinksRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                    LinearLayoutManager.HORIZONTAL, false));
        } else {
            quickLinksRecyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        }
        quickLinkAdapter = new QuickLinksAdapter(context, viewMode, null);
        quickLinksRecyclerView.setAdapter(quickLinkAdapter);
        quickLinksRecyclerView.setVisibility(GONE);
        spacerView = view.findViewById(R.id.quick_link_spacer);
        pagingIndicator = view.findViewById(R.id.paging_indicator);
        pagingIndicator.attachToRecyclerView(quickLinksRecyclerView);
    }

    public boolean hasItems() {
        return quickLinkAdapter != null && quickLinkAdapter.getItemCount() > 0;
    }

    /**
     * Passes the feeds to the adapter for removal, then hides the list, spacer and title once no
     * items are left.
     */
    public void setBinders(List<BinderFeed> binderFeeds) {
        quickLinkAdapter.removeBinderItems(binderFeeds);
        if (quickLinkAdapter != null && quickLinkAdapter.getItemCount() == 0) {
            if (quickLinksRecyclerView != null) {
                quickLinksRecyclerView.setVisibility(GONE);
            }
            if (spacerView != null) {
                spacerView.setVisibility(GONE);
            }
            if (titleView != null) {
                titleView.setVisibility(GONE);
            }
        }
        checkPagingIndicatorVisibility();
    }

    public void showQuickLinks(List<QuickLinkData> quickLinks) {
        // Appends items rather than replacing them. Views are switched on only when the list is
        // currently hidden, and the title appears only outside mode 1. An empty list changes
        // nothing.
        if (!quickLinks.isEmpty()) {
            if (quickLinksRecyclerView != null && quickLinksRecyclerView.getVisibility() == GONE) {
                spacerView.setVisibility(VISIBLE);
                quickLinksRecyclerView.setVisibility(VISIBLE);
                titleView.setVisibility(viewMode != 1 ? VISIBLE : GONE);
            }
            if (quickLinkAdapter != null) {
                quickLinkAdapter.addItems(quickLinks);
                quickLinkAdapter.notifyDataSetChanged();
            }
            checkPagingIndicatorVisibility();
        }
    }

    /**
     * Delegates the update to the adapter's updateItems, then rechecks the indicator against the
     * new item count.
     */
    public void refreshQuickLinks(List<QuickLinkData> quickLinks) {
        quickLinkAdapter.updateItems(quickLinks);
        checkPagingIndicatorVisibility();
    }

    /**
     * Calls removeItemsOfBinder for each binder, then redraws once; a null collection does
     * nothing.
     */
    public void addBinders(Collection<UserBinder> binders) {
        if (binders != null) {
            for (UserBinder binder : binders) {
                quickLinkAdapter.removeItemsOfBinder(binder);
            }
            quickLinkAdapter.notifyDataSetChanged();

            checkPagingIndicatorVisibility();
        }
    }

    public void setOnActionClickListener(QuickLinksAdapter.OnQuickLinkClickListener listener) {
        if (quickLinkAdapter != null) {
            quickLinkAdapter.setListener(listener);
        }
    }

    /**
     * Replaces all items; a null or empty list hides the list, spacer and title. In mode 0 the
     * indicator is hidden first, and only mode 1 recomputes it.
     */
    public void setQuickLinksData(List<QuickLinkData> quickLinks) {
        Log.d("QuickLinkLayout", "setQuickLinksData: mQuickLinksViewMode={}", viewMode);
        if (viewMode == 0) {
            pagingIndicator.setVisibility(GONE);
        }
        if (quickLinks != null && !quickLinks.isEmpty()) {
            spacerView.setVisibility(VISIBLE);
            quickLinksRecyclerView.setVisibility(VISIBLE);
            titleView.setVisibility(viewMode == 1 ? GONE : VISIBLE);
            if (quickLinkAdapter != null) {
                quickLinkAdapter.setItems(quickLinks);
                quickLinkAdapter.notifyDataSetChanged();
            }
            if (viewMode == 1) {
                checkPagingIndicatorVisibility();
            }
        } else {
            spacerView.setVisibility(GONE);
            quickLinksRecyclerView.setVisibility(GONE);
            titleView.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Opens QuickLinkListFragment through DimenUtil.startFragment, using the activity class
        // that BinderNavigator.getActivityClass(8) returns.
        DimenUtil.startFragment(context, BinderNavigator.getActivityClass(8), QuickLinkListFragment.class.getName(), null, "QuickLinkListFragment");
    }
}
