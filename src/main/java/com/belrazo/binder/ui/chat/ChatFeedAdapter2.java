package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.media.ContactVCardLoader;
import chat.feed.DecoratedFeed;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ezvcard.VCard;

/**
 * List adapter of the chat: holds the decorated feeds shown (allItems) and draws one row a feed,
 * with the actor, the text the ChatTextProvider formats, and a date line where the day changes.
 * ChatFeedAdapter adds the raw feed bookkeeping on top.
 */
public class ChatFeedAdapter2 extends BaseAdapter {

    protected final Context context;
    protected final ChatTextProvider textProvider;
    protected final List<DecoratedFeed> allItems = new ArrayList<>();

    /**
     * Set by the host chat; may be null.
     */
    ChatControllerImpl chatController;

    /**
     * While enabled, system feeds of routing chats are left out of the list.
     */
    final SystemFeedFilter adapter = new SystemFeedFilter();

    /**
     * vCard parses in progress, keyed by the attachment's save path.
     */
    final Map<String, ContactVCardLoader> pendingTasks = new HashMap<>();

    /**
     * Positions whose row starts a new day.
     */
    private final SparseBooleanArray dayStarts = new SparseBooleanArray();

    static class SystemFeedFilter {
        private boolean enabled;

        boolean isEnabled() {
            return enabled;
        }

        void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    static class ViewHolder {
        TextView dateView;
        TextView actorView;
        TextView textView;
    }

    public ChatFeedAdapter2(Context context, ChatTextProvider textProvider) {
        this.context = context;
        this.textProvider = textProvider;
    }

    public void setChatController(ChatControllerImpl chatController) {
        this.chatController = chatController;
    }

    public void setSystemFeedsHidden(boolean hidden) {
        adapter.setEnabled(hidden);
    }

    public void clear() {
        allItems.clear();
    }

    public void add(DecoratedFeed feed) {
        if (feed != null) {
            allItems.add(feed);
        }
    }

    public void insert(DecoratedFeed feed, int index) {
        allItems.add(index, feed);
    }

    public void remove(DecoratedFeed feed) {
        allItems.remove(feed);
    }

    /**
     * Marks the rows that start a new day. The adapter is redrawn by refresh.
     */
    protected void computeTimeFlags() {
        dayStarts.clear();
        Calendar last = null;
        for (int i = 0; i < allItems.size(); i++) {
            BinderFeed feed = allItems.get(i).getFeed();
            if (feed == null || feed == ChatFeedAdapter.newMessageLine) {
                continue;
            }
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(feed.getTimestamp());
            if (last == null || last.get(Calendar.YEAR) != day.get(Calendar.YEAR)
                    || last.get(Calendar.DAY_OF_YEAR) != day.get(Calendar.DAY_OF_YEAR)) {
                dayStarts.put(i, true);
            }
            last = day;
        }
    }

    public void refresh() {
        computeTimeFlags();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return allItems.size();
    }

    @Override
    public DecoratedFeed getItem(int position) {
        return allItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
            row.setPadding(pad * 2, pad, pad * 2, pad);
            holder = new ViewHolder();
            holder.dateView = new TextView(context);
            holder.dateView.setGravity(Gravity.CENTER_HORIZONTAL);
            holder.actorView = new TextView(context);
            holder.textView = new TextView(context);
            row.addView(holder.dateView);
            row.addView(holder.actorView);
            row.addView(holder.textView);
            row.setTag(holder);
            convertView = row;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DecoratedFeed item = getItem(position);
        BinderFeed feed = item.getFeed();
        if (feed == ChatFeedAdapter.newMessageLine) {
            holder.dateView.setVisibility(View.GONE);
            holder.actorView.setVisibility(View.GONE);
            holder.textView.setText(com.belrazo.mepsdk.R.string.New_Messages);
            holder.textView.setGravity(Gravity.CENTER_HORIZONTAL);
            return convertView;
        }
        holder.textView.setGravity(Gravity.START);
        if (dayStarts.get(position)) {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(DateUtils.formatDateTime(context, feed.getTimestamp(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        } else {
            holder.dateView.setVisibility(View.GONE);
        }
        String actor = feed.hasActor() && feed.getActor2() != null ? feed.getActor2().getName() : null;
        holder.actorView.setVisibility(actor == null ? View.GONE : View.VISIBLE);
        holder.actorView.setText(actor);
        CharSequence text = null;
        // Files added to the chat (200, 201) read the files' names; formatMessage words no file feeds.
        boolean filesAdded = feed.getType() == 200 || feed.getType() == 201;
        if (textProvider != null && !filesAdded) {
            // The first feed of a chat reads who started it and when.
            text = feed.getType() == 100 ? textProvider.getSubtitle(feed) : textProvider.formatMessage(context, item);
        }
        // A chat comment (102) reads its own text; formatMessage words the system feeds only.
        if (feed.getType() == 102 && feed.getBoardComment() != null) {
            text = feed.getBoardComment().getText();
        }
        if (filesAdded) {
            List<String> names = new ArrayList<>();
            for (BinderFile file : feed.getFiles()) {
                names.add(file.getName());
            }
            text = TextUtils.join(", ", names);
        }
        holder.textView.setText(text);
        if (item.getVcard() != null) {
            bindVCard(holder, item, item.getVcard());
        }
        return convertView;
    }

    /**
     * Shows a shared contact card under the row's text.
     */
    void bindVCard(ViewHolder holder, DecoratedFeed feed, VCard vCard) {
        feed.setVcard(vCard);
        if (vCard != null && vCard.getFormattedName() != null) {
            holder.textView.setText(vCard.getFormattedName().getValue());
        }
    }
}
