/*
 * Shows a meeting's participants in a RecyclerView, one row per MemberItem. setParticipants sorts
 * the given list in place with participantOrder and redraws every row. onBindViewHolder then fills
 * each recycled row with a name, an avatar, a role or attendance line, a divider and a profile
 * link. The adapter keeps the very list it was handed, so changes made to that list elsewhere
 * reach the screen only through a notify call.
 */
package app.meet;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.binder.model.BoardUser;
import app.deeplink.SessionUtils;
import app.util.PhoneFormatter;

import com.belrazo.binder.model.entity.UserBase;
import config.AppConfig;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import core.AppContext;

public class ParticipantAdapter extends RecyclerView.Adapter<ParticipantAdapter.ParticipantViewHolder> {
    /**
     * Same reference as the list last passed to setParticipants; it starts empty so getItemCount
     * is zero before any data arrives.
     */
    List<MemberItem> participants = new ArrayList<>();

    protected Context context;

    public ParticipantAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onBindViewHolder(@NonNull ParticipantAdapter.ParticipantViewHolder holder, int position) {
        MemberItem item = participants.get(position);
        UserBase user = item.getMember();
        // Your own row wraps the display name in the x_Me format string. Other rows fall back from
        // display name to email to formatted phone number, and an empty text is set explicitly so
        // a recycled row never keeps an earlier name.
        if (user.isMyself()) {
            holder.name.setText(AppContext.formatString(R.string.x_Me, item.getDisplayName()));
        } else {
            String displayName = item.getDisplayName();
            if (!TextUtils.isEmpty(displayName)) {
                holder.name.setText(displayName);
            } else if (!TextUtils.isEmpty(user.getEmail())) {
                holder.name.setText(user.getEmail());
            } else if (!TextUtils.isEmpty(user.getPhoneNumber())) {
                holder.name.setText(PhoneFormatter.formatPhoneNumber(user.getPhoneNumber()));
            } else {
                holder.name.setText("");
            }
        }

        // The row layout may lack this view, in which case findViewById left the field null.
        if (holder.externalIndicator != null) {
            holder.externalIndicator.setVisibility(isExternal(user) ? View.VISIBLE : View.GONE);
        }

        boolean showPhoto = AppConfig.isAvatarEnabled() && !AppConfig.isAvatarRestricted();
        CoverHelper.showUserCover(holder.avatar, user, showPhoto);

        // A non-null selected value turns the role line into attendance: a host reads e.g.
        // Host(Joined), anyone else just Joined or Did not join.
        if (item.getSelected() != null) {
            if (user instanceof BoardUser && ((BoardUser) user).isSpecialAccess()) {
                holder.role.setText(String.format("%s(%s)", AppContext.getString(R.string.Host), item.getSelected() ? AppContext.getString(R.string.Joined) : AppContext.getString(R.string.Did_not_join)));
            } else {
                holder.role.setText(item.getSelected() ? AppContext.getString(R.string.Joined) : AppContext.getString(R.string.Did_not_join));
            }
        } else {
            // Without attendance data the line shows the invitation state: host comes first, local
            // status 10 gives Accepted, 20 gives Declined, and any other value gives Pending. Each
            // label has a trailing space.
            if (user instanceof BoardUser) {
                BoardUser member = (BoardUser) user;
                if (member.isSpecialAccess()) {
                    holder.role.setText(String.format("%s ", AppContext.getString(R.string.Host)));
                } else if (member.getLocalStatus() == 10) {
                    holder.role.setText(String.format("%s ", AppContext.getString(R.string.Accepted)));
                } else if (member.getLocalStatus() == 20) {
                    holder.role.setText(String.format("%s ", AppContext.getString(R.string.Declined)));
                } else {
                    holder.role.setText(String.format("%s ", AppContext.getString(R.string.Pending)));
                }
            }
        }

        // The last row hides its divider so the list does not end with a line.
        if (position == participants.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        // Users without an id get no profile link; INVISIBLE rather than GONE keeps the arrow's
        // space in the row.
        holder.arrow.setVisibility(TextUtils.isEmpty(user.getUserId()) ? View.INVISIBLE : View.VISIBLE);
        // The listener is replaced on every bind because holders are reused across positions. The
        // id is checked again so a tap on an id-less row does nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(user.getUserId()))
                    context.startActivity(ProfileDetailsActivity.createIntent(context, user, true, true));
            }
        });
    }

    @NonNull
    @Override
    public ParticipantAdapter.ParticipantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_meet_details_participant, parent, false);
        return new ParticipantAdapter.ParticipantViewHolder(v);
    }

    /**
     * Sorts the caller's list itself, not a copy, and then rebinds every row.
     */
    public void setParticipants(List<MemberItem> participants) {
        this.participants = participants;
        Collections.sort(participants, participantOrder);
        notifyDataSetChanged();
    }

    // Hosts come first, the rest is ordered by display name.
    private static Comparator<MemberItem> participantOrder = new Comparator<MemberItem>() {
        // Collections.sort is stable, so hosts, which compare equal, keep their incoming order, as
        // do non-hosts whose names match ignoring case. Example: Zoe (host), then Bob, then alice
        // sorts to Zoe, alice, Bob.
        @Override
        public int compare(MemberItem item1, MemberItem item2) {
            UserBase user1 = item1.getMember();
            UserBase user2 = item2.getMember();
            boolean host1 = user1 instanceof BoardUser && ((BoardUser) user1).isSpecialAccess();
            boolean host2 = user2 instanceof BoardUser && ((BoardUser) user2).isSpecialAccess();
            if (host1 && host2) return 0;
            if (host1) return -1;
            if (host2) return 1;

            String name1 = item1.getDisplayName();
            String name2 = item2.getDisplayName();
            return name1.compareToIgnoreCase(name2);
        }
    };

    /**
     * A member counts as external when SessionUtils reports it as pending.
     */
    private boolean isExternal(UserBase member) {
        return SessionUtils.isPendingMember(member);
    }

    @Override
    public int getItemCount() {
        return participants.size();
    }

    public List<MemberItem> getParticipants() {
        return participants;
    }

    class ParticipantViewHolder extends RecyclerView.ViewHolder {
        public MXCoverView avatar;
        public TextView name;
        public TextView role;
        public ImageView externalIndicator;
        public View divider;
        public ImageView arrow;

        public ParticipantViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.iv_member_avatar);
            name = itemView.findViewById(R.id.tv_member_name);
            role = itemView.findViewById(R.id.tv_member_role);
            externalIndicator = itemView.findViewById(R.id.external_indicator);
            divider = itemView.findViewById(R.id.view_divide_line);
            arrow = itemView.findViewById(R.id.iv_arrow);
        }
    }
}
