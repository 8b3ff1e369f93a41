/*
 * Tracks the user's subscription boards as a list subscription and loads quick-link feeds from
 * them. fetchFeeds2 loads one board's feeds: it reuses a feed loader if one exists, and otherwise
 * fetches the board first through a BinderRepository. That repository's success handler creates
 * the loader, registers it in feedLoaders and forwards later feed changes to feedListeners.
 * fetchAllFeeds runs fetchFeeds2 for every cached subscription and reports the combined result
 * once each has answered. Both fetch paths return nothing when the session's group lacks channel
 * subscriptions, and reset tears down every fetch task and loader.
 */
package app.board;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

import app.binder.model.Group2;
import app.board.helpers.BoardSettingsUtils;
import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.callback.BinderService;
import app.callback.Callback;
import app.callback.FeedServiceImpl;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import api.ResponseData;

import meeting.sdk.BinderSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public final class SubscriptionFeedCache extends ListSubscription<UserBinder> {
    private static final String TAG = "v";
    /**
     * Board repositories started by startFetchTask, keyed by board id and kept so that reset can
     * clean them up.
     */
    private Map<String, BinderApi2> pendingFetchTasks = new HashMap();
    /**
     * Feed loaders keyed by board id. Once a board has one, fetchFeeds2 reloads from it instead of
     * fetching the board again.
     */
    Map<String, BinderService> feedLoaders = new HashMap();
    /**
     * Receives the feed add, change and remove events from every loader created here.
     */
    final Set<SubscriptionFeedListener> feedListeners = new ArraySet<>();

    public interface SubscriptionFeedListener {
        void onAdded(List<BinderFeed> list);

        void onChanged(List<BinderFeed> list);

        void onRemoved(List<BinderFeed> list);
    }

    public SubscriptionFeedCache(@NonNull BinderSdk client2) {
        super(client2, client2.getServerUrl(), "subscription_boards");
    }

    final List<BinderFeed> filterQuickLinks(Collection<BinderFeed> collection) {
        // Returns only the quick-link feeds, and a null collection gives an empty list.
        List<BinderFeed> result = new ArrayList<>(3);
        if (collection != null) {
            for (BinderFeed feed : collection) {
                if (isQuickLink(feed)) {
                    result.add(feed);
                }
            }
        }
        return result;
    }

    // A feed is a quick link when its rich text holds a "card" object of type "quicklink".
    private boolean isQuickLink(BinderFeed feed) {
        if (feed == null || feed.getBoardComment() == null) {
            return false;
        }
        String richText = feed.getBoardComment().getRichText();
        Log.d(TAG, "isQuickLink: richText={}", richText);
        if (TextUtils.isEmpty(richText)) {
            return false;
        }
        try {
            // For example, rich text {"card":{"type":"quicklink"}} passes. Text that is not a JSON
            // object lands in the catch below and returns false.
            JSONObject card = new JSONObject(richText).optJSONObject("card");
            Log.d(TAG, "parseQuickLink: card={}", card);
            if (card == null || !"quicklink".equals(card.optString("type"))) {
                return false;
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Handles the board fetch started by startFetchTask. On success it sets up a feed loader for
     * the board and loads its feeds; on failure it passes the error to the caller's callback.
     */
    class SubscriptionFetchCallback extends BinderApi2.BinderEventListenerAdapter {
        final Binder2 binder;
        final Callback callback;

        SubscriptionFetchCallback(Binder2 binder2, Callback callback2) {
            this.binder = binder2;
            this.callback = callback2;
        }

        @Override
        public void onBinderLoadSuccess(boolean isOnline) {
            // Creates one loader per board. Its listener relays feed events to every registered
            // SubscriptionFeedListener, and the loader is stored in feedLoaders below so that
            // later fetches for the board reuse it.
            BinderService service = new FeedServiceImpl();
            service.registerListener(this.binder, new BinderService.NoOpBinderListener() {
                @Override
                public void onBindersAdded(List<BinderFeed> list) {
                    for (SubscriptionFeedListener listener : SubscriptionFeedCache.this.feedListeners) {
                        listener.onChanged(list);
                    }
                }

                @Override
                public void onBindersUpdated(List<BinderFeed> list) {
                    for (SubscriptionFeedListener listener : SubscriptionFeedCache.this.feedListeners) {
                        listener.onAdded(list);
                    }
                }

                @Override
                public void onBindersRemoved(List<BinderFeed> list) {
                    for (SubscriptionFeedListener listener : SubscriptionFeedCache.this.feedListeners) {
                        listener.onRemoved(list);
                    }
                }
            });
            service.loadAllBinders(null);
            // Loads from position 0 with a size of Integer.MAX_VALUE. The result reaches the
            // caller reduced to quick links.
            service.loadBinderPage(0L, Integer.MAX_VALUE, null, new Callback<Collection<BinderFeed>>() {
                @Override
                public void onCompleted(Collection<BinderFeed> result) {
                    if (SubscriptionFetchCallback.this.callback != null) {
                        SubscriptionFetchCallback.this.callback.onCompleted(SubscriptionFeedCache.this.filterQuickLinks(result));
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (SubscriptionFetchCallback.this.callback != null) {
                        SubscriptionFetchCallback.this.callback.onError(errCode, errMsg);
                    }
                }
            });
            // Stored under the board id, the same key that fetchFeeds2 looks up, so the next fetch
            // for this board takes the reuse path.
            SubscriptionFeedCache.this.feedLoaders.put(this.binder.getObjectId(), service);
        }

        @Override
        public void onError2(int errCode, String errMsg) {
            Callback callback = this.callback;
            if (callback != null) {
                callback.onError(errCode, errMsg);
            }
        }
    }

    private void startFetchTask(Binder2 binder, Callback<List<BinderFeed>> callback) {
        // Fetches the board's info, and SubscriptionFetchCallback takes over when it loads. The
        // repository is kept in pendingFetchTasks so that reset can clean it up.
        BinderApi2 binderRepo = new BinderRepository();
        binderRepo.addEventListener(new SubscriptionFetchCallback(binder, callback));
        binderRepo.fetchBinderInfo(binder.getObjectId(), null);
        this.pendingFetchTasks.put(binder.getObjectId(), binderRepo);
    }

    @Override
    protected void reset() {
        // Cleans up every pending board fetch and every feed loader, then drops them along with
        // all feed listeners. A later fetchFeeds2 therefore starts again from a fresh board fetch.
        super.reset();
        Iterator<Map.Entry<String, BinderApi2>> taskIterator = this.pendingFetchTasks.entrySet().iterator();
        while (taskIterator.hasNext()) {
            taskIterator.next().getValue().cleanup();
        }
        this.pendingFetchTasks.clear();
        Iterator<Map.Entry<String, BinderService>> loaderIterator = this.feedLoaders.entrySet().iterator();
        while (loaderIterator.hasNext()) {
            loaderIterator.next().getValue().cleanup();
        }
        this.feedLoaders.clear();
        this.feedListeners.clear();
    }

    @Override
    protected Collection<UserBinder> convertItems(@NonNull Collection<ResponseData> messages) {
        final Collection<UserBinder> list = new ArrayList<>();
        for (ResponseData data2 : messages) {
            String id = data2.getString("id");
            UserBinder item = new UserBinder(this.binderId, id);
            if (!BoardSettingsUtils.isGenericChannelBoard(item)) {
                list.add(item);
            }
        }
        return list;
    }

    @Override
    protected void splitChanges(@NonNull Collection<ResponseData> messages, @NonNull Collection<UserBinder> list, @NonNull Collection<UserBinder> list2, @NonNull Collection<UserBinder> list3) {
        for (ResponseData data2 : messages) {
            String id = data2.getString("id");
            UserBinder item = new UserBinder(this.binderId, id);
            if (!BoardSettingsUtils.isGenericChannelBoard(item)) {
                String operatorType = data2.getString("operation");
                if ("ADD".equals(operatorType) || "UPDATE".equals(operatorType)) {
                    if (this.items.contains(item)) {
                        list2.add(item);
                    } else {
                        this.items.add(item);
                        list.add(item);
                    }
                } else if ("DELETE".equals(operatorType)) {
                    Iterator<UserBinder> iterator = this.items.iterator();
                    while (iterator.hasNext()) {
                        UserBinder binder2 = iterator.next();
                        if (item.equals(binder2)) {
                            iterator.remove();
                            list3.add(binder2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Answers an empty list at once when the group does not allow channel subscriptions.
     * Otherwise, a board with a stored loader reloads from it. A board without one goes through
     * startFetchTask, which answers the callback after the board loads.
     */
    public void fetchFeeds2(UserBinder binder, Callback<List<BinderFeed>> callback) {
        Log.d(TAG, "fetchFeeds(), userBinder={}", binder);
        Group2 group = SessionManager.getInstance().getSessionInfo().getGroup();
        if (group == null || !group.isChannelSubscriptionEnabled()) {
            if (callback != null) {
                callback.onCompleted(Collections.emptyList());
            }
            return;
        }
        BinderService binderSvc = this.feedLoaders.get(binder.getBoardId());
        if (binderSvc != null) {
            binderSvc.loadBinderPage(0L, Integer.MAX_VALUE, null, new Callback<Collection<BinderFeed>>() {
                @Override
                public void onCompleted(Collection<BinderFeed> result) {
                    if (callback != null) {
                        callback.onCompleted(SubscriptionFeedCache.this.filterQuickLinks(result));
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (callback != null) {
                        callback.onError(errCode, errMsg);
                    }
                }
            });
            return;
        }
        // The board id is carried as the object id, which is the key used for both
        // pendingFetchTasks and feedLoaders.
        Binder2 subBinder = new Binder2();
        subBinder.setObjectId(binder.getBoardId());
        startFetchTask(subBinder, callback);
    }

    public void fetchAllFeeds(Callback<List<BinderFeed>> callback) {
        Group2 group = SessionManager.getInstance().getSessionInfo().getGroup();
        if (group == null || !group.isChannelSubscriptionEnabled()) {
            if (callback != null) {
                callback.onCompleted(Collections.emptyList());
            }
            return;
        }
        // When there are no cached subscriptions, the result is empty right away, with no fetch
        // started.
        List<UserBinder> array = retrieve();
        if (array == null || array.isEmpty()) {
            if (callback != null) {
                callback.onCompleted(Collections.emptyList());
            }
            return;
        }
        // The latch is used only as a counter of outstanding boards and is never awaited. The call
        // that brings it to zero delivers the merged list. For example, with three boards the
        // callback fires on the third answer, whatever order the answers arrive in.
        final CountDownLatch latch = new CountDownLatch(array.size());
        final List<BinderFeed> feeds = new ArrayList<>(3);
        Log.d(TAG, "fetchFeeds(), subscriptions size={}", Integer.valueOf(array.size()));
        for (UserBinder binder : array) {
            // Failed fetches still count down, so the callback gets whatever feeds were collected.
            fetchFeeds2(binder, new Callback<List<BinderFeed>>() {
                @Override
                public void onCompleted(List<BinderFeed> result) {
                    Log.d(SubscriptionFeedCache.TAG, "fetchFeeds() onCompleted, feed size={}", Integer.valueOf(result.size()));
                    feeds.addAll(result);
                    latch.countDown();
                    if (latch.getCount() == 0 && callback != null) {
                        callback.onCompleted(feeds);
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(SubscriptionFeedCache.TAG, "fetchFeeds: count={}, errorCode={}, message={}", Long.valueOf(latch.getCount()), Integer.valueOf(errCode), errMsg);
                    latch.countDown();
                    if (latch.getCount() == 0 && callback != null) {
                        callback.onCompleted(feeds);
                    }
                }
            });
        }
    }

    public void addListener(SubscriptionFeedListener listener) {
        // Listeners are held in a set, so adding the same one twice has no extra effect, and reset
        // removes them all.
        this.feedListeners.add(listener);
    }

    public void removeListener(SubscriptionFeedListener listener) {
        this.feedListeners.remove(listener);
    }
}
