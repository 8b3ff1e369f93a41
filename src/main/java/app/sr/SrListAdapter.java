/*
 * Shows a user's service requests in a RecyclerView, with an optional dismissible tip row at the
 * top. setBinders copies the list, starts an asynchronous channel query and calls sortBinders.
 * sortBinders orders the full list by a per-user preference and then calls filterBinders, which
 * rebuilds the displayed list from the search state and reports a count to the listener. Each
 * bound row gets a type badge whose color and label come from the row's position in srChannels.
 * Tapping a row opens the detail screen with that badge color and channel sequence.
 */
package app.sr;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.binder.model.BinderEntity;
import app.callback.Callback;
import app.callback.ChannelApiImpl;
import app.callback.ProfileInteractorImpl;
import app.util.BinderUtil2;
import app.util.DateTimeUtils;
import app.util.DateUtil;
import app.util.SharedPrefsUtils;

import util.StringUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.GridSizes;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXSRTypeBadgeView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.parceler.Parcels;

import core.AppContext;

public class SrListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The tip row is any entry in filteredBinders whose id is empty; every other entry is a
     * service request row.
     */
    private static final int VIEW_TYPE_TIP = 1;
    private static final int VIEW_TYPE_SR_ITEM = 2;

    private Context context;
    /**
     * Full, sorted copy of the caller's list; filterBinders always rebuilds filteredBinders from
     * it.
     */
    private List<UserBinder> binders = new ArrayList<>();
    /**
     * What the RecyclerView actually shows: a search subset, or every binder plus an optional
     * placeholder at index 0.
     */
    private List<UserBinder> filteredBinders = new ArrayList<>();
    private OnCountChangedListener countListener;
    /**
     * Read only when binding and when reporting counts, so a change shows up after the next bind
     * or filter.
     */
    private boolean enabled;
    /**
     * Kept so sortBinders can re-apply the last filter after reordering.
     */
    private String query;
    private boolean searching;
    /**
     * Filled asynchronously by setBinders; a channel's index here picks its badge color and label.
     */
    private List<BinderEntity> srChannels = new ArrayList<>();

    /**
     * Newest activity first: for timestamps 200 and 100, compare returns -1, so the 200 item sorts
     * ahead.
     */
    private final Comparator<UserBinder> sortByActivityDesc = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder o1, UserBinder o2) {
            long t1 = o1.getLastFeedTimestamp();
            long t2 = o2.getLastFeedTimestamp();
            if (t1 > t2) {
                return -1;
            } else {
                if (t1 == t2) {
                    return 0;
                } else {
                    return 1;
                }
            }
        }
    };

    /**
     * Oldest activity first: for timestamps 100 and 200, compare returns -1, so the 100 item sorts
     * ahead.
     */
    private final Comparator<UserBinder> sortByActivityAsc = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder o1, UserBinder o2) {
            long t1 = o1.getLastFeedTimestamp();
            long t2 = o2.getLastFeedTimestamp();
            if (t1 < t2) {
                return -1;
            } else {
                if (t1 == t2) {
                    return 0;
                } else {
                    return 1;
                }
            }
        }
    };

    /**
     * Uses the reopen time when it is non-zero and the created time otherwise, the same time the
     * row shows; larger times come first.
     */
    private final Comparator<UserBinder> sortByCreatedDesc = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder o1, UserBinder o2) {
            long t1 = (o1.getReopenTime() == 0) ? o1.getCreatedTime() : o1.getReopenTime();
            long t2 = (o2.getReopenTime() == 0) ? o2.getCreatedTime() : o2.getReopenTime();
            if (t1 > t2) {
                return -1;
            } else {
                if (t1 == t2) {
                    return 0;
                } else {
                    return 1;
                }
            }
        }
    };

    /**
     * Same effective time as the descending comparator (reopen time, else created time), but the
     * smaller time comes first.
     */
    private final Comparator<UserBinder> sortByCreatedAsc = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder o1, UserBinder o2) {
            long t1 = (o1.getReopenTime() == 0) ? o1.getCreatedTime() : o1.getReopenTime();
            long t2 = (o2.getReopenTime() == 0) ? o2.getCreatedTime() : o2.getReopenTime();
            if (t1 < t2) {
                return -1;
            } else {
                if (t1 == t2) {
                    return 0;
                } else {
                    return 1;
                }
            }
        }
    };

    public SrListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Caches the row's subviews once so binding does not repeat findViewById on every scroll.
     */
    class SrItemViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView createTimeView;
        private TextView lastActivityView;
        private ImageView attachmentIcon;
        private ExUnreadBadgeTextView unreadBadge;
        private ConstraintLayout itemLayout;
        private MXSRTypeBadgeView typeBadge;

        public SrItemViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.sr_title);
            createTimeView = itemView.findViewById(R.id.sr_create_time);
            lastActivityView = itemView.findViewById(R.id.sr_last_activity_time);
            attachmentIcon = itemView.findViewById(R.id.sr_attachment);
            unreadBadge = itemView.findViewById(R.id.tv_unread_count);
            itemLayout = itemView.findViewById(R.id.item_layout);
            typeBadge = itemView.findViewById(R.id.tv_sr_type);
        }
    }

    /**
     * Holds only the close button; the tip layout needs no per-row data.
     */
    class TipsViewHolder extends RecyclerView.ViewHolder {
        private ImageView closeButton;

        public TipsViewHolder(@NonNull View itemView) {
            super(itemView);
            closeButton = itemView.findViewById(R.id.ic_sr_list_close);
        }
    }

    /**
     * Binds by holder class rather than view type. Every field that differs between rows is set on
     * every bind, because recycled holders keep whatever the previous row left behind.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SrItemViewHolder) {
            // Position indexes filteredBinders, so it already counts the tip placeholder when one
            // is present.
            UserBinder binder = filteredBinders.get(position);
            SrItemViewHolder srItemViewHolder = (SrItemViewHolder) holder;

            //Dim the item when the adapter is disabled
            srItemViewHolder.itemLayout.setAlpha(
                    enabled ? 1.0f : 0.5f);

            srItemViewHolder.titleView.setText(BinderUtil2.getBinderDisplayName(binder));
            int unreadCount = binder.getUnreadFeedCount();
            // Draws the title in fake bold when there are unread feeds and resets it to normal
            // otherwise.
            srItemViewHolder.titleView.getPaint().setFakeBoldText(unreadCount > 0);
            srItemViewHolder.attachmentIcon.setVisibility(binder.getMemberInfo().hasAttachments() ? View.VISIBLE : View.GONE);
            srItemViewHolder.unreadBadge.setUnreadCount(unreadCount);

            //handle last activity and created time
            long createTime;
            long reopenTime = binder.getReopenTime();
            // A non-zero reopen time replaces the created time for display, matching the
            // created-time comparators.
            if (reopenTime != 0) {
                createTime = reopenTime;
                srItemViewHolder.createTimeView.setCompoundDrawablesWithIntrinsicBounds(AppContext.getDrawable(R.drawable.ic_sr_reopen), null, null, null);
                // Today and yesterday use the wording without "on", while older dates use the "on"
                // variant; all of them use the same date formatter.
                if (DateUtil.isToday(createTime) || DateUtil.isYesterday(createTime)) {
                    srItemViewHolder.createTimeView.setText(AppContext.getString(R.string.Reopened_x, DateTimeUtils.formatDateWithOptions(createTime, false, true)));
                } else {
                    srItemViewHolder.createTimeView.setText(AppContext.getString(R.string.Reopened_on_x, DateTimeUtils.formatDateWithOptions(createTime, false, true)));
                }
            } else {
                createTime = binder.getCreatedTime();
                // Clears the reopen icon so a recycled holder that last showed a reopened request
                // does not keep it.
                srItemViewHolder.createTimeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                if (DateUtil.isToday(createTime) || DateUtil.isYesterday(createTime)) {
                    srItemViewHolder.createTimeView.setText(AppContext.getString(R.string.Submitted_x, DateTimeUtils.formatDateWithOptions(createTime, false, true)));
                } else {
                    srItemViewHolder.createTimeView.setText(AppContext.getString(R.string.Submitted_on_x, DateTimeUtils.formatDateWithOptions(createTime, false, true)));
                }
            }

            long lastActivity = binder.getLastFeedTimestamp();
            // The same today/yesterday choice as the created time, applied to the last feed
            // timestamp.
            if (DateUtil.isToday(lastActivity) || DateTimeUtils.isYesterday(lastActivity)) {
                srItemViewHolder.lastActivityView.setText(AppContext.getString(R.string.last_activity_x, DateTimeUtils.formatDateWithOptions(lastActivity, false, true)));
            } else {
                srItemViewHolder.lastActivityView.setText(AppContext.getString(R.string.last_activity_on_x, DateTimeUtils.formatDateWithOptions(lastActivity, false, true)));
            }

            //handle sr type
            BinderEntity broadcastChannel = new BinderEntity();
            // Builds a probe entity holding only an org id and an id so srChannels can be searched
            // for this row's channel.
            broadcastChannel.setOrgId(ProfileInteractorImpl.getInstance().getOrgId());

            long channelSeq = binder.getRoutingChannel();
            // A routing channel of 0 falls back to the first channel once srChannels is
            // non-empty.
            if (channelSeq == 0 && !srChannels.isEmpty()) {
                channelSeq = srChannels.get(0).getSequence();
            }
            // The sequence fills the last group, zero-padded to 12 digits; for example, sequence 7
            // becomes an id ending in -000000000007.
            broadcastChannel.setId(String.format("00000000-0000-0000-0000-%012d", channelSeq));
            // indexOf compares with BinderEntity.equals and returns -1 when no channel matches,
            // for example while the channel query is still pending.
            int colorIndex = srChannels.indexOf(broadcastChannel);
            // Colors wrap by channel index. With n colors, index n + 1 reuses color 1. A channel
            // missing from srChannels uses the first color.
            String badgeColor = GridSizes.BADGE_COLORS[(Math.max(colorIndex, 0) % GridSizes.BADGE_COLORS.length)];
            int typeColor = Color.parseColor(badgeColor);
            srItemViewHolder.typeBadge.setTypeColor(typeColor);
            // An unmatched channel gets an empty label, which also clears any label left on a
            // recycled holder.
            srItemViewHolder.typeBadge.setText(colorIndex >= 0 ? srChannels.get(colorIndex).getName() : "");

            // channelSeq may be reassigned above, so the lambda captures this effectively final
            // copy.
            long finalChannelSeq = channelSeq;
            holder.itemView.setOnClickListener(v -> {
                launchDetail(binder, badgeColor, finalChannelSeq, v);
            });
        } else if (holder instanceof TipsViewHolder) {
            TipsViewHolder tipsViewHolder = (TipsViewHolder) holder;
            tipsViewHolder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes false under the same per-user key that filterBinders reads, so the
                    // tip stays hidden on later filters.
                    SharedPrefsUtils.put(AppContext.getContext(), ProfileInteractorImpl.getInstance().getBinderInfo().getUniqueId() + "FIRST_TIME_CREATE_SR_TIP_FLAG ", false);
                    // The placeholder is always inserted at index 0, so removing index 0 drops the
                    // tip row.
                    filteredBinders.remove(0);
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The placeholder from filterBinders is meant to show as the tip through its empty id; any
     * binder with an id is a normal row.
     */
    @Override
    public int getItemViewType(int position) {
        UserBinder binder = filteredBinders.get(position);
        return StringUtils.isEmpty(binder.getId()) ? VIEW_TYPE_TIP : VIEW_TYPE_SR_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_TIP) {
            View root = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sr_list_tips, parent, false);
            return new TipsViewHolder(root);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sr_item_layout, parent, false);
        // On Android Q and later in dark mode, raises the card's elevation to 12 when the layout
        // contains that view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && UiUtils.isDarkMode(AppContext.getContext())) {
            View shadow = view.findViewById(R.id.sr_item_view);
            if (shadow != null) {
                shadow.setElevation(12f);
            }
        }
        return new SrItemViewHolder(view);
    }

    /**
     * Copies the caller's list, so later changes to the caller's list do not affect the adapter.
     * The rows are sorted and filtered right away, and badges are redrawn when the channel query
     * completes.
     */
    public void setBinders(List<UserBinder> binders) {
        this.binders.clear();
        this.binders.addAll(binders);
        srChannels.clear();
        ChannelApiImpl channelApi = new ChannelApiImpl();
        // The query's result is added to srChannels in the callback, which then re-sorts and
        // refreshes every row.
        channelApi.queryContacts(ProfileInteractorImpl.getInstance().getOrgId(), new Callback<List<BinderEntity>>() {
            @Override
            public void onCompleted(List<BinderEntity> entities) {
                Log.d(SearchListFragment.TAG, "retrieveSRChannels: ");
                if (entities != null) {
                    srChannels.addAll(entities);
                }
                // Sorting puts channels in a fixed order, so a channel's badge color depends on
                // its rank and not on the order the query returned.
                Collections.sort(srChannels, SrCreateContract.COMPARATOR);
                notifyDataSetChanged();
            }

            @Override
            public void onError(int errorCode, String message) {
                // On failure srChannels stays empty, so rows use the first badge color and an
                // empty label, and a zero routing channel keeps its zero.
                Log.e(SearchListFragment.TAG, "retrieveSRChannels: errorCode={}, message={}", errorCode, message);
            }
        });
        // Sorts whatever srChannels holds at this point; the callback sorts again after adding its
        // results.
        Collections.sort(srChannels, SrCreateContract.COMPARATOR);
        sortBinders();
    }

    /**
     * Sort type 1 orders by newest activity, 3 by oldest activity and 2 by newest created time;
     * any other value orders by oldest created time.
     */
    public void sortBinders() {
        // A user with no stored preference gets 1, that is, newest activity first.
        int sortType = (int) SharedPrefsUtils.get(context,
                ProfileInteractorImpl.getInstance().getBinderInfo().getUniqueId() + "_sr_sort_type", 1);

        if (sortType == 1) {
            Collections.sort(binders, sortByActivityDesc);
        } else if (sortType == 3) {
            Collections.sort(binders, sortByActivityAsc);
        } else if (sortType == 2) {
            Collections.sort(binders, sortByCreatedDesc);
        } else {
            Collections.sort(binders, sortByCreatedAsc);
        }
        // Rebuilds the displayed list from the newly ordered binders with the last query, so a
        // sort never drops an active search.
        filterBinders(query, searching);
    }

    @Override
    public int getItemCount() {
        return filteredBinders.size();
    }

    /**
     * Rebuilds filteredBinders and notifies the listener. Not searching shows everything plus the
     * tip. Searching with text shows the matches, and searching with no text leaves the list empty
     * while reporting the full count.
     */
    public void filterBinders(String query, boolean searching) {
        this.searching = searching;
        this.query = query;
        filteredBinders.clear();
        if (!searching) {
            filteredBinders.addAll(binders);
            // The tip is shown until the close button stores false for this user.
            boolean showEmptyTip = (boolean) SharedPrefsUtils.get(AppContext.getContext(),
                    ProfileInteractorImpl.getInstance().getBinderInfo().getUniqueId() + "FIRST_TIME_CREATE_SR_TIP_FLAG ", true);
            if (showEmptyTip) {
                // The placeholder goes to index 0; the tip close handler relies on that position.
                filteredBinders.add(0, new UserBinder());
            }
            if (countListener != null) {
                // Reports binders.size(), so the count leaves out the tip placeholder.
                countListener.onCountChanged(binders.size(), enabled);
            }
        } else {
            if (!StringUtils.isEmpty(query)) {
                for (UserBinder binder : binders) {
                    // Case-insensitive substring match on the display name, with the description
                    // checked only when the name misses; for example, the query "net" matches the
                    // title "Network down".
                    if (BinderUtil2.getBinderDisplayName(binder).toLowerCase().contains(query.toLowerCase())) {
                        filteredBinders.add(binder);
                    } else {
                        if (binder.getMemberInfo().getDescription().toLowerCase().contains(query.toLowerCase())) {
                            filteredBinders.add(binder);
                        }
                    }
                }
                if (countListener != null) {
                    countListener.onCountChanged(filteredBinders.size(), enabled);
                }
            } else {
                // An empty query while searching reports the full count even though no rows are
                // shown.
                if (countListener != null) {
                    countListener.onCountChanged(binders.size(), enabled);
                }
            }
        }
        // Always refreshes the whole list, because rows can be added, removed or moved.
        notifyDataSetChanged();
    }

    /**
     * Static, so the click lambda holds no reference to the adapter; it only needs the binder and
     * the values computed while binding.
     */
    private static void launchDetail(UserBinder binder, String badgeColor, long channelSeq, View view) {
        Bundle args = new Bundle();
        UserBinderVO binderVO = new UserBinderVO();
        // Copies the binder into a view object so it can be wrapped with Parceler and put into the
        // Bundle.
        binderVO.copyFrom(binder);

        args.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
        args.putString("type_badge_color", badgeColor);
        args.putLong("type_channel_sequence", channelSeq);
        // Starts the detail fragment from the application-level context rather than from the view
        // that was clicked.
        DimenUtil.startFragment(AppContext.getContext(), BinderNavigator.getActivityClass(8), SrDetailFragment.class.getName(), args, SrDetailFragment.TAG);
    }

    /**
     * totalCount follows the rules in filterBinders; isPrivilege receives the adapter's enabled
     * flag.
     */
    interface OnCountChangedListener {
        void onCountChanged(int totalCount, boolean isPrivilege);
    }

    public void setCountListener(OnCountChangedListener countListener) {
        this.countListener = countListener;
    }

    /**
     * Does not refresh rows; the dimming changes when rows are next bound.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
