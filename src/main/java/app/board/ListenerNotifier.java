/*
 * Forwards change events from one board's feed service to every FeedListener registered on the
 * owning SubscriptionFeedLoader.
 */
package app.board;

import app.callback.BinderService;
import com.belrazo.binder.model.entity.BinderFeed;

import java.util.Iterator;
import java.util.List;

class ListenerNotifier extends BinderService.NoOpBinderListener
{
	/**
	 * Held only to reach the loader's shared listener set.
	 */
	final BoardFetchCallback callback;

	@Override
	public void onBindersAdded(List<BinderFeed> feeds)
	{
		// The set is read when each event arrives, so listeners added after this board loaded
		// still receive its later events.
		Iterator<SubscriptionFeedLoader.FeedListener> it = callback.loader.listeners2.iterator();
		while (it.hasNext()) {
			SubscriptionFeedLoader.FeedListener listener = it.next();
			listener.onFeedsUpdated(feeds);
		}
	}

	@Override
	public void onBindersUpdated(List<BinderFeed> feeds)
	{
		Iterator<SubscriptionFeedLoader.FeedListener> it = callback.loader.listeners2.iterator();
		while (it.hasNext()) {
			SubscriptionFeedLoader.FeedListener listener = it.next();
			listener.onFeedsAdded(feeds);
		}
	}

	@Override
	public void onBindersRemoved(List<BinderFeed> feeds)
	{
		// Listeners are called one by one in the set's iteration order, with the same list for
		// each.
		Iterator<SubscriptionFeedLoader.FeedListener> it = callback.loader.listeners2.iterator();
		while (it.hasNext()) {
			SubscriptionFeedLoader.FeedListener listener = it.next();
			listener.onFeedsRemoved(feeds);
		}
	}

	ListenerNotifier(BoardFetchCallback boardFetchCallback)
	{
		callback = boardFetchCallback;
	}
}
