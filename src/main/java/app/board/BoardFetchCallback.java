/*
 * Handles the result of one board's info fetch started by SubscriptionFeedLoader. On error it
 * drops the pending fetch and forwards the failure. On success it builds a feed service, links its
 * change events to the loader's listeners, loads the feeds through a filtering callback, and
 * caches the service by board id.
 */
package app.board;

import app.callback.BinderApi2;
import app.callback.BinderService;
import app.callback.Callback;
import app.callback.FeedServiceImpl;
import com.belrazo.binder.model.entity.Binder2;

class BoardFetchCallback extends BinderApi2.BinderEventListenerAdapter
{
	final Callback callback;
	final Binder2 entity;
	final String id;
	final SubscriptionFeedLoader loader;

	@Override
	public void onError2(int errorCode, String error)
	{
		// With the entry gone, the next fetchBinderFeeds call for this board starts a new info
		// fetch.
		loader.pendingFetches.remove(id);
		if (callback != null) {
			callback.onError(errorCode, error);
		}
	}

	@Override
	public void onBinderLoadSuccess(boolean online)
	{
		BinderService feedLoader = new FeedServiceImpl();
		feedLoader.registerListener(entity, new ListenerNotifier(this));
		feedLoader.loadAllBinders(null);
		// Offset 0 with a limit of Integer.MAX_VALUE asks for every feed in one page.
		feedLoader.loadBinderPage(0L, Integer.MAX_VALUE, null, new FilteredFeedCallback(this));
		// Once cached here, later fetchBinderFeeds calls for this id reuse the service and skip
		// the info fetch.
		loader.feedStores.put(id, feedLoader);
	}

	BoardFetchCallback(SubscriptionFeedLoader feedLoader, Binder2 binder2, Callback callbackArg, String id2)
	{
		loader = feedLoader;
		entity = binder2;
		callback = callbackArg;
		id = id2;
	}
}
