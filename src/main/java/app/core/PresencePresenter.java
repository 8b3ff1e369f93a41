/*
 * Presenter contract for one user's presence; refreshPresence queries it again.
 */
package app.core;

import com.belrazo.binder.ui.base.Presenter;

public interface PresencePresenter extends Presenter<PresenceView, Void> {

    void refreshPresence();

}
