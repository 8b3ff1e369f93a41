/*
 * Passes the feed page loaded after a board fetch to that fetch's caller, keeping only general
 * feeds through the loader's filter, and forwards errors unchanged; with a null caller callback,
 * both outcomes do nothing.
 */
package app.board;

import app.callback.Callback;
import com.belrazo.binder.model.entity.BinderFeed;

import java.util.Collection;

class FilteredFeedCallback implements Callback<Collection<BinderFeed>>
{
	final BoardFetchCallback boardCallback;

	@Override
	public void onCompleted(Collection<BinderFeed> result)
	{
		if (boardCallback.callback != null) {
			boardCallback.callback.onCompleted(boardCallback.loader.filterGeneralFeeds(result));
		}
	}

	@Override
	public void onError(int errorCode, String error)
	{
		if (boardCallback.callback != null) {
			boardCallback.callback.onError(errorCode, error);
		}
	}

	FilteredFeedCallback(BoardFetchCallback boardCallbackArg)
	{
		boardCallback = boardCallbackArg;
	}
}
