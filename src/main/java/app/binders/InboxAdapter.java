/*
 * Shows the user's binders as a RecyclerView inbox list, one row per UserBinder, with a display
 * name, a cover avatar and an unread badge. setBinders supplies the list, getItemCount and
 * onBindViewHolder read it by position, and InboxViewHolder resolves each row's child views once.
 * Tapping a row opens that binder's chat through MepClient using its board id.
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
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

import app.util.BinderUtil2;

public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.InboxViewHolder> {

    private Context context;

    /**
     * Starts empty so getItemCount returns 0 before setBinders is called; it must not become null,
     * since getItemCount calls size() on it.
     */
    private List<UserBinder> binders = new ArrayList<>();

    public InboxAdapter(Context context) {
        this.context = context;
    }


    @Override
    public void onBindViewHolder(@NonNull InboxViewHolder holder, int position) {
        UserBinder binder = binders.get(position);
        // Each child view is null-checked because findViewById returns null when inbox_item lacks
        // that id, so a missing view is skipped.
        if (holder.title != null) {
            holder.title.setText(BinderUtil2.getBinderDisplayName(binder));
        }
        if (holder.cover != null) {
            CoverHelper.showBinderAvatar(holder.cover, binder);
        }
        if (holder.unreadBadge != null) {
            holder.unreadBadge.setUnreadCount(binder.getUnreadFeedCount());
            // A count of 3 shows the badge with 3; a count of 0 hides it with GONE so it takes no
            // space.
            holder.unreadBadge.setVisibility(binder.getUnreadFeedCount() > 0 ? View.VISIBLE : View.GONE);
        }
        // The listener is set on every bind because recycled holders keep the previous row's
        // listener; it captures the binder for this position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MepClient.openChat(binder.getBoardId(),0,null);
            }
        });

    }

    @NonNull
    @Override
    public InboxViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.inbox_item,parent,false);

        return new InboxViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return binders.size();
    }

    public void setBinders(List<UserBinder> binders) {
        // Keeps the caller's list reference, so later changes to that list change what the adapter
        // reads.
        this.binders = binders;
    }

    class InboxViewHolder extends RecyclerView.ViewHolder{

        private MXCoverView cover;

        private TextView title;

        private ExUnreadBadgeTextView unreadBadge;


        public InboxViewHolder(@NonNull View view) {
            super(view);
            cover = view.findViewById(R.id.inbox_icon);
            title = view.findViewById(R.id.inbox_title);
            unreadBadge = view.findViewById(R.id.tv_unread_count);

        }
    }
}
