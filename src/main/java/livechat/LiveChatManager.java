/*
 * Keeps a live-chat status for each routing channel of the organisation and pushes changed
 * LiveChat objects to the client delegate's live-chat listener. subscribe loads the channels,
 * attaches each channel's UserBinder record from the org board, and builds one LiveChat for each
 * channel, keyed by channel id. Later board and channel callbacks update statuses and names. A
 * main-looper handler also re-reads office-hour status every five seconds. cleanup2 undoes all of
 * this and allows another subscribe.
 */
package livechat;

import livechatapi.LiveChat;
import livechatapi.LiveChatStatus;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.binder.model.BinderEntity;
import app.board.AcdBoardSync;
import app.board.ChangeListener;
import app.board.SessionManager;
import app.callback.Callback;
import app.callback.ItemSource;
import app.callback.ProfileInteractorImpl;
import app.callback.RoutingChannelInteractor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveChatManager implements ChangeListener<UserBinder>, ItemSource.Listener {
    private static final String TAG = "LiveChatManager";
    /**
     * Both maps are keyed by BinderEntity.getId(), so a channel and its LiveChat share a key;
     * board records are matched by binder id through findChannel instead.
     */
    private Map<String, BinderEntity> channelsById = new HashMap<>();
    private Map<String, LiveChat> liveChatsById = new HashMap<>();
    private ItemSource channelSource;
    private AcdBoardSync acdBoard;
    /**
     * Guards subscribe against running twice; cleanup2 and a failed channel load reset it.
     */
    private boolean subscribed;
    /**
     * Bound to the main looper, so polling and the notifications it triggers run on the main
     * thread.
     */
    private Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 100 is the office-hours poll. It only reads status while a live-chat
                // listener is registered, but it always schedules the next poll five seconds later
                // until the messages are removed.
                case 100: {
                    EventListener<List<LiveChat>> listener = ((MEPClientDelegate) MepClient.getClientDelegate()).getLiveChatListener();
                    if (listener != null) {
                        Log.v(TAG, "handleMessage: read office hour status");
                        SessionManager.getInstance().getSessionInfo().getOfficeHourStatus(new app.callback.Callback<Integer>() {
                            @Override
                            public void onCompleted(Integer status) {
                                if (liveChatsById != null) {
                                    List<LiveChat> liveChats = new ArrayList<>();
                                    for (BinderEntity channel : channelsById.values()) {
                                        UserBinder acdChannel = channel.getUserBinder();
                                        // Channels whose board status passes
                                        // MepClientInternal.ignoreOfficeStatusCheck are left out
                                        // of this poll and are updated only through board updates.
                                        if(acdChannel != null && MepClientInternal.ignoreOfficeStatusCheck((int) acdChannel.getAcdSrStatus())) {
                                            continue;
                                        }

                                        LiveChat liveChat = liveChatsById.get(channel.getId());
                                        // An office-hour status of 60 overrides every channel.
                                        // Otherwise the channel's own board status is used, or 0
                                        // when no board record is attached. For example, status 3
                                        // with no UserBinder gives routingStatus 0, and with a
                                        // record whose status is 7 it gives 7.
                                        int routingStatus = (status == 60 ? 60
                                                : (acdChannel == null ? 0 : (int) acdChannel.getAcdSrStatus()));
                                        LiveChatStatus liveChatStatus = toLiveChatStatus(routingStatus);
                                        // Only channels that already have a LiveChat and whose
                                        // mapped status differs are changed and reported, so a
                                        // poll with no differences sends no event.
                                        if (liveChat != null && liveChat.getStatus() != liveChatStatus) {
                                            ((LiveChatImpl) liveChat).setStatus(liveChatStatus);
                                            liveChats.add(liveChat);
                                        }
                                    }
                                    if (!liveChats.isEmpty()) {
                                        Log.d(TAG, "Notify callbacks due to office hours changed: liveChats={}", liveChats);
                                        listener.onEvent(liveChats);
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String error) {

                            }
                        });
                    }
                    super.sendEmptyMessageDelayed(100, 5000L);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };
    /**
     * Holder-class idiom: the JVM creates INSTANCE once, on the first getInstance call, under
     * class-initialisation locking.
     */
    private static class InstanceHolder {
        public static final LiveChatManager INSTANCE = new LiveChatManager();
    }

    private LiveChatManager() {}

    public static LiveChatManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Linear scan comparing each channel's binder id with boardId, a different key from the map's
     * id; it returns the first match or null, and TextUtils.equals lets two nulls match.
     */
    private BinderEntity findChannel(String boardId) {
        if (channelsById != null) {
            for (BinderEntity channel : channelsById.values()) {
                if (TextUtils.equals(channel.getBinderId(), boardId)) {
                    return channel;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first enum constant whose getValue() equals routingStatus; a value with no
     * match, such as an unknown code, falls back to MEPLiveChatClosed.
     */
    private static LiveChatStatus toLiveChatStatus(int routingStatus) {
        Log.v(TAG, "toLiveChatStatus: routingStatus={}", routingStatus);
        for (LiveChatStatus status : LiveChatStatus.values()) {
            if(status.getValue() == routingStatus) {
                return status;
            }
        }

        return LiveChatStatus.MEPLiveChatClosed;
    }

    @Override
    public void onCreated2(Collection<UserBinder> changes) {
        Log.d(TAG, "onCreated: ");
        if (changes != null) {
            for (UserBinder acdChannel: changes) {
                BinderEntity channel = findChannel(acdChannel.getBoardId());
                if (channel != null) {
                    channel.setUserBinder(acdChannel);
                }
            }
        }
    }

    @Override
    public void onDeleted2(Collection<UserBinder> changes) {

    }

    @Override
    public void onUpdated2(Collection<UserBinder> changes) {
        Log.d(TAG, "onUpdated: ");

        EventListener<List<LiveChat>> listener = ((MEPClientDelegate) MepClient.getClientDelegate()).getLiveChatListener();
        if (listener != null) {
            List<LiveChat> liveChats = new ArrayList<LiveChat>(3);
            if (changes != null) {
                for (UserBinder acdChannel: changes) {
                    BinderEntity channel = findChannel(acdChannel.getBoardId());
                    if (channel == null) {
                        continue;
                    }

                    LiveChat liveChat = liveChatsById.get(channel.getId());
                    boolean notify = false;
                    // A channel without a LiveChat gets one that is reported as new. An existing
                    // one is updated if its status is unset, or if its value is not 60 and differs
                    // from the board's. Once a LiveChat holds status 60, board updates leave it
                    // alone and only the office-hours poll can change it.
                    if (liveChat == null) {
                        liveChat = new LiveChatImpl();
                        ((LiveChatImpl) liveChat).setName(channel.getName());
                        ((LiveChatImpl) liveChat).setStatus(toLiveChatStatus((int) acdChannel.getAcdSrStatus()));
                        liveChatsById.put(channel.getId(), liveChat);
                        notify = true;
                    } else if (liveChat.getStatus() == null
                        || (liveChat.getStatus().getValue() != 60 && liveChat.getStatus().getValue() != (int) acdChannel.getAcdSrStatus())) {
                        ((LiveChatImpl) liveChat).setStatus(toLiveChatStatus((int) acdChannel.getAcdSrStatus()));
                        notify = true;
                    }

                    if (notify) {
                        Log.d(TAG, "onUpdated: status changed");
                        liveChats.add(liveChat);
                    }
                }
            }
            if (!liveChats.isEmpty()) {
                Log.d(TAG, "Notify callbacks due to routing status changed, liveChats={}", liveChats);
                listener.onEvent(liveChats);
            }
        }
    }

    @Override
    public void onItemsRemoved(List<BinderEntity> acdChannels) {
        Log.d(TAG, "onACDChannelDeleted: ");
        if (acdChannels != null) {
            for (BinderEntity channel : acdChannels) {
                channelsById.remove(channel.getId());
            }
        }
    }

    @Override
    public void onItemsLoaded(List<BinderEntity> acdChannels) {
        Log.d(TAG, "onACDChannelCreated: ");
        if (acdChannels != null) {
            for (BinderEntity channel: acdChannels) {
                channelsById.put(channel.getId(), channel);
            }
        }
    }

    @Override
    public void onItemsUpdated(List<BinderEntity> acdChannels) {
        Log.d(TAG, "onACDChannelUpdated: ");
        EventListener<List<LiveChat>> listener = ((MEPClientDelegate) MepClient.getClientDelegate()).getLiveChatListener();
        if (listener != null) {
            List<LiveChat> liveChats = new ArrayList<LiveChat>(3);
            if (acdChannels != null) {
                for (BinderEntity channel: acdChannels) {
                    LiveChat liveChat = liveChatsById.get(channel.getId());
                    boolean notify = false;
                    if (liveChat == null) {
                        liveChat = new LiveChatImpl();
                        ((LiveChatImpl) liveChat).setName(channel.getName());
                        liveChatsById.put(channel.getId(), liveChat);
                        notify = true;
                    } else if (!TextUtils.equals(liveChat.getName(), channel.getName())) {
                        ((LiveChatImpl) liveChat).setName(channel.getName());
                        notify = true;
                    }

                    if (notify) {
                        Log.d(TAG, "onACDChannelUpdated: name changed");
                        liveChats.add(liveChat);
                    }
                }
            }

            if (!liveChats.isEmpty()) {
                Log.d(TAG, "Notify callbacks due to name changed, liveChats={}", liveChats);
                listener.onEvent(liveChats);
            }
        }
    }

    /**
     * Unsubscribes from the channel source and the board and removes every pending handler
     * message, since a null token matches all of them. Clearing both maps and the flag lets
     * subscribe start over.
     */
    public void cleanup2() {
        Log.d(TAG, "cleanup: ");
        if (channelSource != null) {
            channelSource.cleanup();
            channelSource = null;
        }

        if (acdBoard != null) {
            acdBoard.removeListener(this);
            acdBoard = null;
        }

        refreshHandler.removeCallbacksAndMessages(null);
        channelsById.clear();
        liveChatsById.clear();
        subscribed = false;
    }

    public void subscribe() {
        // Repeated calls are ignored until cleanup2 runs or the channel load fails.
        if (subscribed) {
            Log.w(TAG, "subscribe: already subscribed!");
            return;
        }

        Log.d(TAG, "subscribe: ");
        subscribed = true;
        // Maps are reset up front, so entries from an earlier subscription never mix with the new
        // load.
        channelsById.clear();
        liveChatsById.clear();
        // The watcher is created and pointed at the current org only once; later subscribes reuse
        // it and only reload.
        if (channelSource == null) {
            channelSource = new RoutingChannelInteractor();
            channelSource.watchItems(ProfileInteractorImpl.getInstance().getOrgId(), this);
        }

        // On success channels are indexed first and then board records are attached. Only after
        // that is each LiveChat built, so its starting status reflects the record: the mapped
        // board status, or MEPLiveChatClosed when a channel has no record. A null list leaves the
        // maps empty while subscribed stays true.
        channelSource.loadItems(new Callback<List<BinderEntity>>() {
            @Override
            public void onCompleted(List<BinderEntity> channels) {
                if (channels != null) {
                    for (BinderEntity channel : channels) {
                        channelsById.put(channel.getId(), channel);
                    }

                    // The org board is looked up once and kept; this listener is added on each
                    // successful load.
                    if (acdBoard == null) {
                        acdBoard = SessionManager.getInstance().getOrgManager();
                    }
                    acdBoard.addListener(LiveChatManager.this);
                    Log.d(TAG, "subscribe: associated ACD board with channel");

                    List<UserBinder> acdChannels = acdBoard.retrieve();
                    if (acdChannels != null) {
                        for (UserBinder acdChannel: acdChannels) {
                            BinderEntity channel = findChannel(acdChannel.getBoardId());
                            if (channel != null) {
                                channel.setUserBinder(acdChannel);
                            }
                        }
                    }

                    for (BinderEntity userChannel : channelsById.values()) {
                        LiveChat liveChat = new LiveChatImpl();
                        ((LiveChatImpl) liveChat).setName(userChannel.getName());
                        UserBinder acdChannel = userChannel.getUserBinder();
                        if (acdChannel != null) {
                            ((LiveChatImpl) liveChat).setStatus(toLiveChatStatus((int) acdChannel.getAcdSrStatus()));
                        } else {
                            ((LiveChatImpl) liveChat).setStatus(LiveChatStatus.MEPLiveChatClosed);
                        }
                        liveChatsById.put(userChannel.getId(), liveChat);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                Log.d(TAG, "subscribe: failed to load channels, errorCode={}", errorCode);
                subscribed = false;
            }
        });
        // Polling is restarted right after the load is requested, without waiting for its result;
        // removing pending 100 messages first keeps a single poll chain running.
        refreshHandler.removeMessages(100);
        refreshHandler.sendEmptyMessageDelayed(100, 5000L);
    }
}
