/*
 * Lists invitees (ContactInfo entries) in a list adapter, with one shared static sentinel,
 * `inviteItem`, rendered as an action bar row instead of a member. `newView` inflates either the
 * action bar layout or the member layout depending on whether the item is the sentinel, and stores
 * a MemberRowHolder as the view tag for `bindView` to fill. Member rows show an avatar, name, role
 * or response status, email or member count, and either a checkbox in select mode or an arrow.
 * `setItems` marks every entry selected, and `getSelected` filters by selection only while select
 * mode is on. `containsContact` and `removeContact` match entries by identity first and then by
 * contact fields, and clicks on the invite button or content layout go to an
 * OnInviteActionListener.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.common.ArrayListAdapter;
import com.belrazo.binder.ui.vo.ContactInfo;
import config.AppConfig;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import core.AppContext;
import app.callback.ProfileInteractorImpl;
import app.binder.model.BoardUser;
import app.binder.model.GroupMember;
import app.binder.model.ItemEntity;
import app.binder.model.TeamGroup;
import app.deeplink.SessionUtils;
import app.util.PhoneFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InvitedMembersAdapter extends ArrayListAdapter<ContactInfo> implements View.OnClickListener {

    /**
     * Sentinel compared only by reference (==) throughout the adapter, and shared by every adapter
     * instance because it is static.
     */
    public static final ContactInfo<String> inviteItem = new ContactInfo<>(null);
    private boolean selectMode = false;
    private boolean showRole = false;
    private boolean showCount = true;
    private boolean showArrow = true;
    /**
     * Recomputed each time the sentinel row is bound: true when the selected count equals the
     * non-sentinel entry count.
     */
    private boolean allSelected = true;
    private OnInviteActionListener actionListener;
    /**
     * Defaults to 0, so unless set, the first row hides its divider.
     */
    private int highlightPosition;
    /**
     * Sorts the sentinel first and special-access BoardUsers (labelled Host) next; all other pairs
     * compare equal. `Collections.sort` is stable, so entries within each group keep their
     * existing order.
     */
    private Comparator<ContactInfo> hostFirstComparator = new Comparator<ContactInfo>() {
        @Override
        public int compare(ContactInfo first, ContactInfo second) {
            if (first == inviteItem) {
                return -1;
            }
            if (second == inviteItem) {
                return 1;
            }
            final Object object1 = first.getItem();
            final Object object2 = second.getItem();
            final boolean host1 = object1 instanceof BoardUser && ((BoardUser) object1).isSpecialAccess();
            final boolean host2 = object2 instanceof BoardUser && ((BoardUser) object2).isSpecialAccess();
            if (host1 && !host2) {
                return -1;
            }

            if (!host1 && host2) {
                return 1;
            }
            return 0;
        }
    };

    public InvitedMembersAdapter(Context context) {
        super(context);
    }

    /**
     * Treats a UserBase as the current user if it reports `isMyself` or its user id equals the
     * profile's binder user id. `TextUtils.equals` also returns true when both ids are null.
     * Non-user items are never self.
     */
    private boolean isSelf(ContactInfo contact) {
        Object obj = contact.getItem();
        if (obj instanceof UserBase) {
            UserBase user = (UserBase) obj;
            if (user.isMyself() || TextUtils.equals(user.getUserId(), ProfileInteractorImpl.getInstance().getBinderInfo().getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only UserBase items can be external; the pending-member check decides whether the external
     * icon is shown.
     */
    private boolean isExternal(ContactInfo contact) {
        Object obj = contact.getItem();
        if (obj instanceof UserBase) {
            return SessionUtils.isPendingMember((UserBase) obj);
        }
        return false;
    }

    /**
     * The row holder comes from the view tag set in `newView`. Opacity is reset to full first
     * because a recycled row may have been dimmed by an earlier bind.
     */
    @Override
    protected void bindView(View view, Context context, int position) {
        ContactInfo contact = getItem(position);
        MemberRowHolder holder = (MemberRowHolder) view.getTag();
        holder.contact = contact;

        if (holder.inviteLayout != null) {
            holder.inviteLayout.setAlpha(1.0f);
        }

        // For the sentinel, when it is the only row (count <= 1), the select button is hidden and
        // the whole content area becomes clickable. Otherwise the button is shown and the content
        // click is removed. With 4 rows and 3 selected, the label reads Deselect All; with 2
        // selected, it reads Select All.
        if (contact == inviteItem) {
            if (holder.inviteButton != null) {
                if (getCount() <= 1) {
                    holder.inviteButton.setVisibility(View.GONE);
                    if (holder.contentLayout != null) {
                        holder.contentLayout.setOnClickListener(this);
                    }
                } else {
                    holder.inviteButton.setVisibility(View.VISIBLE);
                    if (holder.contentLayout != null) {
                        holder.contentLayout.setOnClickListener(null);
                    }
                }
                if (getSelectedContacts().size() == getCount() - 1) {
                    allSelected = true;
                    holder.inviteButton.setText(AppContext.getString(R.string.AGIPC_DeselectAll));
                } else {
                    allSelected = false;
                    holder.inviteButton.setText(AppContext.getString(R.string.Select_All));
                }

                holder.inviteButton.setOnClickListener(this);
            } else {
                if (holder.contentLayout != null) {
                    holder.contentLayout.setOnClickListener(this);
                }
            }
            return;
        }

        // Text is cleared so a recycled row never keeps an old role; team users and non-BoardUser
        // items get no label below.
        holder.roleView.setVisibility(showRole ? View.VISIBLE : View.GONE);
        holder.roleView.setText(null);

        Object object = contact.getItem();
        String displayName = null;
        boolean isGroup = false;
        int count = 0;
        boolean isTeamUser = false;
        boolean isGuest = false;
        // These flags feed `showUserCover`'s last argument; a guest-like BoardUser turns chat off
        // for its own row only.
        boolean isChatEnable = AppConfig.isChatEnabled();
        boolean isAddGuestDisabled = AppConfig.isAddGuestDisabled();

        // Type checks run in order, so the first matching type decides the branch.
        if (object instanceof GroupMember) {
            GroupMember member = (GroupMember) object;
        } else if (object instanceof BoardUser) {
            BoardUser user = (BoardUser) object;
            // A team BoardUser is shown as a group, using the team name and the team's member
            // count.
            if (user.isTeamUser()) {
                displayName = user.getTeamName();
                count = user.getMemberCount();
                isGroup = true;
                isTeamUser = true;
            }else if(user.isGuestLike()){
                isChatEnable = false;
                isGuest = true;
            }

            // Restricted, deleted or guest-like users are dimmed to half opacity.
            if (user.isRestricted() || user.isBoardUserDeleted() || user.isGuestLike()) {
                if (holder.inviteLayout != null) {
                    holder.inviteLayout.setAlpha(0.5f);
                }
            } else {
                if (holder.inviteLayout != null) {
                    holder.inviteLayout.setAlpha(1.0f);
                }
            }
            // Role mapping: special access gives Host. For non-team users, local status 10, or
            // local status 0 with status2 0, gives Accepted; local status 20 gives Declined;
            // anything else gives Pending, so local 0 with status2 5 is Pending. Each label gets a
            // trailing space.
            if (user.isSpecialAccess()) {
                holder.roleView.setText(String.format("%s ", AppContext.getString(R.string.Host)));
            } else if (!isTeamUser) {
                if ((user.getLocalStatus() == 10) || (user.getLocalStatus() == 0 && user.getStatus2() == 0)) {
                    holder.roleView.setText(String.format("%s ",
                            AppContext.getString(R.string.Accepted)));
                } else if (user.getLocalStatus() == 20) {
                    holder.roleView.setText(String.format("%s ",
                            AppContext.getString(R.string.Declined)));
                } else {
                    holder.roleView.setText(String.format("%s ",
                            AppContext.getString(R.string.Pending)));
                }
            }
        } else if (object instanceof UserBase) {
            UserBase user = (UserBase) object;
        } else if (object instanceof TeamGroup) {
            TeamGroup group = (TeamGroup) object;
            displayName = group.getName();
            count = group.getMemberCount();
            isGroup = true;
        } else if (object instanceof ItemEntity) {
            ItemEntity item = (ItemEntity) object;
        }

        // Groups use the team helpers, UserBase items use the user cover, and any other item gets
        // the default avatar icon.
        if (isGroup) {
            if (object instanceof TeamGroup) {
                CoverHelper.showTeamInfo(holder.avatarView, (TeamGroup) object);
            } else if (object instanceof BoardUser) {
                CoverHelper.showTeam(holder.avatarView, (BoardUser) object);
            }
        } else {
            if (object instanceof UserBase) {
                UserBase user = (UserBase) object;
                CoverHelper.showUserCover(holder.avatarView, user,
                        isChatEnable && !isAddGuestDisabled);
            } else {
                int[] icons = {R.drawable.user_default_avatar2};
                CoverHelper.showResourceIcons(holder.avatarView, icons);
            }
        }

        if (isGroup) {
            holder.nameView.setText(displayName);
            holder.countView.setVisibility(showCount ? View.VISIBLE : View.GONE);
            // The plural string is chosen by `count` and lowercased, so 1 selects the singular
            // quantity form.
            holder.countView.setText(AppContext.getApplication().getResources().getQuantityString(R.plurals.x_Members, count, count).toLowerCase());
        } else {
            // The current user's row uses the formatted "me" name and never shows the external
            // icon.
            if (isSelf(contact)) {
                holder.nameView.setText(AppContext.getStringFormatted(R.string.x_Me, contact.getDisplayName()));
                if (holder.externalIcon != null) {
                    holder.externalIcon.setVisibility(View.GONE);
                }
            } else {
                // Name falls back from display name to email to formatted phone number; if all
                // three are empty, `nameView` keeps whatever text the recycled row had.
                displayName = contact.getDisplayName();
                if (!TextUtils.isEmpty(displayName)) {
                    holder.nameView.setText(displayName);
                } else if (!TextUtils.isEmpty(contact.getEmail())) {
                    holder.nameView.setText(contact.getEmail());
                } else if (!TextUtils.isEmpty(contact.getPhoneNumber())) {
                    holder.nameView.setText(PhoneFormatter.format(contact.getPhoneNumber()));
                }
                if (holder.externalIcon != null) {
                    holder.externalIcon.setVisibility(isExternal(contact) ? View.VISIBLE : View.GONE);
                }
            }
            // For a UserBase with a user id, the secondary line shows its email, or is hidden when
            // there is none. `countView` is left untouched when the user id is empty.
            if (object instanceof UserBase){
                UserBase userBase = (UserBase) object;
                String userId = userBase.getUserId();
                if (!TextUtils.isEmpty(userId)) {
                    String email = SessionUtils.getEmail(userBase);
                    if (!TextUtils.isEmpty(email)) {
                        holder.countView.setText(email);
                        holder.countView.setVisibility(showCount ? View.VISIBLE : View.GONE);
                    } else {
                        holder.countView.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Only the row at `highlightPosition` hides its divider.
        if (position == highlightPosition) {
            holder.dividerView.setVisibility(View.GONE);
        } else {
            holder.dividerView.setVisibility(View.VISIBLE);
        }
        // Select mode shows a checkbox mirroring `isSelected` and hides the arrow. Otherwise the
        // arrow is gone when `showArrow` is off, visible for groups and users with an id, and
        // INVISIBLE (keeping its space) for guests, users without an id and other items.
        if (selectMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.arrowView.setVisibility(View.GONE);
            holder.checkBox.setChecked(contact.isSelected());
        } else {
            holder.checkBox.setVisibility(View.GONE);
            if (!showArrow) {
                holder.arrowView.setVisibility(View.GONE);
            } else if (isGroup) {
                holder.arrowView.setVisibility(View.VISIBLE);
            } else if (isGuest) {
                holder.arrowView.setVisibility(View.INVISIBLE);
            } else if (object instanceof UserBase) {
                UserBase user = (UserBase) object;
                if (!TextUtils.isEmpty(user.getUserId())) {
                    holder.arrowView.setVisibility(View.VISIBLE);
                } else {
                    holder.arrowView.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.arrowView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Chooses the layout by the sentinel check, matching `getItemViewType`. The invite button's
     * label and click routing are set once here, and the holder is attached as the tag for later
     * binds.
     */
    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        MemberRowHolder holder = new MemberRowHolder();
        View view;
        ContactInfo item = getItem(position);

        if (item == inviteItem) {
            view = View.inflate(context, R.layout.row_invited_members_action_bar, null);
            holder.contentLayout = (ViewGroup) view.findViewById(R.id.layout_content);
            Button button = (Button) view.findViewById(R.id.invite_member_icon);
            button.setOnClickListener(this);
            button.setText(R.string.Invite);
            holder.inviteLayout = view.findViewById(R.id.layout_invite_members);
        } else {
            view = View.inflate(context, R.layout.row_invited_members_for_settings, null);
            holder.avatarView = (MXCoverView) view.findViewById(R.id.iv_member_avatar);
            holder.nameView = (TextView) view.findViewById(R.id.tv_member_name);
            holder.nameView.setVisibility(View.VISIBLE);
            holder.roleView = (TextView) view.findViewById(R.id.tv_member_role);
            holder.arrowView = (ImageView) view.findViewById(R.id.iv_arrow);
            holder.countView = (TextView) view.findViewById(R.id.tv_team_members_count);
            holder.dividerView = view.findViewById(R.id.view_divide_line);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            holder.externalIcon = (ImageView) view.findViewById(R.id.external_indicator);
            holder.inviteLayout = view.findViewById(R.id.layout_item_member_for_invitee);
        }
        view.setTag(holder);
        return view;
    }

    /**
     * Must match the two values returned by `getItemViewType`, so a recycled sentinel view is
     * never handed to a member row.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) == inviteItem ? 0 : 1;
    }

    /**
     * Marks every entry selected before passing the list to `super.addAll`, so entries start
     * checked in select mode.
     */
    public void setItems(List<ContactInfo> items) {

        if (null != items && !items.isEmpty()) {
            for (ContactInfo contactInfo : items) {
                contactInfo.setSelected(true);
            }
        }
        super.addAll(items);
    }

    /**
     * Returns true for the same instance. Otherwise only the first field that both entries have
     * non-empty is compared, in the order phone, email, team id, entity id. For example, two
     * contacts with different phones but the same email do not match, because the phone comparison
     * decides. The sentinel and null entries are skipped.
     */
    public boolean containsContact(ContactInfo contact) {
        if (contact == null) {
            return false;
        }
        int count = super.getCount();

        String phone1 = contact.getPhoneNumber();
        String phone2;

        String email1 = contact.getEmail();
        String email2;

        String teamId1 = contact.getTeamId2();
        String teamId2;

        String entityId1 = null;
        String entityId2;

        if (contact.getItem() instanceof EntityBase) {
            EntityBase entityBase = (EntityBase) contact.getItem();
            entityId1 = entityBase.getId();
        }

        for (int index = 0; index < count; index++) {
            ContactInfo item = getItem(index);
            if (item == null || item == inviteItem) {
                continue;
            }
            if (contact == item) {
                return true;
            }
            phone2 = item.getPhoneNumber();
            email2 = item.getEmail();
            teamId2 = item.getTeamId2();

            if (item.getItem() instanceof EntityBase) {
                EntityBase entityBase = (EntityBase) item.getItem();
                entityId2 = entityBase.getId();
            } else {
                entityId2 = null;
            }

            if (!TextUtils.isEmpty(phone1) && !TextUtils.isEmpty(phone2)) {
                if (TextUtils.equals(phone1, phone2)) {
                    return true;
                }
            } else if (!TextUtils.isEmpty(email1) && !TextUtils.isEmpty(email2)) {
                if (TextUtils.equals(email1, email2)) {
                    return true;
                }
            } else if (!TextUtils.isEmpty(teamId1) && !TextUtils.isEmpty(teamId2)) {
                if (TextUtils.equals(teamId1, teamId2)) {
                    return true;
                }
            } else if (!TextUtils.isEmpty(entityId1) && !TextUtils.isEmpty(entityId2)) {
                if (TextUtils.equals(entityId1, entityId2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When `includeMe` is false, any entry reporting `isMyself` is skipped. In select mode only
     * selected non-sentinel entries are returned; otherwise every non-sentinel entry is returned.
     */
    public List<ContactInfo> getSelected(boolean includeMe) {
        List<ContactInfo> subset = new ArrayList<ContactInfo>();
        int size = super.getCount();
        for (int i = 0; i < size; i++) {
            ContactInfo contact = getItem(i);
            if (!includeMe && contact.isMyself()) {
                continue;
            }
            if (selectMode) {
                if (contact != inviteItem && contact.isSelected()) {
                    subset.add(contact);
                }
            } else if (contact != inviteItem) {
                subset.add(contact);
            }
        }
        return subset;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Only the invite button and the sentinel's content layout are forwarded; clicks are
        // dropped when no listener is set.
        if (viewId == R.id.invite_member_icon || viewId == R.id.layout_content) {
            if (actionListener != null) {
                actionListener.onViewClick(v);
            }
        }
    }

    /**
     * Removes at most one entry: the same instance, else the first with a matching email, else
     * (when either email is empty) the first with a matching team id. Unlike `containsContact`,
     * phone and entity id are not compared. Breaking right after removal avoids walking the
     * shifted list with stale indices.
     */
    public void removeContact(ContactInfo contact) {
        if (contact == null) {
            return;
        }
        int len = super.getCount();

        String email1 = contact.getEmail();
        String email2;

        String teamId1 = contact.getTeamId2();
        String teamId2;

        for (int i = 0; i < len; i++) {
            ContactInfo item = getItem(i);
            if (item == null || item == inviteItem) {
                continue;
            }
            if (contact == item) {
                super.remove(item);
                break;
            }
            email2 = item.getEmail();
            teamId2 = item.getTeamId2();
            if (!TextUtils.isEmpty(email1) && !TextUtils.isEmpty(email2)) {
                if (TextUtils.equals(email1, email2)) {
                    super.remove(item);
                    break;
                }
            } else if (!TextUtils.isEmpty(teamId1) && !TextUtils.isEmpty(teamId2)) {
                if (TextUtils.equals(teamId1, teamId2)) {
                    super.remove(item);
                    break;
                }
            }
        }
    }

    /**
     * Includes the current user; `bindView` compares this count with the number of non-sentinel
     * rows.
     */
    public List<ContactInfo> getSelectedContacts() {
        return getSelected(true);
    }

    public void setActionListener(OnInviteActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Only stores the flag; `bindView` and `getSelected` read it, and rows change on their next
     * bind.
     */
    protected void setSelectMode(boolean mode) {
        selectMode = mode;
    }

    public void setHighlightPosition(int position) {
        highlightPosition = position;
    }

    public void setShowCount(boolean show) {
        showCount = show;
    }

    public void setShowRole(boolean show) {
        showRole = show;
    }

    /**
     * Sorts the backing list in place and does not trigger a redraw itself.
     */
    public void sortByHost() {
        Collections.sort(this.items, hostFirstComparator);
    }

    public interface OnInviteActionListener {
        public void onViewClick(View v);
    }

    /**
     * Sentinel rows fill only `contentLayout` and `inviteLayout`; member rows fill the member
     * fields. `contact` is replaced on each bind.
     */
    public static class MemberRowHolder {
        public MXCoverView avatarView;
        public TextView nameView;
        public TextView roleView;
        public TextView inviteButton;
        public TextView countView;
        public CheckBox checkBox;
        public View dividerView;
        public ImageView arrowView;
        public ImageView externalIcon;
        public ContactInfo contact;
        public ViewGroup contentLayout;
        public View inviteLayout;
    }
}
