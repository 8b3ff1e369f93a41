/*
 * Backs a RecyclerView of pending invites that can be searched by display name. setInvites and
 * applyFilter store the source list, the query and the title flag. An InviteFilter then builds the
 * visible list off the UI thread and publishes it back, putting a placeholder title row first when
 * titles are shown and reporting the new count to the listener. Each invite row shows a resend
 * button whose look follows a per-binder state map set through setSentState, plus an edit-name
 * menu when the invite allows it.
 */
package app.inbox;

import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.R;

import app.binder.model.BoardUser;
import app.binder.model.GroupMember;
import app.binder.model.UserRelation;
import app.board.SessionManager;
import app.board.UserRelationManager;
import core.AppContext;
import app.deeplink.SessionUtils;
import app.util.BinderUtil2;
import app.util.DateUtil;
import livechat.MEPClientDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PendingInvitesAdapter extends RecyclerView.Adapter<PendingInvitesAdapter.InviteViewHolder> {
    /**
     * Guards allInvites and filteredInvites, which the filter reads on a worker thread and refills
     * on the UI thread.
     */
    protected final Object lock = new Object();
    protected Filter filter;
    private List<UserBinder> allInvites = new ArrayList<>();
    private List<UserBinder> filteredInvites = new ArrayList<>();
    private List<GroupMember> conversations;
    private String searchQuery;
    private boolean hideTitle;
    private EditNameListener editListener;
    private PendingInvitesFragment.PendingInvitesListener invitesListener;
    /**
     * Resend state per invite: 1 means in progress and 3 means sent. Any other state is removed,
     * so a missing entry shows the plain Resend Invite button. Lookups depend on how UserBinder
     * defines equality.
     */
    private Map<UserBinder, Integer> sentStates = new HashMap<>();

    /**
     * Finds the first conversation member with this user id and reports whether its status is 40.
     * No match, a null list or an empty list gives false.
     */
    private boolean isPendingConversation(String userId) {
        if (conversations != null && !conversations.isEmpty()) {
            for (GroupMember member : conversations) {
                if (member.getUserId().equals(userId)) {
                    return member.getMemberStatus() == 40;
                }
            }
        }
        return false;
    }

    /**
     * Maps the stored state onto the button. With no state stored it reads Resend Invite and is
     * enabled. State 1 blanks the text, shows the spinner and makes the button non-checkable.
     * State 3 shows Sent and disables it. For example, after setSentState(b, 3) the row reads
     * Sent, is disabled and hides the spinner.
     */
    private void bindResendState(@NonNull final InviteViewHolder holder, @NonNull UserBinder binder) {
        ((MEPClientDelegate) MepClient.getClientDelegate()).getChatTimeListener();
        holder.resendGroup.setVisibility(View.VISIBLE);
        Integer state = sentStates.get(binder);
        if (state == null) {
            state = 0;
        } else if (state == 0) {
            sentStates.remove(binder);
        }
        String str = state == 1 ? "" : holder.resendButton.getContext().getString(R.string.Resend_Invite);
        holder.resendButton.setText(state == 3 ?
                holder.resendButton.getContext().getString(R.string.Sent) :
                str);
        holder.resendButton.setEnabled(state != 3);
        holder.resendButton.setCheckable(state != 1);
        holder.resendProgress.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Records the outcome for one invite and redraws every row 200 ms later through a Handler on
     * the calling thread's looper. States other than 1 and 3, such as the 2 used for a failed
     * resend, clear the entry and restore the default button.
     */
    public void setSentState(@NonNull UserBinder binder, int state) {
        if (state == 1 || state == 3) {
            sentStates.put(binder, state);
        } else {
            sentStates.remove(binder);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PendingInvitesAdapter.this.notifyDataSetChanged();
            }
        }, 200);
    }

    @Override
    @NonNull
    public InviteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = null;
        // Title rows get the title layout and every other row gets the invite layout; both use
        // InviteViewHolder.
        if (viewType == VIEW_TYPE_TITLE) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_item_pending_invites_title, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_item_pending_conversation, parent,
                            false);
        }
        return new InviteViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final InviteViewHolder holder, int position) {
        // The title row carries no invite data, so it needs no binding.
        if (getItemViewType(position) == VIEW_TYPE_TITLE) {
            return;
        }

        final UserBinder binder = filteredInvites.get(position);
        String title = BinderUtil2.getBinderDisplayName(binder);
        holder.title.setText(title);
        // The member record supplies the invite time for the subtitle and is the object the
        // edit-name menu passes on.
        BoardUser user = UserRelationManager.findMemberForBinder(binder);
        holder.subtitle.setText(AppContext.getString(R.string.Last_invitation_sent_x, DateUtil.formatRelativeDay(user.getInvitedTime())));
        // The listener is set on every bind because a recycled holder may have shown a different
        // invite.
        holder.resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (invitesListener != null) {
                    invitesListener.onResend(binder);
                }
            }
        });
        bindResendState(holder, binder);
        // Only channel binders can be pending conversations: either their relation has status 200,
        // or the matching conversation member has status 40.
        boolean isPendingConversation = false;
        if (BinderUtil2.isChannelBinder(binder)) {
            UserRelation relation = SessionManager.getInstance().getMeetingState()
                    .getUserRelationForBinder(binder);
            isPendingConversation = relation != null && (relation.getRelationStatus() == 200 ||
                    isPendingConversation(relation.getUserId()));
        }
        // The edit-name menu is offered only for invites that are not recurring meets, have no SSO
        // option and are not pending conversations. Otherwise the button is hidden, so a recycled
        // row does not keep it.
        if (!binder.isRecurringMeet() &&
                !SessionUtils.hasSsoOption(user) &&
                !isPendingConversation) {
            holder.moreButton.setVisibility(View.VISIBLE);
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu menu = new PopupMenu(holder.moreButton.getContext(), v, Gravity.END);
                    menu.getMenuInflater().inflate(R.menu.menu_edit_name, menu.getMenu());
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.menu_edit_name) {
                                if (editListener != null) {
                                    editListener.onEditName(user);
                                }
                            }
                            // Returning false reports the click as unhandled, after the edit
                            // listener has already been called.
                            return false;
                        }
                    });
                    menu.show();
                }
            });
        } else {
            holder.moreButton.setVisibility(View.GONE);
        }
        // Only the last row gets the dimen_12 bottom margin. Other rows are reset to 0, so a
        // recycled former last row loses it.
        ViewGroup.MarginLayoutParams layoutParams =
                (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        layoutParams.bottomMargin = position == getItemCount() - 1 ?
                holder.itemView.getResources().getDimensionPixelSize(R.dimen.dimen_12) : 0;
        holder.itemView.setLayoutParams(layoutParams);
    }

    /**
     * Stores the query and title flag before filtering, since matchesQuery and the filter read
     * these fields. Filtering runs asynchronously, so the visible list changes later on the UI
     * thread.
     */
    public void applyFilter(String query, boolean hideTitle) {
        searchQuery = query;
        this.hideTitle = hideTitle;
        Filter filter = getFilter();
        if (filter != null) {
            filter.filter(searchQuery);
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy, then refilters with the current query and
     * titles shown.
     */
    public void setInvites(List<UserBinder> binders) {
        allInvites = binders;
        applyFilter(searchQuery, false);
    }

    @Override
    public int getItemCount() {
        return filteredInvites != null ? filteredInvites.size() : 0;
    }

    /**
     * Creates the filter on first use and reuses it, so every applyFilter call goes through one
     * Filter instance.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new InviteFilter();
        }
        return filter;
    }

    /**
     * Case-insensitive substring match on the display name, lowercased with English rules: the
     * query An matches Joanna because joanna contains an. An empty query matches everything. Once
     * a query is set, a binder with an empty name matches nothing.
     */
    protected boolean matchesQuery(UserBinder binder) {
        if (TextUtils.isEmpty(searchQuery)) {
            return true;
        }
        String title = BinderUtil2.getBinderDisplayName(binder);
        if (TextUtils.isEmpty(title)) {
            return false;
        }
        return title.toLowerCase(Locale.ENGLISH)
                .contains(searchQuery.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public int getItemViewType(int position) {
        // While titles are shown, any entry whose id is empty is the title row. With hideTitle
        // set, every entry is content.
        return TextUtils.isEmpty(filteredInvites.get(position).getId()) && !hideTitle ?
                VIEW_TYPE_TITLE :
                VIEW_TYPE_CONTENT;
    }

    /**
     * Returns the live list that publishResults refills in place, so later filtering changes what
     * a caller holds.
     */
    public List<UserBinder> getFilteredInvites() {
        return filteredInvites;
    }

    public void setConversations(List<GroupMember> conversations) {
        this.conversations = conversations;
    }

    public void setEditListener(EditNameListener listener) {
        editListener = listener;
    }

    public void setInvitesListener(PendingInvitesFragment.PendingInvitesListener listener) {
        invitesListener = listener;
    }

    interface EditNameListener {
        void onEditName(BoardUser boardUser);
    }

    /**
     * View types returned by getItemViewType and checked when holders are created and bound.
     */
    private static final int VIEW_TYPE_TITLE = 1;
    private static final int VIEW_TYPE_CONTENT = 2;

    /**
     * Serves both row layouts. Title rows never reach the field accesses in onBindViewHolder.
     */
    class InviteViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView subtitle;
        private MaterialButton resendButton;
        private MaterialButton moreButton;
        private final ViewGroup resendGroup;
        private CircularProgressIndicator resendProgress;

        public InviteViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.pending_conversation_title);
            subtitle = itemView.findViewById(R.id.pending_conversation_subtitle);
            resendButton = itemView.findViewById(R.id.tv_resend);
            resendGroup = itemView.findViewById(R.id.group_resend);
            resendProgress = itemView.findViewById(R.id.pb_resend);
            moreButton = itemView.findViewById(R.id.pending_invites_more);
        }
    }

    class InviteFilter extends Filter {
        /**
         * Runs on a worker thread. A non-empty constraint keeps the matching invites. An empty one
         * keeps all invites, or none while hideTitle is set, so an open search with no text shows
         * an empty list. When titles are shown and the list is not empty, a blank UserBinder is
         * inserted at index 0 as the title row, and count includes it: three invites with no query
         * give four entries.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            String qStr = constraint == null ? null : constraint.toString();
            List<UserBinder> list = new ArrayList<>();
            if (qStr != null && qStr.length() != 0) {
                synchronized (lock) {
                    for (int i = 0; i < allInvites.size(); i++) {
                        UserBinder binder = allInvites.get(i);
                        if (matchesQuery(binder)) {
                            list.add(binder);
                        }
                    }
                }
            } else {
                synchronized (lock) {
                    if (!hideTitle) {
                        list.addAll(allInvites);
                    }
                }
            }
            if (list.size() > 0 && !hideTitle) {
                list.add(0, new UserBinder());
            }
            results.values = list;
            results.count = list.size();
            return results;
        }

        /**
         * Runs on the UI thread. Refills filteredInvites in place, then reports the count.
         * hasQuery is true only when nothing matched a non-empty query, which lets the fragment
         * tell a failed search from an empty inbox.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            synchronized (lock) {
                filteredInvites.clear();
                filteredInvites.addAll((List<UserBinder>) results.values);
                notifyDataSetChanged();
                if (invitesListener != null) {
                    invitesListener.onCountChanged(results.count,
                            results.count == 0 && !TextUtils.isEmpty(searchQuery));
                }
            }
        }
    }
}
