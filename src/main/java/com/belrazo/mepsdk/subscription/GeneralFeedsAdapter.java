/*
 * Backs a RecyclerView of feed cards. The full list in feeds is kept sorted newest first, and
 * getItemCount rebuilds displayedFeeds from it by filterTag; onBindViewHolder then indexes that
 * list. Each FeedViewHolder binds one GeneralFeedData, loads its icon asynchronously through a
 * board download or a group lookup, and reports clicks with the item stored as the view's tag.
 * setFeeds, addFeeds and removeFeedsOf leave change notification to the caller, while setFilter,
 * removeFeeds and mergeFeeds notify themselves.
 */
package com.belrazo.mepsdk.subscription;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.dashboard.GeneralFeedData;
import com.belrazo.util.Log;

import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.deeplink.GeneralFeedsUtil;
import app.util.BinderUtil2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import core.AppContext;

public class GeneralFeedsAdapter extends RecyclerView.Adapter<GeneralFeedsAdapter.FeedViewHolder> {
    /**
     * Starts empty so addFeeds and the remove methods can run before setFeeds.
     */
    private List<GeneralFeedData> feeds = new ArrayList<>();
    private List<GeneralFeedData> displayedFeeds;
    /**
     * Primary key of the feeds to show; null or empty shows all of them.
     */
    private String filterTag;
    private OnFeedClickListener listener;
    private Context context;

    /**
     * The given list is adopted, not copied, and sorted in place, so the caller's list is
     * reordered and shares later adds and removals.
     */
    public void setFeeds(List<GeneralFeedData> feeds) {
        this.feeds = feeds;
        Collections.sort(feeds, GeneralFeedsUtil.getNewestFirstComparator());
    }

    @NonNull
    @Override
    public FeedViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mep_ex_item_your_feed, viewGroup, false);
        FeedViewHolder holder = new FeedViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull FeedViewHolder holder, int pos) {
        // Indexes displayedFeeds as last rebuilt in getItemCount, so positions refer to the
        // filtered list, not to feeds.
        holder.bind(displayedFeeds.get(pos));
    }

    public GeneralFeedsAdapter(Context context, OnFeedClickListener listener) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // With no filter the display list is feeds itself; with a filter a new list is built on
        // every call. For example, feeds with primary keys A, B, A under filter A give a display
        // list of the two A items and a count of 2.
        if (TextUtils.isEmpty(filterTag)) {
            displayedFeeds = feeds;
        } else {
            // When feeds is null under a filter, displayedFeeds keeps the list it held before.
            if (feeds != null) {
                displayedFeeds = new ArrayList<>();
                for (GeneralFeedData data : feeds) {
                    if (TextUtils.equals(data.getPrimaryKey(), filterTag)) {
                        displayedFeeds.add(data);
                    }
                }
            }
        }
        return displayedFeeds != null ? displayedFeeds.size() : 0;
    }

    /**
     * Null clears the filter; the display list is rebuilt on the next getItemCount call.
     */
    void setFilter(String objectId) {
        filterTag = objectId;
        notifyDataSetChanged();
    }

    class FeedViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView titleView;
        private TextView infoView;
        private TextView postTimeView;
        /**
         * Fixed card height in pixels, read once per holder and applied on every bind.
         */
        private final int itemHeight;

        public FeedViewHolder(View itemView) {
            super(itemView);
            itemHeight = context.getResources().getDimensionPixelSize(R.dimen.quick_links_tile_view_height);
            postTimeView = itemView.findViewById(R.id.tv_post_time);
            iconView = itemView.findViewById(R.id.iv_link);
            titleView = itemView.findViewById(R.id.tv_title);
            infoView = itemView.findViewById(R.id.tv_info);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the item last passed to bind, so a recycled view reports its
                    // current item.
                    GeneralFeedData data = (GeneralFeedData) v.getTag();
                    if (listener != null) {
                        listener.onFeedClicked(data);
                    }
                }
            });
        }

        /**
         * Board feeds with a primary key download iconRes as a resource of that board, and group
         * feeds pass it to fetchNameFor. Any other feed keeps the placeholder. Results arrive
         * later, possibly after recycling, so they are shown only while the view's tag is still
         * this same item object; errors leave the placeholder.
         */
        private void loadIcon(GeneralFeedData feedData, String iconRes) {
            if (GeneralFeedData.isBoardFeed(feedData)
                    && !TextUtils.isEmpty(feedData.getPrimaryKey())) {
                Log.d("GeneralFeedsAdapter", "loadIcon: board resource");
                BinderUtil2.downloadBinderResource(feedData.getPrimaryKey(), iconRes,
                        new Callback<String>() {

                            @Override
                            public void onCompleted(String path) {
                                if (itemView.getTag() == feedData) {
                                    showIcon(path);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {

                            }
                        });
            } else if (GeneralFeedData.isGroupFeed(feedData)) {
                Log.d("GeneralFeedsAdapter", "loadIcon: group resource");
                ProfileInteractorImpl.getInstance().fetchNameFor(iconRes, new Callback<String>() {
                    @Override
                    public void onCompleted(String path) {
                        if (itemView.getTag() == feedData) {
                            showIcon(path);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {

                    }
                });
            }
        }

        /**
         * Fresh params on every bind keep a recycled view from carrying over old margins. The card
         * gets full width, the fixed height and side margins, plus a top margin only at position
         * 0, so NO_POSITION gets none.
         */
        private void applyLayoutParams(int position) {
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    itemHeight);
            params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.space_larger);
            params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.space_larger);
            if (position == 0) {
                params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.space_larger);
            }
            itemView.setLayoutParams(params);
        }

        /**
         * Takes the last path segment of the image URL without its query. For
         * "files/img/icon.png?v=2" the last slash is at 9 and "?" at 18, so "icon.png" is passed
         * on. An image with no slash loads nothing.
         */
        private void loadIconFromUrl(GeneralFeedData data) {
            String icon = data.getImage();
            if (!TextUtils.isEmpty(icon)) {
                int pos = icon.lastIndexOf("/");
                int posQ = icon.indexOf("?", pos + 1);
                if (pos >= 0 && pos < icon.length()) {
                    if (posQ != -1) {
                        loadIcon(data, icon.substring(pos + 1, posQ));
                    } else {
                        loadIcon(data, icon.substring(pos + 1));
                    }
                }
            }
        }

        private void showIcon(String iconPath) {
            Glide.with(AppContext.getContext())
                    .load(iconPath)
                    .placeholder(R.drawable.general_feed_placeholder)
                    .error(R.drawable.general_feed_placeholder)
                    .into(iconView);
        }

        public void bind(GeneralFeedData data) {
            itemView.setTag(data);
            // Resets to the placeholder first so a recycled view does not show the previous item's
            // icon while the new one loads.
            Drawable placeHolder = context.getResources().getDrawable(R.drawable.general_feed_placeholder);
            iconView.setImageDrawable(placeHolder);
            loadIconFromUrl(data);

            titleView.setText(data.getName());
            // Subtitle wins over description; either is parsed as HTML and flattened to plain
            // text.
            if (!TextUtils.isEmpty(data.getSubtitle())) {
                infoView.setText(Html.fromHtml(data.getSubtitle()).toString());
            } else if (!TextUtils.isEmpty(data.getDescription())) {
                infoView.setText(Html.fromHtml(data.getDescription()).toString());
            } else {
                infoView.setText("");
            }

            // Index 0 of the compound drawables is the left one, tinted with the theme's
            // colorPrimary.
            Drawable[] drawables = titleView.getCompoundDrawables();
            if (drawables != null && drawables.length > 0) {
                UiUtils.tintDrawable(drawables[0], MaterialColors.getColor(titleView, R.attr.colorPrimary));
            }

            postTimeView.setVisibility(TextUtils.isEmpty(data.getExtraData()) ? View.GONE : View.VISIBLE);
            postTimeView.setText(data.getExtraData());

            applyLayoutParams(getAdapterPosition());
        }
    }


    public interface OnFeedClickListener {
        void onFeedClicked(GeneralFeedData data);
    }

    /**
     * Null or empty input is ignored; otherwise items are appended and the whole list re-sorted,
     * with no notification here.
     */
    public void addFeeds(List<GeneralFeedData> data) {
        if (data != null && !data.isEmpty()) {
            feeds.addAll(data);
            Collections.sort(feeds, GeneralFeedsUtil.getNewestFirstComparator());
        }
    }

    /**
     * Drops every feed whose primary key equals the board id; the iterator allows removal during
     * the loop.
     */
    public void removeFeedsOf(UserBinder data) {
        Iterator<GeneralFeedData> iterator = feeds.iterator();
        while (iterator.hasNext()) {
            GeneralFeedData item = iterator.next();
            if (TextUtils.equals(item.getPrimaryKey(), data.getBoardId())) {
                iterator.remove();
            }
        }
    }

    /**
     * The parameter shadows the field, so this.feeds is the adapter's list. Each BinderFeed
     * removes at most the first feed matching both its object id and its id, and one notification
     * follows all removals.
     */
    public void removeFeeds(List<BinderFeed> feeds) {
        if (feeds == null) {
            return;
        }
        Iterator<BinderFeed> iterator = feeds.iterator();
        while (iterator.hasNext()) {
            BinderFeed bf = (BinderFeed) iterator.next();
            Iterator<GeneralFeedData> it = this.feeds.iterator();
            while (it.hasNext()) {
                GeneralFeedData gf = it.next();
                if (TextUtils.equals(bf.getObjectId(), gf.getPrimaryKey())
                        && TextUtils.equals(bf.getId(), gf.getSecondaryKey())) {
                    it.remove();
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * A matching existing item is updated in place through copyFrom and keeps its position. Only
     * unmatched items go to addFeeds, which appends and re-sorts, so with no new items nothing is
     * re-sorted.
     */
    public void mergeFeeds(List<GeneralFeedData> data) {
        List<GeneralFeedData> newFeeds = null;
        for (GeneralFeedData item : data) {
            boolean find = false;
            for (GeneralFeedData existingFeed : feeds) {
                if (item.isSameFeed(existingFeed)) {
                    existingFeed.copyFrom(item);
                    find = true;
                    break;
                }
            }
            if (!find) {
                if (newFeeds == null) {
                    newFeeds = new ArrayList<>();
                }
                newFeeds.add(item);
            }
        }
        if (newFeeds != null && !newFeeds.isEmpty()) {
            addFeeds(newFeeds);
        }
        notifyDataSetChanged();
    }
}
