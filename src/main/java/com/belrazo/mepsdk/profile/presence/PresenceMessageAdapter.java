/*
 * Shows a list of presence messages as a single-choice RecyclerView, one radio row per message,
 * and reports selection changes, edits and deletes to a MessageActionListener. selectedIndex is
 * the only selection state: row clicks move it, and updateMessages recomputes it when the list is
 * replaced. Each move is followed by notifyItemChanged or notifyDataSetChanged so the radio
 * buttons redraw. getSelectedMessage reads the item at that index.
 */
package com.belrazo.mepsdk.profile.presence;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

class PresenceMessageAdapter extends RecyclerView.Adapter<PresenceMessageAdapter.MessageViewHolder> {

    interface MessageActionListener {
        void onDelete(PresenceMessage message);

        void onEdit(PresenceMessage message);

        void onSelectionChanged(int from, int to);
    }

    private final List<PresenceMessage> messages = new ArrayList<>();
    private final MessageActionListener listener;
    /**
     * -1 means no row is checked; it starts there and returns there when updateMessages receives
     * an empty list.
     */
    private int selectedIndex = -1;

    PresenceMessageAdapter(MessageActionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.mep_presence_edit_ooo_message_item, parent, false);
        return new MessageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        PresenceMessage message = messages.get(position);
        // The first row has no top border, so dividers only sit between rows.
        holder.topBorder.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        holder.radioButton.setChecked(position == selectedIndex);

        holder.titleView.setText(message.title);
        holder.contentView.setText(message.content);
        // Messages with index 0 get no action button, so they can't be edited or deleted from the
        // list.
        holder.actionView.setVisibility(message.index != 0 ? View.VISIBLE : View.GONE);
        holder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu menu = new PopupMenu(v.getContext(), v);
                menu.getMenuInflater().inflate(R.menu.menu_presence_customized_message_actions, menu.getMenu());
                // Any message with a non-negative index keeps only the edit entry.
                if (message.isCustom()) {
                    menu.getMenu().findItem(R.id.ooo_msg_delete).setVisible(false);
                }
                menu.show();
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        if (id == R.id.ooo_msg_edit) {
                            listener.onEdit(message);
                        } else if (id == R.id.ooo_msg_delete) {
                            listener.onDelete(message);
                        }
                        return true;
                    }
                });
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than taken from the bound position,
                // which can be stale after the list changes.
                int adapterPosition = holder.getAdapterPosition();
                if (selectedIndex == adapterPosition) return;
                int old = selectedIndex;
                selectedIndex = adapterPosition;
                // Both the old and the new rows are redrawn, so the old radio clears and the new
                // one fills.
                notifyItemChanged(old);
                notifyItemChanged(selectedIndex);
                if (listener != null) {
                    listener.onSelectionChanged(old, selectedIndex);
                }
            }
        });
    }

    void updateMessages(List<PresenceMessage> items, int preferIndex) {
        int old = selectedIndex;
        PresenceMessage selected = null;
        // The old selection is captured before the list is cleared so it can be found again among
        // the new items.
        if (selectedIndex >= 0) {
            selected = messages.get(selectedIndex);
        }
        messages.clear();
        messages.addAll(items);
        // preferIndex wins; otherwise the first new item with the same title and content as the
        // old selection is chosen, and if none matches, selectedIndex keeps its old value until it
        // is clamped below.
        if (preferIndex >= 0) {
            selectedIndex = preferIndex;
        } else if (selected != null) {
            for (int i = 0; i < items.size(); ++i) {
                PresenceMessage item = items.get(i);
                if (item.title.equals(selected.title) && item.content.equals(selected.content)) {
                    selectedIndex = i;
                    break;
                }
            }
        } else {
            // select the first one
            selectedIndex = 0;
        }
        // Clamps into range: with three items a preferIndex of 5 becomes 2, while an empty list
        // ends at -1 because size - 1 is -1.
        if (selectedIndex < 0) {
            selectedIndex = 0;
        } else if (selectedIndex >= items.size()) {
            selectedIndex = items.size() - 1;
        }
        notifyDataSetChanged();
        if (listener != null) {
            // The listener is called even when the index did not change, for example with old 0
            // and new 0.
            listener.onSelectionChanged(old, selectedIndex);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    PresenceMessage getSelectedMessage() {
        PresenceMessage message;
        message = messages.get(selectedIndex);
        return message;
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {

        private View topBorder;
        private RadioButton radioButton;
        private TextView titleView;
        private TextView contentView;
        private ImageView actionView;

        public MessageViewHolder(View itemView) {
            super(itemView);
            topBorder = itemView.findViewById(R.id.ooo_msg_top_border);
            radioButton = itemView.findViewById(R.id.ooo_msg_radio_button);
            titleView = itemView.findViewById(R.id.ooo_msg_title);
            contentView = itemView.findViewById(R.id.ooo_msg_content);
            actionView = itemView.findViewById(R.id.ooo_msg_action);
        }
    }
}
