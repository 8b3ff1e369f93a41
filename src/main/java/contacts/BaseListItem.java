/*
 * Abstract base for list entries that receive SearchManager user-load callbacks and carry a
 * display label and a MemberScope.
 */
package contacts;

import app.board.SearchManager;

public abstract class BaseListItem implements SearchManager.UserLoadCallback {

    String label;
    MemberScope item;

    public BaseListItem(String label, MemberScope item) {
        this.label = label;
        this.item = item;
    }
}
