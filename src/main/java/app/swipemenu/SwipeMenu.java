package app.swipemenu;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one row's swipe menu, in the order they were added.
 */
public class SwipeMenu {
    private final List<SwipeMenuItem> items = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }

    public SwipeMenuItem findItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
