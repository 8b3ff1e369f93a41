package app.selectmembers;

import app.binder.model.BoardUser;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

/**
 * Receives the loaded member list and presence-driven redraw requests from the presenter.
 */
public interface SelectMembersView extends BaseView{
    void setListItems(List<BoardUser> list);

    void refreshAdapter();
}
