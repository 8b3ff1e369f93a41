package app.ixvalor;

import com.belrazo.binder.ui.base.BaseView;

/**
 * Implemented by IxvaLorFragment, which shows values pushed by IxvaLorPresenter.
 */
public interface IxvaLorView extends BaseView {

    void setPassword(String password);

    void dialNumber(String callNumber);

    /**
     * The code is the phone number that is shown and later dialed.
     */
    void setLocation(String label, String code);

    void setMeetId(String meetId);

    void setParticipantNumber(String myRosterId);
}
