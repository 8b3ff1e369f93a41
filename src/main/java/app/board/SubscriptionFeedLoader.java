/*
 * Keeps the subscribed board list, built by ListSubscription from server responses, limited to
 * generic channel boards, and loads their feeds on demand. For a board with no cached feed
 * service, fetchBinderFeeds calls subscribeBoard, which fetches board info. BoardFetchCallback
 * then creates a feed service and caches it in feedStores. Later requests reuse that cached
 * service. fetchAllFeeds runs fetchBinderFeeds for each listed board and merges the filtered
 * results, and reset releases all fetchers, services and listeners.
 */
package app.board;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

import app.binder.model.Group2;
import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.callback.BinderService;
import app.callback.Callback;
import app.board.helpers.BoardSettingsUtils;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import meeting.sdk.BinderSdk;

import api.ResponseData;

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

public final class SubscriptionFeedLoader extends ListSubscription<UserBinder>
{
	private static final String TAG = "g";

	/**
	 * Maps a board id to its info fetcher. An entry is removed when the fetch fails and all
	 * entries are cleared on reset.
	 */
	Map<String, BinderApi2> pendingFetches = new HashMap<>();
	/**
	 * Maps a board id to the feed service created after a successful fetch. When an id is present
	 * here, fetchBinderFeeds skips the info fetch.
	 */
	Map<String, BinderService> feedStores = new HashMap<>();
	/**
	 * One set shared by every ListenerNotifier, so events from any board reach all listeners.
	 */
	final Set<FeedListener> listeners2 = new ArraySet<>();
	/**
	 * Holds the state of the latest fetchAllFeeds run. Each call replaces the latch and clears the
	 * merged list.
	 */
	private CountDownLatch loadLatch;
	private List<BinderFeed> mergedFeeds = new ArrayList<>(3);

	private void subscribeBoard(final Binder2 ref, final Callback<List<BinderFeed>> callback)
	{
		final String id = ref.getObjectId();
		BinderApi2 fetcher = pendingFetches.get(id);
		if (fetcher == null) {
			fetcher = new BinderRepository();
			fetcher.addEventListener(new BoardFetchCallback(this, ref, callback, id));
			fetcher.fetchBinderInfo(id, null);
			// Recording the fetcher lets a second request for the same board, made while this
			// fetch runs, attach to it instead of starting another.
			pendingFetches.put(id, fetcher);
		} else {
			// The fetcher holds one listener, so this callback replaces the earlier caller's.
			fetcher.addEventListener(new BoardFetchCallback(this, ref, callback, id));
		}
	}

	final List<BinderFeed> filterGeneralFeeds(Collection<BinderFeed> items)
	{
		// Returns a new list in input order, empty when the input is null.
		List<BinderFeed> filtered = new ArrayList<>(3);
		if (items != null) {
			for (BinderFeed feed : items) {
				if (isGeneralFeed(feed)) {
					filtered.add(feed);
				}
			}
		}
		return filtered;
	}

	// A feed is "general" when its comment's rich text is JSON holding a card of type "general".
	private boolean isGeneralFeed(BinderFeed feed)
	{
		// Stays false when there is no comment, the text is empty, the card or type is missing, or
		// parsing throws. For example, {"card":{"type":"general"}} gives true, while {"card":{}}
		// gives "" from optString and so false.
		boolean generalFeed = false;
		if (feed != null && feed.getBoardComment() != null) {
			BinderMessage message = feed.getBoardComment();
			if (message != null) {
				String richText = message.getRichText();
				Log.d(TAG, "isGeneralFeed: richText={}", richText);
				if (!TextUtils.isEmpty(richText)) {
					try {
						JSONObject object = new JSONObject(richText);
						JSONObject card = object.optJSONObject("card");
						Log.d(TAG, "parseGeneralFeed: card={}", card);
						if (card != null) {
							String type = card.optString("type");
							if ("general".equals(type)) {
								generalFeed = true;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return generalFeed;
	}

	public SubscriptionFeedLoader(@NonNull BinderSdk binderSdk)
	{
		super(binderSdk, binderSdk.getServerUrl(), "subscription_boards");
	}

	@Override
	protected void reset()
	{
		// Each fetcher and feed service is cleaned up before its map is cleared, because after
		// clearing the loader holds no reference to them.
		super.reset();
		Iterator<Map.Entry<String, BinderApi2>> fetchIterator = pendingFetches.entrySet().iterator();
		while (fetchIterator.hasNext()) {
			Map.Entry<String, BinderApi2> next = fetchIterator.next();
			next.getValue().cleanup();
		}
		pendingFetches.clear();
		Iterator<Map.Entry<String, BinderService>> loaderIterator = feedStores.entrySet().iterator();
		while (loaderIterator.hasNext()) {
			Map.Entry<String, BinderService> next = loaderIterator.next();
			next.getValue().cleanup();
		}
		feedStores.clear();
		// Listeners are dropped as well, so they must be added again after a reset.
		listeners2.clear();
	}

	@Override
	protected Collection<UserBinder> convertItems(@NonNull Collection<ResponseData> responses)
	{
		// Each response's "id" is paired with the inherited binderId. Boards that are not generic
		// channel boards are dropped without notice.
		Collection<UserBinder> items = new ArrayList<UserBinder>();
		for (ResponseData info : responses) {
			String boardId = info.getString("id");
			UserBinder binder = new UserBinder(binderId, boardId);
			if (BoardSettingsUtils.isGenericChannelBoard(binder)) {
				items.add(binder);
			}
		}
		return items;
	}

	@Override
	protected void splitChanges(@NonNull Collection<ResponseData> responses, @NonNull Collection<UserBinder> added, @NonNull Collection<UserBinder> updated, @NonNull Collection<UserBinder> deleted)
	{
		// ADD and UPDATE are both treated as an upsert. A board already in items, matched by
		// equals, goes to updated; otherwise it is appended to items and to added. DELETE removes
		// every equal entry, duplicates included. Any other operation is ignored.
		UserBinder changedItem = null;
		for (ResponseData info : responses) {
			String boardId = info.getString("id");
			changedItem = new UserBinder(binderId, boardId);
			if (BoardSettingsUtils.isGenericChannelBoard(changedItem)) {
				String action = info.getString("operation");
				if ("ADD".equals(action) || "UPDATE".equals(action)) {
					if (items.contains(changedItem)) {
						updated.add(changedItem);
					} else {
						items.add(changedItem);
						added.add(changedItem);
					}
				} else if ("DELETE".equals(action)) {
					Iterator<UserBinder> iterator = items.iterator();
					while (iterator.hasNext()) {
						UserBinder item = iterator.next();
						if (changedItem.equals(item)) {
							iterator.remove();
							deleted.add(item);
						}
					}
				}
			}
		}
	}

	public void fetchBinderFeeds(UserBinder binder, final Callback<List<BinderFeed>> callback) {
		// Feeds are served only when the session group has channel subscription enabled; otherwise
		// the callback gets an empty list.
		Group2 group = SessionManager.getInstance().getSessionInfo().getGroup();
		if (group != null && group.isChannelSubscriptionEnabled()) {
			final BinderService feedStore = feedStores.get(binder.getBoardId());
			if (feedStore != null) {
				// A cached service reloads the whole page and filters it again on each call.
				feedStore.loadBinderPage(0L, Integer.MAX_VALUE, null, new Callback<Collection<BinderFeed>>() {

					@Override
					public void onCompleted(Collection<BinderFeed> items) {
						if (callback != null) {
							callback.onCompleted(filterGeneralFeeds(items));
						}
					}

					@Override
					public void onError(int code, String error) {
						if (callback != null) {
							callback.onError(code, error);
						}
					}
				});
			} else {
				// A minimal Binder2 carrying only the board id is enough to start the info fetch.
				Binder2 ref = new Binder2();
				ref.setObjectId(binder.getBoardId());
				subscribeBoard(ref, callback);
			}
		} else if (callback != null) {
			callback.onCompleted(Collections.<BinderFeed>emptyList());
		}
	}

	public void fetchAllFeeds(final Callback<List<BinderFeed>> callback)
	{
		Group2 group = SessionManager.getInstance().getSessionInfo().getGroup();
		if (group != null && group.isChannelSubscriptionEnabled()) {
			// Example: with 3 boards where one fails, the latch counts 3 to 2 to 1 to 0. The
			// callback fires once, with the feeds of the two that succeeded.
			List<UserBinder> displayedBinders = retrieve();
			if (displayedBinders != null && !displayedBinders.isEmpty()) {
				// The merged result is delivered once every board has answered, failures included.
				loadLatch = new CountDownLatch(displayedBinders.size());
				mergedFeeds.clear();
				for (UserBinder requiredBinder : displayedBinders) {
					fetchBinderFeeds(requiredBinder, new Callback<List<BinderFeed>>() {

						@Override
						public void onCompleted(List<BinderFeed> result) {
							mergedFeeds.addAll(result);
							loadLatch.countDown();
							if (loadLatch.getCount() == 0) {
								if (callback != null) {
									// The callback receives the mergedFeeds list itself, which the
									// next fetchAllFeeds call clears.
									callback.onCompleted(mergedFeeds);
								}
							}
						}

						@Override
						public void onError(int errorCode, String error) {
							Log.e(TAG, "fetchFeeds: count={}, errorCode={}, message={}", loadLatch.getCount(), errorCode, error);
							loadLatch.countDown();
							if (loadLatch.getCount() == 0) {
								if (callback != null) {
									callback.onCompleted(mergedFeeds);
								}
							}
						}
					});
				}
			} else {
				if (callback != null) {
					callback.onCompleted(Collections.<BinderFeed>emptyList());
				}
			}
		} else {
			if (callback != null) {
				callback.onCompleted(Collections.<BinderFeed>emptyList());
			}
		}
	}

	/**
	 * Receives feed change events that ListenerNotifier forwards from every board's feed service.
	 */
	public interface FeedListener {

		void onFeedsAdded(List<BinderFeed> feeds);

		void onFeedsUpdated(List<BinderFeed> feeds);

		void onFeedsRemoved(List<BinderFeed> feeds);
	}

	public void removeListener(FeedListener listener) {
		listeners2.remove(listener);
	}

	/**
	 * The set ignores a listener that is already registered.
	 */
	public void addListener(FeedListener listener) {
		listeners2.add(listener);
	}
}
