package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;

import app.binder.model.UserRelation;
import app.binders.ActionItem;
import app.util.BinderUtil2;
import app.util.UserNameUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The members of "your team" (YourTeamFragment): one row per relation with a chat and a call
 * button, and one per conversation the presenter lists without a relation, by its name.
 */
public class TeamMembersAdapter extends RecyclerView.Adapter<TeamMembersAdapter.MemberViewHolder> {

    public interface TeamMemberListener {
        void onChatClicked(UserRelation userRelation);

        void onCallClicked(UserBinder binder, UserRelation userRelation);
    }

    private final Context context;
    private final TeamMemberListener listener;
    private List<ActionItem> members = new ArrayList<>();

    public TeamMembersAdapter(Context context, TeamMemberListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setMembers(List<ActionItem> members) {
        this.members = members;
        notifyDataSetChanged();
    }

    public List<ActionItem> getMembers() {
        return members;
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    @NonNull
    @Override
    public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MemberViewHolder(LayoutInflater.from(context).inflate(R.layout.item_team_member, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
        ActionItem item = members.get(position);
        UserRelation relation = item.getParticipant();
        holder.nameView.setText(relation == null ? BinderUtil2.getBinderDisplayName(item.getBinder()) : UserNameUtil.getNameOrDefault(relation));
        // a conversation listed without a relation has no one to chat with or call
        holder.chatButton.setVisibility(relation == null ? View.GONE : View.VISIBLE);
        holder.callButton.setVisibility(relation == null ? View.GONE : View.VISIBLE);
        holder.chatButton.setOnClickListener(v -> listener.onChatClicked(relation));
        holder.callButton.setOnClickListener(v -> listener.onCallClicked(item.getBinder(), relation));
    }

    static class MemberViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final ImageButton chatButton;
        final ImageButton callButton;

        MemberViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_member_name);
            chatButton = itemView.findViewById(R.id.btn_member_chat);
            callButton = itemView.findViewById(R.id.btn_member_call);
        }
    }
}
