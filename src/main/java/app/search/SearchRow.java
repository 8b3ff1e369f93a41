/*
 * Holds one row of a search list: a type number, a search item and a label, with an optional
 * showHeader flag. The three-argument constructor leaves showHeader false, and only type, item and
 * label have getters.
 */
package app.search;

import com.belrazo.binder.model.interactor.GlobalSearchInteractor;

public class SearchRow {

    private int type;

    private GlobalSearchInteractor.SearchItem item;

    private String label;

    private boolean showHeader;

    public SearchRow(int type, GlobalSearchInteractor.SearchItem item, String label) {
        this.type = type;
        this.item = item;
        this.label = label;
    }

    public SearchRow(int type, GlobalSearchInteractor.SearchItem item, String label, boolean showHeader) {
        this.type = type;
        this.item = item;
        this.label = label;
        this.showHeader = showHeader;
    }

    public GlobalSearchInteractor.SearchItem getItem() {
        return item;
    }

    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }
}
