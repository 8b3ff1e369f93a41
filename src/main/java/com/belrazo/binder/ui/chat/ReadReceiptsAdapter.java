/*
 * Backs an expandable list of read receipts split into two groups: "Read by" at position 0 for
 * records with a positive id, and "Unread" at position 1 for the rest. setReceipts or
 * updateReceipt rebuilds the groups, and the ExpandableAdapter overrides then read the groups by
 * position. Header and child binding, and the child view type, depend on that fixed order. Until
 * setReceipts runs, no groups exist and the list shows nothing.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.ui.meet.participant.ExpandableAdapter;
import com.belrazo.binder.ui.meet.participant.ParticipantViewHolder;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

import core.AppContext;
import app.callback.BinderApi2.BinderRecord;
import app.binder.model.BoardUser;
import app.util.DateUtil;
import app.util.UserAvatarUtil;
import util.UserNames;

public class ReadReceiptsAdapter extends ExpandableAdapter {

    /**
     * A header title paired with the records listed under it.
     */
    static class ReadReceiptGroup {
        private String title;
        private List<BinderRecord> receipts;

        public ReadReceiptGroup(String title, List<BinderRecord> receipts) {
            this.title = title;
            this.receipts = receipts;
        }

        public List<BinderRecord> getReceipts() {
            return receipts;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Rebuilt from receipts by rebuildGroups, so it always holds exactly the read and unread
     * groups once built.
     */
    private List<ReadReceiptGroup> groups;
    /**
     * The list passed to setReceipts, kept by reference, so updateReceipt changes the caller's
     * records in place.
     */
    private List<BinderRecord> receipts;
    /**
     * Passed to the name lookup so each row's name can be shown relative to the viewing user.
     */
    private Binder2 currentUser;

    public ReadReceiptsAdapter(Context context) {
        super(context);
        groups = new ArrayList<>();

    }

    /**
     * Empties and refills groups from receipts, always in the order read, then unread, even when
     * either list is empty.
     */
    private void rebuildGroups() {
        groups.clear();

        List<BinderRecord> read = new ArrayList<>();
        List<BinderRecord> unread = new ArrayList<>();
        if (this.receipts != null && this.receipts.size() > 0) {
            for (BinderRecord record : this.receipts) {
                // The record id works as a read time: a positive value means read, and zero or a
                // negative value means unread.
                if (record.id > 0) {
                    read.add(record);
                } else {
                    unread.add(record);
                }
            }
        }

        ReadReceiptGroup readReceiptGroupRead =
                new ReadReceiptGroup(AppContext.getString(R.string.Read_by), read);
        ReadReceiptGroup readReceiptGroupUnread =
                new ReadReceiptGroup(AppContext.getString(R.string.Unread), unread);
        groups.add(readReceiptGroupRead);
        groups.add(readReceiptGroupUnread);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        // rebuildGroups always gives each group a non-null list, so the null check matters only
        // for other group sources.
        List<BinderRecord> children = groups.get(groupPosition).getReceipts();
        return children == null ? 0 : children.size();
    }

    @Override
    public boolean hasHeader(int groupPosition) {
        ReadReceiptGroup group = groups.get(groupPosition);
        List<BinderRecord> children = group.getReceipts();
        // An empty group gets no header, so a list with only unread records shows only the
        // "Unread" header.
        return children.size() != 0;
    }

    @Override
    public boolean hasFooter(int groupPosition) {
        return false;
    }

    @Override
    public int getHeaderLayoutRes(int groupPosition) {
        return R.layout.row_read_receipts_header;
    }

    @Override
    public int getFooterLayoutRes(int groupPosition) {
        return 0;
    }

    @Override
    public int getChildLayoutRes(int groupPosition) {
        return R.layout.row_read_receipts_child;
    }

    @Override
    public void bindHeaderView(ParticipantViewHolder holder, int groupPosition) {
        ReadReceiptGroup group = groups.get(groupPosition);
        ImageView icon = (ImageView) holder.findView(R.id.read_receipts_header_icon);
        TextView nameText = (TextView) holder.findView(R.id.read_receipts_header_name);
        if (nameText != null) {
            nameText.setText(group.getTitle());
        }
        if (icon != null) {
            icon.setImageResource(R.drawable.unread_status);
            // The header icon is tinted with the theme's primary color for the read group and grey
            // for the unread group.
            if (groupPosition == 0) {
                // A multiplier of 0xFF000000 zeroes the icon's RGB channels, and the added color
                // then fills them, so the icon becomes a solid shape in that color while its alpha
                // is kept.
                icon.setColorFilter(new LightingColorFilter(0xFF000000,
                        MaterialColors.getColor(icon, R.attr.colorPrimary)));
            } else {
                icon.setColorFilter(
                        new LightingColorFilter(0xFF000000, AppContext.getColor(R.color.mxGrey60)));
            }
        }
    }

    @Override
    public void bindFooterView(ParticipantViewHolder holder, int groupPosition) {

    }

    @Override
    public void bindChildView(ParticipantViewHolder holder, int groupPosition, int childPosition) {
        ReadReceiptGroup group = groups.get(groupPosition);
        BinderRecord record = group.getReceipts().get(childPosition);
        BoardUser boardUser = record.entity;
        MXAvatarImageView avatarView =
                (MXAvatarImageView) holder.findView(R.id.read_receipts_avatar);
        String base64Data = UserAvatarUtil.getSecondaryAvatarText(boardUser);
        avatarView.setAvatar(base64Data, UserNames.buildInitials(boardUser.getFirstName(),
                boardUser.getLastName()));

        TextView usernameText = (TextView) holder.findView(R.id.read_receipts_name);
        usernameText.setText(UserNames.getGroupNameForEvent(boardUser, currentUser));

        TextView statusText = (TextView) holder.findView(R.id.read_receipts_time);
        int childType = getChildViewType(groupPosition, childPosition);
        // Only read rows, type 1, show a time: the exact date and time when record.selected is
        // set, otherwise a relative "days ago" text measured from now.
        if (childType == 1) {
            statusText.setVisibility(View.VISIBLE);
            if (record.selected) {
                statusText.setText(DateUtil.formatDateTimeOption(record.id, false));
            } else {
                statusText.setText(DateUtil.formatDaysAgo(System.currentTimeMillis(), record.id));
            }
        } else {
            statusText.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the record for the same user as the update and copies over the new id, which can move
     * that user between the read and unread groups.
     */
    public void updateReceipt(BinderRecord updateReceipt) {
        if (this.receipts != null && this.receipts.size() > 0) {
            for (BinderRecord record : this.receipts) {
                if (record.entity.getId().equals(updateReceipt.entity.getId())) {
                    // If the id is unchanged, it returns before any rebuild or redraw.
                    if (record.id == updateReceipt.id) {
                        return;
                    } else {
                        record.id = updateReceipt.id;
                    }
                    break;
                }
            }
        }
        // If no record matches, the list is still rebuilt and redrawn, but nothing in it changes.
        rebuildGroups();
        refresh();
    }

    /**
     * This rebuilds the groups without calling refresh, so the caller must redraw when the list is
     * already showing.
     */
    public void setReceipts(List<BinderRecord> receipts) {
        this.receipts = receipts;
        rebuildGroups();
    }

    public void setCurrentUser(Binder2 currentUser) {
        this.currentUser = currentUser;
    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        // The type follows group order: group 0 gives 1 for read rows and group 1 gives 2 for
        // unread rows.
        if (groupPosition == 0) {
            return 1;
        }
        if (groupPosition == 1) {
            return 2;
        }
        return super.getChildViewType(groupPosition, childPosition);
    }
}
