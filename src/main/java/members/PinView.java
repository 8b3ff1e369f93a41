package members;

import com.belrazo.binder.ui.base.BaseView;

import app.binder.model.FeedItem2;

import java.util.Collection;
import java.util.List;

/**
 * Pinned-list view. showPinnedItems replaces the list, while addItems and removeItems apply
 * changes to it.
 */
public interface PinView extends BaseView {

    public void showItems(Collection<FeedItem2> items);

    public void showPinnedItems(List<FeedItem2> items);

    public void addItems(Collection<FeedItem2> items);

    public void removeItems(Collection<FeedItem2> items);

    public void showItemRemoved();
}
