/*
 * Callbacks the pin presenter uses to update the list: a full replacement, additions, removals, a
 * redraw, and an unpin confirmation.
 */
package members;

import com.belrazo.binder.ui.base.BaseView;

import app.binder.model.PinItem;

import java.util.Collection;
import java.util.List;

public interface PinView extends BaseView {

    public void showItems(Collection<PinItem> items);

    public void showPinnedItems(List<PinItem> items);

    public void addItems(Collection<PinItem> items);

    public void removeItems(Collection<PinItem> items);

    public void showItemRemoved();
}
