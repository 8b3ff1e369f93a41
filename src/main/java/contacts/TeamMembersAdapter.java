/*
 * Feeds a RecyclerView with team members, plus an optional trailing "view all" row. setMembers
 * stores the caller's list as the backing data and may append a shared sentinel to it.
 * getItemViewType tells that sentinel apart by reference, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills member rows and routes taps to the MemberActionListener.
 * getMembers returns that same list, so whoever reads it sees exactly the rows the adapter draws.
 */
package contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;
import config.AppConfig;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.binder.model.GroupMember;

import app.deeplink.SessionUtils;

import util.UserNames;

import core.AppContext;

import java.util.ArrayList;
import java.util.List;

public class TeamMembersAdapter extends RecyclerView.Adapter<TeamMembersAdapter.MemberViewHolder> {
    private static final int VIEW_TYPE_VIEW_ALL = 1000;
    private static final int VIEW_TYPE_MEMBER = 1001;
    private List<GroupMember> members = new ArrayList<>();
    private Context context;
    private MemberActionListener listener;
    /**
     * An empty member used only as a marker. It is matched by identity (==), so another
     * GroupMember with equal content is still drawn as a normal member row.
     */
    private static final GroupMember VIEW_ALL_SENTINEL = new GroupMember();

    public TeamMembersAdapter(Context context, MemberActionListener onActivityStarter) {
        this.context = context;
        this.listener = onActivityStarter;
    }

    @NonNull
    @Override
    public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = null;
        switch (viewType) {
            case VIEW_TYPE_VIEW_ALL:
                itemView = LayoutInflater.from(context).inflate(R.layout.mep_team_member_list_item_view_all, parent, false);
                break;
            case VIEW_TYPE_MEMBER:
            default:
                itemView = LayoutInflater.from(context).inflate(R.layout.mep_team_member_list_item, parent, false);
                break;
        }
        return new MemberViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
        // Only rootView is used on this branch, and it is null-checked. The holder's other fields
        // were looked up by id in the view-all layout and are not touched here.
        if (getItemViewType(position) == VIEW_TYPE_VIEW_ALL) {
            if (holder.rootView != null) {
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onViewAllClick();
                        }
                    }
                });
            }
        } else {
            GroupMember  member = members.get(position);
            holder.titleView.setText(UserNames.getNameOrEmail(member));
            // The current user gets the localized "You" label instead of the session label. A
            // deactivated member's subtitle is overwritten again further down.
            if (member.isMyself()) {
                holder.subtitleView.setText(AppContext.getString(R.string.You));
            } else {
                holder.subtitleView.setText(SessionUtils.getDisplayLabel(member));
            }
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.externalIndicator.setVisibility(SessionUtils.isPendingMember(member) ? View.VISIBLE : View.GONE);
            holder.managerView.setVisibility(member.isGroupAdmin() ? View.VISIBLE : View.GONE);

            // Presence is drawn only when it is enabled in AppConfig, is not hidden, and the
            // member is not the owner.
            boolean showPresence = AppConfig.isPresenceEnabled() && !AppConfig.isPresenceHidden() && !member.isOwner();
            CoverHelper.showUserCover(holder.avatarView, member, showPresence);
            // The listener is attached again on every bind because holders are recycled. The
            // anonymous class captures this position's member.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMemberClick(member);
                    }
                }
            });
            // Alpha is set in both branches. Otherwise a recycled row that last showed a
            // deactivated member would keep its 0.5 dimming.
            if (member.isDeactivated()) {
                holder.subtitleView.setText(AppContext.getString(R.string.User_Deactivated));
                holder.rootView.setAlpha(0.5f);
            } else {
                holder.rootView.setAlpha(1.0f);
            }
        }
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Compares by reference to the sentinel. With 5 members plus an appended sentinel,
        // position 5 returns VIEW_TYPE_VIEW_ALL and positions 0 to 4 return VIEW_TYPE_MEMBER.
        if (members.get(position) == VIEW_ALL_SENTINEL)
            return VIEW_TYPE_VIEW_ALL;
        else
            return VIEW_TYPE_MEMBER;
    }

    /**
     * Looks up each row's subviews by id once per holder, so binding does not repeat findViewById.
     */
    public static class MemberViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout rootView;
        TextView subtitleView;
        TextView titleView;
        ImageView externalIndicator;
        TextView managerView;
        MXCoverView avatarView;

        public MemberViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.rootview);
            externalIndicator = itemView.findViewById(R.id.external_indicator);
            titleView = itemView.findViewById(R.id.tv_title);
            subtitleView = itemView.findViewById(R.id.tv_subtitle);
            avatarView = itemView.findViewById(R.id.user_avatar);
            managerView = itemView.findViewById(R.id.tv_manager);
        }
    }

    public interface MemberActionListener {
        void onMemberClick(GroupMember member);
        void onViewAllClick();
    }

    /**
     * The given list itself becomes the backing data. When isTeamPageDisplay is true, the sentinel
     * is appended to that same list, so the caller's list grows by one and getItemCount counts the
     * extra row. The adapter does not notify itself, so callers must call notifyDataSetChanged
     * afterwards.
     */
    public void setMembers(List<GroupMember> members, boolean isTeamPageDisplay) {
        this.members = members;
        if (isTeamPageDisplay)
            this.members.add(VIEW_ALL_SENTINEL);
    }

    public List<GroupMember> getMembers() {
        return this.members;
    }
}
