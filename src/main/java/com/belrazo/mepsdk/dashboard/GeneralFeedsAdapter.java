/*
 * Backs a RecyclerView of feed tiles. feedItems holds every feed, kept sorted by the
 * GeneralFeedsUtil comparator. displayList is rebuilt on each getItemCount call and holds at most
 * the first four feeds plus the MORE_ITEM sentinel. addFeeds, setFeeds and removeFeedsForBinder
 * change feedItems without notifying, while removeFeedsForBinders and mergeFeeds call
 * notifyDataSetChanged themselves. Each view holder tags its itemView with the bound item, so
 * clicks report that item and late icon downloads can tell whether the holder still shows the same
 * feed.
 */
package com.belrazo.mepsdk.dashboard;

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
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import core.AppContext;
import app.deeplink.GeneralFeedsUtil;
import app.util.BinderUtil2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GeneralFeedsAdapter extends RecyclerView.Adapter<GeneralFeedsAdapter.GeneralFeedViewHolder> {

    // Sentinel item shown as the "more" tile after the first four feeds.
    static final GeneralFeedData MORE_ITEM = new GeneralFeedData();
    /**
     * Full list of feeds; setFeeds replaces it with the caller's own list object, so later adds
     * and removals change that list too.
     */
    private List<GeneralFeedData> feedItems = new ArrayList<>();
    /**
     * What the RecyclerView actually sees; positions given to getItemViewType, onBindViewHolder
     * and updateLayoutParams index this list, not feedItems.
     */
    private List<GeneralFeedData> displayList = new ArrayList<>();
    private OnFeedClickListener listener;

    private Context context;

    public GeneralFeedsAdapter(Context context, OnFeedClickListener listener) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Identity comparison: only the shared sentinel gets view type 1, which onCreateViewHolder
        // and updateLayoutParams also test for, and every real feed gets the default type.
        if (displayList.get(position) == MORE_ITEM) {
            return 1;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public int getItemCount() {
        // Rebuilds displayList from feedItems on every call, so it follows changes made without
        // notification. Example: seven feeds give four feeds plus MORE_ITEM, a count of five;
        // exactly four feeds give four tiles and no sentinel. If feedItems is null, 0 is returned
        // and only the sentinel is dropped from displayList.
        displayList.remove(MORE_ITEM);
        if (feedItems == null) {
            return 0;
        }
        displayList.clear();
        if (feedItems.size() > 4) {
            displayList.addAll(feedItems.subList(0, 4));
            displayList.add(MORE_ITEM);
        } else {
            displayList.addAll(feedItems);
        }
        return displayList.size();
    }

    public void addFeeds(List<GeneralFeedData> list) {
        // Null or empty input leaves the list untouched and unsorted; otherwise the whole list is
        // re-sorted after appending, and no change notification is sent here.
        if (list == null || list.isEmpty()) {
            return;
        }
        this.feedItems.addAll(list);
        Collections.sort(feedItems, GeneralFeedsUtil.getNewestFirstComparator());
    }

    public void removeFeedsForBinder(UserBinder binder) {
        // Drops every feed whose primary key equals the binder's board id, and TextUtils.equals
        // treats two nulls as equal; the adapter is not notified.
        Iterator<GeneralFeedData> iter = feedItems.iterator();
        while (iter.hasNext()) {
            GeneralFeedData data = iter.next();
            if (TextUtils.equals(data.getPrimaryKey(), binder.getBoardId())) {
                iter.remove();
            }
        }
    }

    public void removeFeedsForBinders(List<BinderFeed> feeds) {
        if (feeds != null) {
            for (BinderFeed deleted : feeds) {
                // For each deleted feed only the first item matching both object id and id is
                // removed, then the scan moves on to the next deleted feed.
                Iterator<GeneralFeedData> itor = feedItems.iterator();
                while (itor.hasNext()) {
                    GeneralFeedData cur = itor.next();
                    if (TextUtils.equals(deleted.getObjectId(), cur.getPrimaryKey()) && TextUtils.equals(deleted.getId(), cur.getSecondaryKey())) {
                        itor.remove();
                        break;
                    }
                }
            }
            // Notifies once after all removals; a null list skips both removal and notification.
            notifyDataSetChanged();
        }
    }

    public void mergeFeeds(List<GeneralFeedData> feedItems) {
        // Created lazily, so a merge that only updates existing feeds allocates nothing.
        List<GeneralFeedData> newFeeds = null;
        for (GeneralFeedData data : feedItems) {
            boolean handled = false;
            for (GeneralFeedData feed : this.feedItems) {
                // Matching feeds are updated in place through copyFrom, which keeps the existing
                // object and its place in the order, and the list is not re-sorted unless new
                // feeds arrive. The parameter must not be null, since it is iterated directly.
                if (data.isSameFeed(feed)) {
                    feed.copyFrom(data);
                    handled = true;
                    break;
                }
            }
            if (!handled) {
                if (newFeeds == null) {
                    newFeeds = new ArrayList<GeneralFeedData>();
                }
                newFeeds.add(data);
            }
        }
        // Unmatched feeds go through addFeeds, which appends them and re-sorts the whole list, so
        // updated feeds can move at that point.
        if (newFeeds != null && !newFeeds.isEmpty()) {
            addFeeds(newFeeds);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public GeneralFeedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Type 1 comes only from MORE_ITEM in getItemViewType.
        if (viewType == 1) {
            view = inflater.inflate(R.layout.mep_ex_vert_item_more, parent, false);
        } else {
            view = inflater.inflate(R.layout.mep_ex_item_your_feed, parent, false);
        }
        return new GeneralFeedViewHolder(view);
    }

    public void setFeeds(List<GeneralFeedData> feeds) {
        this.feedItems = feeds;
        // Collections.sort reorders the given list in place, so the caller's list ends up sorted
        // too; no notification is sent.
        Collections.sort(feedItems, GeneralFeedsUtil.getNewestFirstComparator());
    }

    @Override
    public void onBindViewHolder(@NonNull GeneralFeedViewHolder holder, int position) {
        // position indexes displayList, which getItemCount has rebuilt.
        holder.bind(displayList.get(position));
    }

    public void setListener(OnFeedClickListener listener) {
        this.listener = listener;
    }

    class GeneralFeedViewHolder extends RecyclerView.ViewHolder {

        /**
         * Read from the outer adapter's context once per holder, when the holder is created.
         */
        private final int tileHeight = context.getResources().getDimensionPixelSize(R.dimen.quick_links_tile_view_height);
        private final int moreViewWidth = context.getResources().getDimensionPixelSize(R.dimen.your_feed_more_view_width);
        private ImageView iconView;
        private TextView titleView;
        private TextView infoView;
        private TextView postTimeView;

        public GeneralFeedViewHolder(View itemView) {
            super(itemView);
            postTimeView = itemView.findViewById(R.id.tv_post_time);
            iconView = itemView.findViewById(R.id.iv_link);
            titleView = itemView.findViewById(R.id.tv_title);
            infoView = itemView.findViewById(R.id.tv_info);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is set by bind, so this is the item currently shown; for the more
                    // tile the listener receives MORE_ITEM itself.
                    GeneralFeedData feed = (GeneralFeedData) v.getTag();
                    if (listener != null) {
                        listener.onFeedClick(feed);
                    }
                }
            });
        }

        private void loadIcon(GeneralFeedData feed, String resId) {
            // Board feeds need a non-empty primary key to download from, and group feeds go
            // through the profile interactor instead; any other feed keeps the placeholder set in
            // bind.
            if (GeneralFeedData.isBoardFeed(feed) && !TextUtils.isEmpty(feed.getPrimaryKey())) {
                Log.d("GeneralFeedsAdapter", "loadIcon: board resource");
                BinderUtil2.downloadBinderResource(feed.getPrimaryKey(), resId, new Callback<String>() {
                    @Override
                    public void onCompleted(String path) {
                        // Holders are recycled, so the icon is shown only if this view is still
                        // tagged with the same feed object when the download finishes.
                        if (itemView.getTag() == feed) {
                            showIcon(path);
                        }
                    }

                    // On failure nothing happens and the placeholder from bind stays.
                    @Override
                    public void onError(int errorCode, String message) {
                    }
                });
            } else if (GeneralFeedData.isGroupFeed(feed)) {
                Log.d("GeneralFeedsAdapter", "loadIcon: group resource");
                // The resId cut from the URL is passed here too, and the returned string is handed
                // to showIcon as an image path.
                ProfileInteractorImpl.getInstance().fetchNameFor(resId, new Callback<String>() {
                    @Override
                    public void onCompleted(String avatarPath) {
                        if (itemView.getTag() == feed) {
                            showIcon(avatarPath);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                    }
                });
            }
        }

        private void updateLayoutParams(int position) {
            int viewType = getItemViewType();
            // Regular tiles span the screen width minus space_larger on both sides, e.g. 1080 px
            // minus 2 × 24 px gives 1032 px; the more tile uses the fixed moreViewWidth.
            long width = DimenUtil.getScreenSize(context).width - 2 * context.getResources().getDimensionPixelSize(R.dimen.space_larger);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(viewType == 1 ? moreViewWidth : (int) width, tileHeight);
            // The first tile gets the wide left margin and the last gets a wide right margin, so
            // the row is inset at both ends. With a single tile the first branch wins and no right
            // margin is set. The getItemCount call here also rebuilds displayList.
            if (position == 0) {
                params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.space_larger);
            } else if (position == getItemCount() - 1) {
                params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.space_small);
                params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.space_larger);
            } else {
                params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.space_small);
            }
            params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.space_small);
            params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.space_small);
            itemView.setLayoutParams(params);
        }

        // The resource id is the last path segment of the image URL, without its query.
        private void loadIconFromUrl(GeneralFeedData item) {
            String iconUrl = item.getImage();
            if (!TextUtils.isEmpty(iconUrl)) {
                int resIdIndex = iconUrl.lastIndexOf("/");
                int resIdEndIndex = iconUrl.indexOf("?", resIdIndex + 1);
                // Needs a slash somewhere in the URL, or no icon is requested. Example:
                // img/abc?v=2 has its last slash at 3 and its ? at 7, giving substring(4, 7) =
                // abc; a URL ending in a slash yields an empty id.
                if (resIdIndex >= 0 && resIdIndex < iconUrl.length()) {
                    String resIdPrefix;
                    if (resIdEndIndex != -1) {
                        resIdPrefix = iconUrl.substring(resIdIndex + 1, resIdEndIndex);
                    } else {
                        resIdPrefix = iconUrl.substring(resIdIndex + 1);
                    }
                    loadIcon(item, resIdPrefix);
                }
            }
        }

        private void showIcon(String iconPath) {
            // Empty paths are ignored, so the current drawable stays. Glide is bound to the
            // application context and shows the placeholder both while loading and on error.
            if (!TextUtils.isEmpty(iconPath)) {
                Glide.with(AppContext.getAppContext()).load(iconPath)
                        .error(R.drawable.general_feed_placeholder).placeholder(R.drawable.general_feed_placeholder).into(iconView);
            }
        }

        public void bind(GeneralFeedData item) {
            // Tag first: the click listener and the async icon callbacks both compare against it.
            itemView.setTag(item);
            if (item != MORE_ITEM) {
                // Reset to the placeholder before the async load, so a recycled view does not keep
                // the previous feed's icon.
                iconView.setImageDrawable(
                        context.getResources().getDrawable(R.drawable.general_feed_placeholder));
                loadIconFromUrl(item);
                titleView.setText(item.getName());
                // Subtitle wins over description, and Html.fromHtml strips markup so only plain
                // text is shown; the empty string clears text left by a recycled view.
                if (!TextUtils.isEmpty(item.getSubtitle())) {
                    infoView.setText(Html.fromHtml(item.getSubtitle()).toString());
                } else if (!TextUtils.isEmpty(item.getDescription())) {
                    infoView.setText(Html.fromHtml(item.getDescription()).toString());
                } else {
                    infoView.setText("");
                }
                Drawable[] drawables = titleView.getCompoundDrawables();
                // Index 0 of getCompoundDrawables is the left drawable; it is tinted with the
                // theme's colorPrimary.
                if (drawables != null && drawables.length > 0) {
                    UiUtils.tintDrawable(drawables[0], MaterialColors.getColor(titleView, R.attr.colorPrimary));
                }
                // Hidden when there is no extra data, while the text is set either way.
                postTimeView.setVisibility(TextUtils.isEmpty(item.getExtraData()) ? View.GONE : View.VISIBLE);
                postTimeView.setText(item.getExtraData());
            }
            // Runs for MORE_ITEM too, so the sentinel tile also gets its narrow width and margins.
            updateLayoutParams(getAdapterPosition());
        }
    }

    /**
     * Receives the bound item on a tap, including the MORE_ITEM sentinel.
     */
    public interface OnFeedClickListener {

        void onFeedClick(GeneralFeedData feed);
    }
}
