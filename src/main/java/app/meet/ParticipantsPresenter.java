/*
 * Presenter for the participants screen, adding member removal, a restart flag and presence
 * queries for given items to the base presenter.
 */
package app.meet;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;

import app.binder.model.BoardUser;

import java.util.List;

public interface ParticipantsPresenter extends Presenter<ParticipantsView, UserBinder>{
    void removeMember(BoardUser member);

    void setRestartFlag(boolean supportRestart);

    void queryPresence(List<MemberItem> items);
}
