/*
 * Renders invitees into a LinearLayout by asking an InvitedMembersAdapter for one new view per
 * item and appending them in order. Each change to the adapter's items is followed by a full
 * rebuild of the container. A tap either toggles selection in checkable mode or opens a profile. A
 * long press offers a Remove menu, gated by rules on the current user and mode 2. Removals and
 * invite-row clicks go to a ContactListListener. No rows are drawn until attachContainer supplies
 * the layout.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;

import app.util.BinderUtil2;
import app.binder.model.BoardUser;
import app.binder.model.ItemEntity;
import app.binder.model.TeamGroup;
import app.config2.ConfigManager;
import app.callback.ProfileInteractorImpl;
import galdaza.LayoutConfig;
import galdaza.MeetStateHolder;

import java.util.ArrayList;
import java.util.List;

public class ContactListController implements View.OnClickListener, View.OnLongClickListener, InvitedMembersAdapter.OnInviteActionListener {
    protected LinearLayout container;
    protected InvitedMembersAdapter adapter;
    protected ContactListListener listener;
    protected Context context;
    protected boolean longClickEnabled = true;
    /**
     * Mode 2 turns on role display and the stricter long-press rules; any other value uses the
     * default rules.
     */
    private int mode = 0;
    private boolean checkable = false;
    private boolean profileOnClick = true;
    private UserBinder binder;

    public ContactListController(Context context, int mode, boolean checkable, ContactListListener listener) {
        // Both constructors go through initialize; this one has no binder, and the other is never
        // checkable.
        initialize(context, null, mode, checkable, listener);
    }

    public ContactListController(Context context, UserBinder binder, int mode, ContactListListener listener) {
        initialize(context, binder, mode, false, listener);
    }

    /**
     * Builds a new row view each time (no view is reused), wires the click listeners and appends
     * it. Out-of-range positions are ignored.
     */
    private void addItemView(int position) {
        if (adapter == null) {
            return;
        }
        final int count = adapter.getCount();
        if (position < 0 || position >= count) return;
        View itemView = adapter.getView(position, null, container);
        itemView.setOnClickListener(this);
        // Long-click is wired only when the last setContacts call allowed it.
        if (longClickEnabled) {
            itemView.setOnLongClickListener(this);
        }
        container.addView(itemView, container.getChildCount());
    }

    public boolean addContacts(List<ContactInfo> userList, boolean priorityAdd) {
        // Returns false for a null or empty list or when there is no adapter. Contacts the adapter
        // already holds are dropped, so adding the same person twice yields one entry. The rest go
        // to setItems, and the list is then sorted by host and redrawn.
        if (userList == null || userList.isEmpty() || adapter == null) return false;
        List<ContactInfo> contactInfos = new ArrayList<>();
        for (ContactInfo user : userList) {
            if (adapter != null && !adapter.containsContact(user)) {
                contactInfos.add(user);
            }
        }
        adapter.setItems(contactInfos);
        adapter.sortByHost();
        refreshItems();
        return true;
    }

    public List<ContactInfo> getContacts() {
        // The adapter decides which contacts count as selected.
        return adapter != null ? adapter.getSelectedContacts() : null;
    }

    // Returns true when the profile was handed to the layout config or the user is guest-like.
    public boolean openProfile(@NonNull UserBase user) {
        // Guest-like users return true, so the caller opens no page for them. Otherwise, true
        // means the current layout config took the profile. False means there is no layout config,
        // and openItem may then try its own page.
        if (user.isGuestLike()) {
            return true;
        }
        LayoutConfig layout = MeetStateHolder.getLayout();
        if (layout != null) {
            layout.showProfile(user.getUniqueId(), null);
        } else {
            return false;
        }
        return true;
    }

    private void openItem(View itemView, ContactInfo info) {
        if (info == null) return;
        Object entityObject = info.getItem();
        // open user profile page first
        boolean openUser = entityObject instanceof UserBase;
        if (openUser) {
            if (openProfile((UserBase) entityObject)) {
                return;
            }
        }

        // Team and user pages open only when enable_user_profile_page is set.
        boolean multipleModeEnabled = ConfigManager.getInstance().isEnabled(R.bool.enable_user_profile_page);
        if (!multipleModeEnabled) {
            return;
        }
        // A team, or a board user that stands for a team, opens the team page; a board user with
        // no team opens nothing.
        if (entityObject instanceof TeamGroup || (entityObject instanceof BoardUser && ((BoardUser) entityObject).isTeamUser())) {
            TeamGroup team = null;
            if (entityObject instanceof BoardUser) {
                team = ((BoardUser) entityObject).getTeam();
            } else {
                team = (TeamGroup) entityObject;
            }
            if (team != null) {
                context.startActivity(TeamProfileDetailsActivity.createIntent(context, team));
            }
        } else if (openUser) {
            UserBase userObject = (UserBase) entityObject;
            // A user without a user id gets no profile page.
            if (!TextUtils.isEmpty(userObject.getUserId())) {
                context.startActivity(ProfileDetailsActivity.createIntent(context, userObject, true, true));
            }
        } else if (entityObject instanceof ItemEntity) {
            info.getUserObject();
        }
    }

    private void initialize(Context context, UserBinder binder, int mode, boolean checkable, ContactListListener listener) {
        this.context = context;
        this.listener = listener;
        this.binder = binder;
        // Every constructor leaves the adapter set, since it is created here.
        adapter = new InvitedMembersAdapter(context);
        this.mode = mode;
        this.checkable = checkable;
        adapter.setSelectMode(checkable);
        if (this.mode == 2) {
            adapter.setShowRole(true);
        }
        adapter.setActionListener(this);
    }

    public void refresh() {
        refreshItems();
    }

    private void refreshItems() {
        // Does nothing until a container is attached. It removes and rebuilds all rows and
        // highlights the last position. With five items position 4 is highlighted; with none the
        // value passed is -1.
        if (adapter == null || container == null) return;
        container.removeAllViews();
        int count = adapter.getCount();
        adapter.setHighlightPosition((count - 1));
        for (int pos = 0; pos < count; pos++) {
            addItemView(pos);
        }
    }


    @Override
    public void onClick(View v) {
        onItemTap(v);
    }

    @Override
    public void onViewClick(View view) {
        // Invite-row actions from the adapter are forwarded as invite clicks.
        if (listener != null) {
            listener.onInviteClick(view);
        }
    }

    private void removeContact(ContactInfo memberInfo) {
        // The list is re-sorted and redrawn before the listener is told, so the listener sees the
        // updated rows.
        adapter.removeContact(memberInfo);
        adapter.sortByHost();
        refreshItems();
        if (listener != null) {
            listener.onMemberRemoved(memberInfo);
        }
    }

    private void showRemoveMenu(View view, ContactInfo contact) {
        PopupMenu menu = new PopupMenu(context, view);
        Menu menuItems = menu.getMenu();
        // The string resource id also serves as the menu item id, which the click handler compares
        // against.
        menuItems.add(0, R.string.Remove, 0, R.string.Remove);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (R.string.Remove == itemId) {
                    removeContact(contact);
                }
                // Returning false leaves the event unhandled; the removal has already run.
                return false;
            }
        });
        menu.show();
    }

    @Override
    public boolean onLongClick(View v) {
        // Every path returns true, consuming the long press. Checkable lists, lists without a
        // container and the invite row never get the menu.
        if (checkable || container == null) {
            return true;
        }
        InvitedMembersAdapter.MemberRowHolder holder = (InvitedMembersAdapter.MemberRowHolder) v.getTag();
        if (holder == null) return true;
        ContactInfo contact = holder.contact;
        if (contact == InvitedMembersAdapter.inviteItem || contact == null) return true;
        boolean directChatActive = BinderUtil2.isDirectChatActive(binder);
        Object entityObject = contact.getItem();
        if (entityObject instanceof UserBase) {
            UserBase user = (UserBase) entityObject;
            // the current user gets no remove menu, unless it stands for a team
            if ((user.isMyself() || TextUtils.equals(user.getUserId(), ProfileInteractorImpl.getInstance().getBinderInfo().getUserId()))
                    && (!(entityObject instanceof BoardUser) || !((BoardUser) entityObject).isTeamUser())
                    && !(entityObject instanceof TeamGroup)) {
                return true;
            }
        }
        // In mode 2 with an active direct chat, anyone except a special-access board user can be
        // removed. Without an active direct chat, board users cannot be removed but others can.
        // Outside mode 2, any contact that reaches this point gets the menu.
        if (mode == 2) {
            if (directChatActive) {
                if (!(entityObject instanceof BoardUser) || !((BoardUser) entityObject).isSpecialAccess()) {
                    showRemoveMenu(v, contact);
                }
            } else {
                if (entityObject instanceof BoardUser) {
                    return true;
                } else {
                    showRemoveMenu(v, contact);
                }
            }
        } else {
            showRemoveMenu(v, contact);
        }
        return true;
    }

    protected void onItemTap(View itemView) {
        if (container == null) return;
        InvitedMembersAdapter.MemberRowHolder holder = (InvitedMembersAdapter.MemberRowHolder) itemView.getTag();
        // A tap needs the row's tag to hold a MemberRowHolder; the invite row is ignored.
        if (holder == null) return;
        ContactInfo contact = holder.contact;
        if (contact == InvitedMembersAdapter.inviteItem || adapter == null) return; // skip the invite item
        // In checkable mode, the tap flips the checkbox, copies its state onto the contact and
        // redraws all rows.
        if (checkable) {
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
            holder.contact.setSelected(holder.checkBox.isChecked());
            refreshItems();
        } else {
            if (profileOnClick && contact != null) {
                openItem(itemView, contact);
            }
        }
    }

    public void setCheckable(boolean checkable) {
        // Only the adapter's count display follows this flag; the checkable field keeps its
        // constructor value.
        if (adapter != null) {
            adapter.setShowCount(checkable);
        }
    }

    public void setContacts(List<ContactInfo> contacts, boolean longClick) {
        // Replaces all items, treating a null list as empty. With long-click on, the invite row is
        // appended before sorting, so sortByHost decides its final place.
        longClickEnabled = longClick;
        if (adapter != null) {
            adapter.clear();
            UiUtils.recycleView(container);
            if (contacts == null) {
                contacts = new ArrayList<>();
            }
            adapter.setItems(contacts);
            if (longClick) {
                adapter.add(InvitedMembersAdapter.inviteItem);
            }
            adapter.sortByHost();
            refreshItems();
        }
    }

    public void attachContainer(LinearLayout container) {
        // Attaching draws any items added before the container existed.
        this.container = container;
        refreshItems();
    }

    public boolean addContactsAndRefresh(List<ContactInfo> contactInfoList) {
        // Calls addContacts with priorityAdd set to true.
        return addContacts(contactInfoList, true);
    }

    public interface ContactListListener {
        void onMemberRemoved(ContactInfo contactInfo);

        void onInviteClick(View view);
    }
}
