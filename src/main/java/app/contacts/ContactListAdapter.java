/*
 * Backs a create-project list whose first row is a topic input, whose second row is an add-members
 * button, and whose remaining rows are contacts. Contact rows read from a list owned by the caller
 * and shared by reference, so additions and removals here also change the caller's list. Topic
 * edits are stored in the adapter and reported to a visibility callback, while remove and
 * add-members actions go to a ContactListener. An input-enabled flag decides whether the
 * add-members row and the remove icons respond, and setInputEnabled rebinds every row to apply it.
 */
package app.contacts;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.binder.model.TeamGroup;
import app.callback.ProfileInteractorImpl;
import app.config2.ConfigManager;
import app.deeplink.SessionUtils;
import app.util.UserNameUtil;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import core.AppContext;

public class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected List<ContactInfo> contacts;
    protected Context context;
    private ContactListener listener;

    /**
     * Read on every bind and changed only through setInputEnabled, which rebinds all rows.
     */
    private boolean inputEnabled = true;
    private String topic;
    private ContactsView.VisibilityListener callback;

    /**
     * A one-shot request: the next topic bind takes focus and then clears this flag.
     */
    private boolean focusOnTopic;

    /**
     * Puts the entry for the current user ahead of all others, then orders the rest by lower-cased
     * display name, so "bob" sorts after "Alice".
     */
    private Comparator<ContactInfo> contactComparator = new Comparator<ContactInfo>() {
        @Override
        public int compare(ContactInfo ob1, ContactInfo ob2) {
            if (ob1.isMyself()) {
                return -1;
            } else if (ob2.isMyself()) {
                return 1;
            } else {
                return ob1.getDisplayName().toLowerCase().compareTo(ob2.getDisplayName().toLowerCase());
            }
        }
    };

    public ContactListAdapter(Context context, List<ContactInfo> members) {
        this.context = context;
        this.contacts = members;
    }

    /**
     * New entries are appended and the whole list is re-sorted, which keeps the current user
     * first. With a null backing list the new contacts are dropped, but the list is still
     * refreshed.
     */
    public void addContacts(List<ContactInfo> newContacts) {
        if (contacts != null) {
            contacts.addAll(newContacts);
            Collections.sort(contacts, contactComparator);
        }
        notifyDataSetChanged();
    }

    class TopicViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout topicLayout;
        private TextInputEditText topicEdit;
        /**
         * Kept on the holder so that a rebind can detach the previous watcher before adding a new
         * one.
         */
        private TextWatcher topicWatcher;

        public TopicViewHolder(View itemView) {
            super(itemView);
            topicLayout = (TextInputLayout) itemView.findViewById(R.id.input_topic);
            topicEdit = (TextInputEditText) itemView.findViewById(R.id.et_topic);
        }
    }

    class AddMembersViewHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView addMembersView;

        public AddMembersViewHolder(View itemView) {
            super(itemView);
            addMembersView = (AppCompatTextView) itemView.findViewById(R.id.tv_addMembers);
            // Hands over the adapter's whole live contact list, not a copy.
            addMembersView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAddMembersClicked(contacts);
                    }
                }
            });
        }
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {

        /**
         * When true, the remove icon stays active even with input disabled. Holders built by
         * onCreateViewHolder leave this false.
         */
        private boolean removable;

        MXCoverView avatarView;
        TextView titleView;
        TextView subtitleView;
        ImageView externalIndicator;
        ImageView removeIcon;
        View separatorView;

        /**
         * A custom label for the remove menu item. A value of 0 means the default Remove_member
         * text, and it also means the current user cannot be removed.
         */
        @StringRes
        private int removeLabelRes;

        public ContactViewHolder(View itemView) {
            this(itemView, false, 0);
        }

        public ContactViewHolder(View itemView, boolean removable, @StringRes int removeLabelRes) {
            super(itemView);
            this.removable = removable;
            avatarView = (MXCoverView) itemView.findViewById(R.id.user_avatar);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            subtitleView = (TextView) itemView.findViewById(R.id.tv_subtitle);
            externalIndicator = (ImageView) itemView.findViewById(R.id.external_indicator);
            removeIcon = (ImageView) itemView.findViewById(R.id.iv_remove);
            this.removeLabelRes = removeLabelRes;

            separatorView = itemView.findViewById(R.id.separator);
        }

        private void onRemoveIconClicked(ContactInfo contactInfo, View anchor) {
            showRemoveMenu(anchor, contactInfo);
        }

        /**
         * Removing the current user shows a dialog only when no custom label was given. Otherwise
         * the entry leaves the shared list, every row is rebound and the listener is told. Returns
         * false in both cases.
         */
        private boolean onRemoveMenuItemClick(ContactInfo contactInfo, MenuItem item) {
            if (contactInfo.isMyself() && removeLabelRes == 0) {
                showCannotRemoveSelfDialog();
            } else {
                contacts.remove(contactInfo);
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onContactRemoved(contactInfo);
                }
            }
            return false;
        }

        private void showRemoveMenu(View anchor, ContactInfo contactInfo) {
            PopupMenu popupMenu = new PopupMenu(context, anchor);
            // The menu has a single item whose title is coloured red across its full length by a
            // span.
            int resId = removeLabelRes != 0 ? removeLabelRes : R.string.Remove_member;
            SpannableString title = new SpannableString(AppContext.getString(resId));
            title.setSpan(new ForegroundColorSpan(AppContext.getColor(R.color.warning_red)), 0, title.length(), 0);
            popupMenu.getMenu().add(title);
            popupMenu.setGravity(Gravity.END);
            popupMenu.setOnMenuItemClickListener((item) -> onRemoveMenuItemClick(contactInfo, item));
            popupMenu.show();
        }

        private void showCannotRemoveSelfDialog() {
            ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(context);
            builder.setMessage(R.string.You_Cannot_Remove_Yourself_From_The_Conversation)
                    .setNegativeButton(R.string.Dismiss, null);
            builder.show();
        }

        /**
         * Users get an avatar, their name or email, and a badge left of the title when pending.
         * Their subtitle reads You for the current user, otherwise the display label, and is
         * hidden when that label is empty. Teams show their cover and a pluralised member count.
         * Other item types leave the text views as they were last bound.
         */
        public void bindContact(ContactInfo contactInfo, int position, boolean isLast) {
            Object item = contactInfo.getItem();
            if (item instanceof UserBase) {
                UserBase user = (UserBase) item;
                // The contact's index is written into the user as its presence status before the
                // cover is drawn.
                user.setPresenceStatus(contactInfo.getIndex());
                CoverHelper.showUserCover(avatarView, user, true);
                titleView.setText(UserNameUtil.getNameOrEmail(user));
                if (SessionUtils.isPendingMember(user)) {
                    titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_external_badge, 0, 0, 0);
                } else {
                    titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                if (user.isMyself()) {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(R.string.You);
                } else {
                    String title = SessionUtils.getDisplayLabel(user);
                    if (!TextUtils.isEmpty(title)) {
                        subtitleView.setVisibility(View.VISIBLE);
                        subtitleView.setText(title);
                    } else {
                        subtitleView.setVisibility(View.GONE);
                    }
                }
                // The external indicator appears only when the profile is locked, the user's org
                // differs from the current org, and the config flag enables it.
                if (ProfileInteractorImpl.getInstance().isLocked() &&
                        !user.getOrgId().equals(ProfileInteractorImpl.getInstance().getOrgId()) &&
                        ConfigManager.getInstance().isEnabled(R.bool.enable_external_indicator)) {
                    if (externalIndicator != null) {
                        externalIndicator.setVisibility(View.VISIBLE);
                    } else {
                        externalIndicator.setVisibility(View.GONE);
                    }
                } else {
                    externalIndicator.setVisibility(View.GONE);
                }
            } else if (item instanceof TeamGroup) {
                TeamGroup team = (TeamGroup) item;
                CoverHelper.showTeamInfo(avatarView, team);
                titleView.setText(team.getName());
                titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                externalIndicator.setVisibility(View.GONE);
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(context.getResources().getQuantityString(R.plurals.x_Members, team.getMemberCount(), team.getMemberCount()));
            }

            // Enabled icons are fully opaque and open the remove menu. Disabled icons drop to
            // alpha 102 of 255, about 40 percent, and stop taking clicks.
            if (inputEnabled || removable) {
                removeIcon.setImageAlpha(255);
                removeIcon.setClickable(true);
                removeIcon.setOnClickListener(v -> onRemoveIconClicked(contactInfo, v));
            } else {
                removeIcon.setClickable(false);
                removeIcon.setImageAlpha(102);

            }

            separatorView.setVisibility(isLast ? View.VISIBLE : View.GONE);
        }

        /**
         * This always passes false for isLast, so rows bound through it keep the separator hidden.
         */
        public void bindContactItem(ContactInfo contactInfo, int position) {
            bindContact(contactInfo, position, false);
        }
    }

    private void applyAddMembersState(AddMembersViewHolder holder) {
        holder.addMembersView.setEnabled(inputEnabled);
        holder.addMembersView.setClickable(inputEnabled);
    }

    /**
     * Restores the stored topic text with the cursor at its end, applies a one-shot focus request,
     * and reattaches a fresh watcher.
     */
    private void bindTopicHolder(TopicViewHolder holder) {
        // The hint depends on whether the current user's profile has projects enabled.
        boolean isProject = ProfileInteractorImpl.getInstance().getBinderInfo().isProjectEnabled();
        holder.topicLayout.setHint(AppContext.getString(isProject ? R.string.Topic : R.string.conversation_topic));

        if (!TextUtils.isEmpty(topic)) {
            holder.topicEdit.setText(topic);
            holder.topicEdit.setSelection(topic.length());
        }

        if (focusOnTopic) {
            holder.topicEdit.requestFocus();
            focusOnTopic = false;
        }

        // Without this, recycled holders would stack watchers. The watcher is also attached after
        // setText, so restoring text neither rewrites topic nor fires the callback.
        if (holder.topicWatcher != null) {
            holder.topicEdit.removeTextChangedListener(holder.topicWatcher);
        }
        holder.topicWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The callback gets true only for text containing a non-space character, so "  "
                // yields false.
                topic = s.toString();
                if (callback != null) {
                    callback.onVisibilityChanged(s.length() > 0 && s.toString().trim().length() > 0);
                }
            }
        };
        holder.topicEdit.addTextChangedListener(holder.topicWatcher);

        holder.topicLayout.setEnabled(inputEnabled);
    }

    /**
     * Rows 0 and 1 are fixed, so contact rows map to the contact at position minus 2: position 4
     * binds contacts.get(2).
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof TopicViewHolder) {
            bindTopicHolder((TopicViewHolder) viewHolder);
        } else if (viewHolder instanceof AddMembersViewHolder) {
            applyAddMembersState((AddMembersViewHolder) viewHolder);
        } else if (viewHolder instanceof ContactViewHolder) {
            ((ContactViewHolder) viewHolder).bindContactItem(contacts.get(position - 2), position - 2);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View types 1, 2 and 3 match getItemViewType: topic, add members, and contact.
        if (viewType == 1) {
            // topic
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.create_project_topic_item_layout, parent, false);
            return new TopicViewHolder(view);
        } else if (viewType == 2) {
            // add members view
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.create_project_add_member_item_layout, parent, false);
            return new AddMembersViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.create_project_list_item, parent, false);
            // Built with removable false and no custom label.
            return new ContactViewHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        // Always two more than the contact count: three contacts give five rows, and a null list
        // still gives the two fixed rows.
        return (contacts != null ? contacts.size() : 0) + 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 1;
        } else if (position == 1) {
            return 2;
        }
        return 3;
    }

    /**
     * True when a user entry is the current user or a team entry is one of the current user's
     * teams. A null list gives false.
     */
    public boolean hasCurrentUser() {
        if (contacts != null) {
            for (ContactInfo contactInfo : contacts) {
                Object item = contactInfo.getItem();
                if (item instanceof UserBase) {
                    if (((UserBase) item).isMyself()) {
                        return true;
                    }
                } else if (item instanceof TeamGroup) {
                    if (ProfileInteractorImpl.getInstance().getBinderInfo().getTeams().contains(item)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void setInputEnabled(boolean enabled) {
        this.inputEnabled = enabled;
        // Rebinds every row so that both the add-members row and each remove icon pick up the new
        // state.
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Rebinds the topic row and reports visible to the callback even when the topic is blank.
     */
    public void setTopic(String topic) {
        this.topic = topic;
        notifyItemChanged(0);
        if (callback != null) {
            callback.onVisibilityChanged(true);
        }
    }

    public List<ContactInfo> getContacts() {
        return contacts;
    }

    public String getTopic() {
        return topic;
    }

    public void setListener(ContactListener listener) {
        this.listener = listener;
    }

    public void setCallback(ContactsView.VisibilityListener callback) {
        this.callback = callback;
    }

    /**
     * Must be set before the topic row is bound to take effect, and it is cleared after one use.
     */
    public void setFocusOnTopic(boolean focusOnTopic) {
        this.focusOnTopic = focusOnTopic;
    }

    public interface ContactListener {
        void onContactRemoved(ContactInfo contactInfo);

        void onAddMembersClicked(List<ContactInfo> contacts);
    }
}
