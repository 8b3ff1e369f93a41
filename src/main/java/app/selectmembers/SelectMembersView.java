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

    /** The "no assignee" entry of a member list: a member without ids that carries its own title. */
    static UnassignedMember createUnassignedMember() {
        return new UnassignedMember();
    }

    class UnassignedMember extends BoardUser {
        private String title;

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public String getTitle() {
            return title;
        }
    }
}
