/*
 * View contract that receives presence data for display.
 */
package app.core;

import app.callback.PresenceInteractor;

import com.belrazo.binder.ui.base.BaseView;

public interface PresenceView extends BaseView {

    void showPresence(PresenceInteractor.PresenceData data);

}
