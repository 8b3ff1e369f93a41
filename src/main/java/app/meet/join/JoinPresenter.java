/*
 * Declares the join actions a view can request: a call or scheduled meet from bound data, or an
 * anonymous join by session code.
 */
package app.meet.join;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;

public interface JoinPresenter extends Presenter<JoinView, UserBinder> {
    void joinAudioCall(final boolean enableVideo);

    void setSessionCode(String sessionCode);

    void joinAnonymously(String email, String userName, String password, String sessionCode, final boolean enableVideo);

    void joinScheduledMeet(final boolean enableVideo);

}
