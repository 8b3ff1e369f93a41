/*
 * Turns a list of feed entries into RecyclerView rows, with an optional single header row in
 * front. Each feed's type code is mapped to a view-type number by getViewTypeFor.
 * onCreateViewHolder inflates a layout for that number and builds a FeedItemViewHolder, passing it
 * this adapter. Play and attachment clicks come back through the ItemActionListener methods and
 * are forwarded to the OnFlowActionListener together with the payload. List index i always appears
 * at adapter position i + headerCount, and every insert, remove or change notification uses that
 * shifted position.
 */
package app.binder.files;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.ui.widget.ClickableViewHolder;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.util.FeedMessageHelper;
import chat.feed.DecoratedFeed;

public class FlowAdapter extends RecyclerView.Adapter<ClickableViewHolder> implements FeedItemViewHolder.ItemActionListener {
    protected final static String TAG = "g";
    /**
     * Passed unchanged to every FeedItemViewHolder created by this adapter.
     */
    private final boolean compact;
    /**
     * Zero means onBindViewHolder leaves the holder's own line limit untouched.
     */
    private int maxLines;
    /**
     * Null means onBindViewHolder leaves the holder's own ellipsizing untouched.
     */
    private TextUtils.TruncateAt ellipsize;
    private boolean hasHeader = false;
    private int headerCount = 0;
    /**
     * Holds the header holder given to setHeader; onCreateViewHolder returns this same instance
     * for view type 101 instead of inflating a layout.
     */
    private ClickableViewHolder footerHolder;
    /**
     * Null until the first addAll, remove or update call, or until setItems is called; index i is
     * shown at position i + headerCount.
     */
    private List<DecoratedFeed> items;
    private Object payload;
    /**
     * When true, new holders receive headerCount as their position offset; when false they receive
     * 0.
     */
    private boolean offsetByHeader = true;

    private OnFlowActionListener listener;
    public FlowAdapter(OnFlowActionListener listener) {
        this(listener, false);
    }
    public FlowAdapter(OnFlowActionListener listener, boolean compact) {
        super();
        // Stable ids are off, so RecyclerView tracks rows only by position and the notify calls
        // below.
        super.setHasStableIds(false);
        this.listener = listener;
        this.compact = compact;
    }

    // View types: 101 header, 102 text message, 103 audio message, 104 attachment,
    // 105 operation, 106 clip, 107-110 transaction info.
    public static int getViewTypeFor(BinderFeed feed) {
        // Comment feeds (types 102, 260 and 605) become 103 when their message carries media and
        // 102 otherwise. Attachment feeds become 105 once their attachment is deleted; for
        // example, 606 with a deleted attachment gives 105, not 104. Unknown types fall back to
        // 102. The value 106 is never returned here.
        int viewType = 102;
        int dataViewType = feed.getType();
        Log.i(TAG, "getDataViewType: feedType = " + dataViewType);
        switch (dataViewType) {
            case 102:
                if (isSignable(feed.getBoardComment())) {
                    viewType = 103;
                } else {
                    viewType = 102;
                }
                break;
            case 260:
                if (isSignable(feed.getPageComment())) {
                    viewType = 103;
                } else {
                    viewType = 102;
                }
                break;
            case 605:
                if (isSignable(feed.getTodoComment())) {
                    viewType = 103;
                } else {
                    viewType = 102;
                }
                break;
            case 104:
            case 230:
            case 240:
            case 250:
            case 262:
            case 270:
            case 271:
            case 272:
            case 611:
            case 800:
            case 801:
            case 802:
            case 803:
            case 804:
            case 805:
            case 806:
                viewType = 105;
                break;
            case 606:
                if (feed.isTodoAttachmentDeleted()) {
                    viewType = 105;
                } else {
                    viewType = 104;
                }
                break;
            case 1206:
                if (feed.isSignatureAttachmentDeleted()) {
                    viewType = 105;
                } else {
                    viewType = 104;
                }
                break;
            case 1231:
                if (feed.isTransactionAttachmentDeleted()) {
                    viewType = 105;
                } else {
                    viewType = 104;
                }
                break;
            case 600:
            case 601:
            case 602:
            case 603:
            case 604:
            case 607:
            case 608:
            case 609:
            case 610:
                viewType = 108;
                break;
            case 1200:
            case 1201:
            case 1202:
            case 1204:
            case 1205:
            case 1207:
            case 1208:
                viewType = 109;
                break;
            case 1222:
            case 1225:
            case 1227:
            case 1229:
            case 1230:
            case 1232:
                viewType = 107;
                break;
            case 1302:
            case 1331:
                viewType = 110;
                break;
            default:
                viewType = 102;
                break;
        }
        return viewType;
    }
    private static boolean isSignable(BinderMessage message) {
        // A null message counts as not having media, so the feed is shown as a text row.
        return  message != null && message.hasMedia();
    }
    @Override
    public int getItemCount() {
        return countItems();
    }

    protected int countItems() {
        // With no list yet, only the header row, if there is one, is counted.
        return items != null ? (items.size() + headerCount) : headerCount;
    }

    @Override
    public void onPlayClick(View v, DecoratedFeed item) {
        if (listener != null) {
            listener.onFlowAction(FlowAction.AUDIO, item, v, this.payload);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 102;
        // Position 0 is the header only when one is set; otherwise position 0 maps to the first
        // item.
        if (hasHeader && position == 0) {
            viewType = 101;
        } else {
            // getItem returns null for positions outside the list, and those positions fall back
            // to the text type.
            if (getItem(position) != null) {
                viewType = getViewTypeFor(getItem(position).getFeed());
            } else {
                viewType = 102;
            }
        }
        return viewType;
    }

    @Override
    public void onAttachmentClick(View v, DecoratedFeed item) {
        if(listener != null) {
            listener.onFlowAction(FlowAction.ATTACHMENT, item, v, this.payload);
        }
    }

    public void addAll(List<BinderFeed> items) {
        // The list is created even when the argument is null, so later calls see an empty list
        // rather than null.
        if (this.items == null) {
            this.items = new ArrayList<DecoratedFeed>();
        }
        if (items == null) return;

        // Takes the first feed of type 1200 in this batch only; it stays null if the batch has
        // none.
        BinderFeed signatureCreated = null;
        for (BinderFeed item : items) {
            if (item.getType() == 1200) {
                signatureCreated = item;
                break;
            }
        }

        for (BinderFeed feed : items) {
            if (!FeedMessageHelper.isDisplayable(feed)) {
                Log.w(TAG, "addAll: not supported feed type: {}", feed.getType());
                continue;
            }
            // Feeds that the helper matches against the type-1200 feed found above are skipped as
            // well as non-displayable ones.
            if (FeedMessageHelper.isSignatureCompleted(signatureCreated, feed)) {
                Log.w(TAG, "addAll: signature created feed is not supported!");
                continue;
            }
            int index = this.items.size();
            this.items.add(index, DecoratedFeed.create(feed));
            // Each insert is announced separately; with a header and 5 items already present, the
            // next feed is added at index 5 and notified at position 6.
            notifyItemInserted(index + headerCount);
        }
    }

    protected DecoratedFeed getItem(int position) {
        if (items == null || items.isEmpty()) return null;
        // Header positions and positions past the end yield null; e.g. with a header, position 3
        // returns items[2].
        if (position < headerCount || position >= items.size() + headerCount) return null;
        return (DecoratedFeed)items.get(position - headerCount);
    }

    public DecoratedFeed getNextItem(DecoratedFeed current) {
        if (items == null || items.size() == 0) return null;
        if (current == null)
            return null;
        int count = items.size();
        for (int i = 0; i < count; i++) {
            // Compares by reference, so a different object holding the same feed is not found.
            if (current == items.get(i)) {
                if (i == count -1)
                    return null;
                // Returns a list neighbour with no header offset; null when current is last or
                // absent.
                return items.get(i + 1);
            }
        }
        return null;
    }

    public int indexOf(DecoratedFeed current) {
        if (current == null || items == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == current ||
                    TextUtils.equals(items.get(i).getFeed().getId(), current.getFeed().getId())) {
                return i + headerCount;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(ClickableViewHolder holder, int position) {
        // Each setting is applied only when it has been set, by casting the holder to
        // FeedItemViewHolder.
        if (maxLines != 0) {
            ((FeedItemViewHolder) holder).setMaxLines(maxLines);
        }
        if (ellipsize != null) {
            ((FeedItemViewHolder)holder).setEllipsize(ellipsize);
        }
        holder.onBindItem(position);
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View itemView = null;
        if (viewType == 101) {
            return footerHolder;
        }
        switch (viewType) {
            case 102:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_flow_text_message, parent, false);
                break;
            case 103:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_flow_audio_message, parent, false);
                break;

            case 104:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_flow_attachment, parent, false);
                break;
            case 107:
            case 108:
            case 109:
            case 110:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_flow_transaction_info, parent, false);
                break;
            case 106:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_flow_clip, parent, false);
                break;
            case 105:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mx_item_flow_operation, parent, false);
                break;
            default:
                break;
        }
        // Unless offsetting is turned off, the holder is given headerCount so it can map its
        // adapter position back to a list index.
        return new FeedItemViewHolder(itemView, this, this, viewType, offsetByHeader ? headerCount : 0, compact);
    }
    /*************************FeedList Operations*****************************/
    public void remove(BinderFeed feed) {
        // Items are matched by feed id; only the first match is removed, and its header-shifted
        // position is notified.
        if (this.items == null) {
            this.items = new ArrayList<DecoratedFeed>();
        }
        if (feed == null) return;
        for (int i = 0; i < items.size(); i++) {
            DecoratedFeed item = items.get(i);
            if (item.getFeed().getId().equals(feed.getId())) {
                items.remove(item);
                notifyItemRemoved(i + headerCount);
                break;
            }
        }
    }

    public void setHeader(ClickableViewHolder header) {
        // A null header removes the header row; at most one header is supported.
        headerCount = header != null? 1:0;
        hasHeader = headerCount != 0;
        footerHolder = header;
    }

    public void update(BinderFeed feed) {
        if (this.items == null) {
            this.items = new ArrayList<DecoratedFeed>();
        }
        if (feed == null) return;
        for (int i = 0; i < items.size(); i++) {
            // Only the redraw is requested; the stored DecoratedFeed is kept. An id that is not in
            // the list does nothing.
            if (items.get(i).getFeed().getId().equals(feed.getId())) {
                notifyItemChanged(i + headerCount);
                return;
            }
        }
    }

    public void setItems(List<DecoratedFeed> items) {
        // The list is kept by reference, so later addAll and remove calls change the caller's
        // list. No change is notified here.
        this.items = items;
    }

    public void setOffsetByHeader(boolean offset) {
        // Only holders created after this call see the new setting.
        offsetByHeader = offset;
    }
    /**
     * Receives the action, the item, the clicked view and the adapter's payload.
     */
    public interface OnFlowActionListener {
        void onFlowAction(FlowAction action, DecoratedFeed feed, View view, Object payload);
    }
    /**
     * The shown adapter sends only AUDIO and ATTACHMENT.
     */
    public enum FlowAction {
        AUDIO,
        MXBUTTON,
        ATTACHMENT,
        DECLINE_SIGN,
        SIGN
    }
}
