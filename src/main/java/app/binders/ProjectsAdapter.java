/*
 * Lists the user's binders in a RecyclerView newest first; each row shows the display name,
 * last-activity time, unread badge and member cover, and opens the binder's chat on tap.
 * setBinders replaces the list, sorts it with the shared comparator and refreshes, while
 * addBinders and removeBinders only change the list and leave sorting and notification to the
 * caller. The same getSortTime value drives both the ordering and the "last activity" text, and
 * setEdgeSpacing widens the outer margins of the first and last rows.
 */
package app.binders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.util.BinderUtil2;
import app.util.DateUtil;

import core.AppContext;

public class ProjectsAdapter extends RecyclerView.Adapter<ProjectsAdapter.ProjectViewHolder> {
    private Context context;
    private List<UserBinder> binders = new ArrayList<>();
    /**
     * Orders by descending sort time using comparisons instead of subtraction, so large long
     * values cannot overflow; times 200 and 100 give -1, placing the 200 binder first, and equal
     * times give 0.
     */
    private final Comparator<UserBinder> comparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder e1, UserBinder e2) {
            long e1Time = getSortTime(e1);
            long e2Time = getSortTime(e2);
            if (e1Time < e2Time) {
                return 1;
            } else if (e1Time > e2Time) {
                return -1;
            }
            return 0;
        }
    };
    private boolean edgeSpacing = false;

    public ProjectsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Meets use their start time once started and their creation time before that; other binders
     * use the last feed timestamp, falling back to the member info's updated time when that
     * timestamp is 0 or less.
     */
    private long getSortTime(UserBinder binder) {
        long sortTime;
        if (binder.isMeet()) {
            if (binder.isMeetStarted()) {
                sortTime = binder.getMeetStartTime();
            } else {
                sortTime = binder.getCreatedTime();
            }
        } else {
            sortTime = binder.getLastFeedTimestamp();
            if (sortTime <= 0) {
                sortTime = binder.getMemberInfo().getUpdatedTime();
            }
        }
        return sortTime;
    }

    /**
     * Up to three members get no count label; above that the label shows the extra members, e.g. 5
     * members shows the plus_x text with 2.
     */
    private void bindMemberCover(ProjectViewHolder holder, UserBinder binder) {
        int memCount = binder.getTotalMembers();
        if (memCount > 3) {
            holder.membersCountView.setText(AppContext.getFormattedString(R.string.plus_x, memCount - 3));
            holder.membersCountView.setVisibility(View.VISIBLE);
        } else {
            holder.membersCountView.setVisibility(View.GONE);
        }
        holder.coverView.setVisibility(View.VISIBLE);
        // Binders without a cover get a group image built from the binder, and those with one get
        // its avatar.
        if (!binder.hasCover()) {
            CoverHelper.showBinderGroup(holder.coverView, binder, false);
        } else {
            CoverHelper.showBinderAvatar(holder.coverView, binder);
        }
    }

    /**
     * Appends without sorting or notifying, so the caller must call sortBinders and notify the
     * adapter itself.
     */
    public void addBinders(List<UserBinder> binderList) {
        if (this.binders == null) {
            this.binders = new ArrayList<>();
        }
        this.binders.addAll(binderList);
    }

    public boolean isEmpty() {
        return binders == null ? true : binders.isEmpty();
    }

    @Override
    public void onBindViewHolder(@NonNull ProjectViewHolder holder, int position) {
        UserBinder binder = binders.get(position);
        binder.getMeetInfo();
        holder.titleView.setText(BinderUtil2.getBinderDisplayName(binder));
        // Uses the same time as the sort, so the displayed last activity matches the row's
        // position.
        holder.infoView.setText(AppContext.getFormattedString(R.string.Last_activity_on, DateUtil.formatDateTimeOption(getSortTime(binder),false)));
        holder.unreadBadge.setUnreadCount(binder.getUnreadFeedCount());
        // The badge is hidden when the unread count is 0.
        holder.unreadBadge.setVisibility(binder.getUnreadFeedCount() > 0 ? View.VISIBLE : View.GONE);
        bindMemberCover(holder, binder);
        //open binder
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenChat openChat = new OpenChat(context, null);
                openChat.open(binder);
            }
        });

        // Fresh layout params are made on every bind so margins from an earlier position never
        // carry over to a recycled holder.
        ViewGroup.MarginLayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int leftSpace = context.getResources().getDimensionPixelSize(R.dimen.space_larger);
        int rightSpace = context.getResources().getDimensionPixelSize(R.dimen.space_larger);
        int topSpace = context.getResources().getDimensionPixelSize(R.dimen.space_small);
        int bottomSpace = context.getResources().getDimensionPixelSize(R.dimen.space_small);
        // With edge spacing on, the first row gets a larger top margin and the last a larger
        // bottom margin; a single row is position 0, so only its top grows.
        if (edgeSpacing) {
            if (position == 0) {
                topSpace = context.getResources().getDimensionPixelSize(R.dimen.space_larger);
            } else if (position == getItemCount()-1) {
                bottomSpace = context.getResources().getDimensionPixelSize(R.dimen.space_larger);
            }
        }
        layoutParams.setMargins(leftSpace, topSpace, rightSpace, bottomSpace);
        holder.itemView.setLayoutParams(layoutParams);
    }

    @NonNull
    @Override
    public ProjectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_ex_item_projects, parent, false);
        return new ProjectViewHolder(itemView);
    }

    /**
     * Removes every element that equals one in binderList, without notifying the adapter.
     */
    public void removeBinders(List<UserBinder> binderList) {
        if (this.binders == null) {
            this.binders = new ArrayList<>();
        }
        this.binders.removeAll(binderList);
    }

    /**
     * binderList must not be null; it is copied into the adapter's own list, sorted, and the whole
     * list redrawn.
     */
    public void setBinders(List<UserBinder> binderList) {
        this.binders.clear();
        this.binders.addAll(binderList);
        sortBinders();
        notifyDataSetChanged();
    }

    /**
     * Each binder is flagged as sorting only while Collections.sort runs; that sort is stable, so
     * binders with equal sort times keep their previous order.
     */
    public void sortBinders() {
        for (UserBinder binderEntity : binders) {
            binderEntity.setSorting(true);
        }
        Collections.sort(binders, comparator);
        for (UserBinder binderEntity : binders) {
            binderEntity.setSorting(false);
        }
    }

    @Override
    public int getItemCount() {
        return binders != null ? binders.size() : 0;
    }

    class ProjectViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView infoView;
        private ExUnreadBadgeTextView unreadBadge;
        public MXCoverView coverView;
        public TextView membersCountView;

        public ProjectViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
            infoView = itemView.findViewById(R.id.tv_info);
            unreadBadge = itemView.findViewById(R.id.tv_unread_count);
            coverView = itemView.findViewById(R.id.conversation_settings_cover);
            membersCountView = itemView.findViewById(R.id.tv_members_count);
        }
    }

    /**
     * Affects only rows bound after the call, since no refresh is triggered here.
     */
    public void setEdgeSpacing(boolean edgeSpacing) {
        this.edgeSpacing = edgeSpacing;
    }
}
