/*
 * Compound LinearLayout that inflates a header, a spacer and a horizontal RecyclerView backed by a
 * GeneralFeedsAdapter. All three stay hidden until feeds arrive. setGeneralFeedsData replaces the
 * feeds and shows or hides the section based on emptiness, addGeneralFeeds appends and shows, and
 * updateBinders removes feeds belonging to the given binders and hides the section once the
 * adapter is empty. removeBinders and replaceFeeds only delegate, without redrawing or changing
 * visibility here.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;

import java.util.Collection;
import java.util.List;

public class YourFeedLayout extends LinearLayout {

    private TextView yourFeedTitle;
    private RecyclerView yourFeedRecyclerView;
    private GeneralFeedsAdapter feedAdapter;
    private Space spacer;
    private Context context;


    /**
     * This is the attribute-set constructor used for XML inflation, and the child views are built
     * at construction.
     */
    public YourFeedLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with this as the root attaches the layout's children directly to this view.
        View view = LayoutInflater.from(context).inflate(R.layout.item_dashboard_your_feed, this);
        yourFeedTitle = view.findViewById(R.id.tv_your_feed);
        yourFeedTitle.setVisibility(GONE);
        yourFeedRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_your_feed);
        yourFeedRecyclerView.setLayoutManager(new LinearLayoutManager(
          getContext(), LinearLayoutManager.HORIZONTAL, false));
        // The adapter starts without a click listener, and setListener supplies it later.
        feedAdapter = new GeneralFeedsAdapter(getContext(), null);
        yourFeedRecyclerView.setAdapter(feedAdapter);
        yourFeedRecyclerView.setVisibility(GONE);
        spacer = view.findViewById(R.id.your_feed_spacer);
    }

    public boolean hasFeeds() {
        return feedAdapter != null && feedAdapter.getItemCount() > 0;
    }

    /**
     * feeds must be non-null. An empty list returns early and leaves visibility unchanged.
     */
    public void addGeneralFeeds(List<GeneralFeedData> feeds) {
        if (feedAdapter == null || feeds.isEmpty()) {
            return;
        }
        feedAdapter.addFeeds(feeds);
        feedAdapter.notifyDataSetChanged();
        //show spacer and header
        if (spacer.getVisibility() != VISIBLE) {
            spacer.setVisibility(VISIBLE);
        }
        if (yourFeedTitle.getVisibility() != VISIBLE) {
            yourFeedTitle.setVisibility(VISIBLE);
        }
        if (yourFeedRecyclerView.getVisibility() != VISIBLE) {
            yourFeedRecyclerView.setVisibility(VISIBLE);
        }
    }

    /**
     * With null binders nothing is removed, but the hide check still runs.
     */
    public void updateBinders(Collection<UserBinder> binders) {
        if (binders != null) {
            for (UserBinder binder : binders) {
                feedAdapter.removeFeedsForBinder(binder);
            }
            feedAdapter.notifyDataSetChanged();
        }
        if (!hasFeeds()) {
            //hide spacer and header
            if (spacer.getVisibility() != GONE) {
                spacer.setVisibility(GONE);
            }
            if (yourFeedTitle.getVisibility() != GONE) {
                yourFeedTitle.setVisibility(GONE);
            }
            if (yourFeedRecyclerView.getVisibility() != GONE) {
                yourFeedRecyclerView.setVisibility(GONE);
            }
        }
    }

    /**
     * A null or empty list hides all three views. A non-empty list shows them even when
     * feedAdapter is null.
     */
    public void setGeneralFeedsData(List<GeneralFeedData> feedDataList) {
        if (null == feedDataList || feedDataList.isEmpty()) {
            // hide Your Feeds
            spacer.setVisibility(GONE);
            yourFeedRecyclerView.setVisibility(GONE);
            yourFeedTitle.setVisibility(GONE);
        } else {
            // show Your Feeds
            spacer.setVisibility(VISIBLE);
            yourFeedRecyclerView.setVisibility(VISIBLE);
            yourFeedTitle.setVisibility(VISIBLE);
            if (feedAdapter != null) {
                feedAdapter.setFeeds(feedDataList);
                feedAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Delegates only, so no redraw or visibility update happens here.
     */
    public void removeBinders(List<BinderFeed> feedList) {
        feedAdapter.removeFeedsForBinders(feedList);
    }

    public void replaceFeeds(List<GeneralFeedData> feedList) {
        // Delegates to mergeFeeds without notifying or toggling visibility.
        feedAdapter.mergeFeeds(feedList);
    }

    public void setListener(GeneralFeedsAdapter.OnFeedClickListener listener) {
        feedAdapter.setListener(listener);
    }
}
