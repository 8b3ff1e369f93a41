/*
 * Declares the calls the fragment makes to set bot filtering, detail fetching and per-row presence
 * queries on its presenter.
 */
package app.selectmembers;

import app.binder.model.BoardUser;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.ui.base.Presenter;

import java.util.List;

public interface SelectMembersPresenter extends Presenter<SelectMembersView, Binder2> {
    void setExcludeBots(boolean excludeBots);

    void queryPresence(List<BoardUser> displayedMembers);

    void setFetchDetails(boolean fetchDetails);
}
