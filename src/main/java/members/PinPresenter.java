package members;

import com.belrazo.binder.ui.base.Presenter;

/**
 * Presenter for the pinned-item list. PinFragment passes the binder id from its arguments to setData.
 */
public interface PinPresenter extends Presenter<PinView, String> {
    /**
     * Takes the item's base object type and base object id.
     */
    public void unpinItem(String type, String id);
}
