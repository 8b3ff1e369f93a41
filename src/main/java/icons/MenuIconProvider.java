package icons;

import java.util.List;

import chat.feed.FeedKey;

/**
 * The host app's own entries of the add-file menu (cloud imports ...): which ones are on, and the
 * icon and title of an entry the built-in table lacks (0 = none).
 */
public interface MenuIconProvider {

    List<FeedKey> getFeedKeys();

    int getIcon(int actionId);

    int getTitle(int actionId);
}
