package calendar.presenter;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;

import java.util.List;

import app.call.CallLauncher;

/**
 * Presenter contract bound to an InviteView with a list of EntityVO as its data. It invites chosen
 * contacts to a meet with a call request, shows contacts, exposes the current invitees and
 * contacts, and reports whether the user can manage the meet.
 */
public interface InviteeContactsView extends Presenter<InviteView, List<EntityVO>> {

    void inviteContacts(String title, UserBinder meet, CallLauncher.CallRequest callRequest, List<ContactInfo> contactInfos);

    void showContacts(List<ContactInfo> orgs);

    List<UserBase> getInvitees();

    List<ContactInfo> getContacts();

    boolean canManageMeet();
}
