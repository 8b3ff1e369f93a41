/*
 * View contract for a meet-editing screen: it renders a binder, members and contacts, enables or
 * disables its actions, and is told to close or that a save finished.
 */
package app.meet;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.vo.ContactInfo;

import app.binder.model.BoardUser;

import java.util.List;

public interface MeetEditView extends BaseView{

    void showBinder(UserBinder meet, boolean removeBinderMember);

    void showMember(Binder2 binder2);

    void showContacts(List<ContactInfo> contacts);

    void showMembers(List<BoardUser> members);

    void setActionsEnabled(boolean enabled);

    void onClose();

    void onSaveComplete();
}
