package app.swipemenu;

/**
 * Fills the swipe menu of a row when the row's menu is opened.
 */
public interface SwipeMenuCreator {
    void onCreateMenu(SwipeMenu menu);
}
