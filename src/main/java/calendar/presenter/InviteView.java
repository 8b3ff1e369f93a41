package calendar.presenter;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

/**
 * View driven by MeetInvitePresenter. refreshContacts may receive null after presence-only
 * changes.
 */
public interface InviteView extends BaseView {
    void setContacts(List<ContactInfo> contacts);
    void refreshContacts(List<ContactInfo> contacts);
    void showInviteProgress();
    void showCallProgress();
    void onInvitesSent();

    void onCallStarted(UserBase contact);

    void onClose();
}
