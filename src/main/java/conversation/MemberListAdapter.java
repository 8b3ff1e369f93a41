package conversation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.binder.model.BoardUser;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a conversation's members (or guests, or bots) on the settings screen: name and email.
 * A click and a long click go to the listener.
 */
public class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.MemberHolder> {

    public interface MemberClickListener {
        void onMemberClick(@NonNull BoardUser member);

        void onMemberLongClick(@NonNull View view, @NonNull BoardUser member);
    }

    private final Context context;
    private final UserBinder binder;
    private final List<BoardUser> members = new ArrayList<>();
    private MemberClickListener listener;

    public MemberListAdapter(Context context, UserBinder binder) {
        this.context = context;
        this.binder = binder;
    }

    public void setListener(MemberClickListener listener) {
        this.listener = listener;
    }

    public void setMembers(List<BoardUser> members) {
        this.members.clear();
        if (members != null) {
            this.members.addAll(members);
        }
        notifyDataSetChanged();
    }

    public List<BoardUser> getMembers() {
        return new ArrayList<>(members);
    }

    @NonNull
    @Override
    public MemberHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new MemberHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MemberHolder holder, int position) {
        BoardUser member = members.get(position);
        holder.name.setText(member.getName());
        holder.detail.setText(member.getEmail());
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onMemberClick(member);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onMemberLongClick(v, member);
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    static class MemberHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView detail;

        MemberHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(android.R.id.text1);
            detail = itemView.findViewById(android.R.id.text2);
        }
    }
}
