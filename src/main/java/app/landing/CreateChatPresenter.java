/*
 * Presenter contract for creating a group chat from selected contacts, with a CreateChatView as
 * its view and no input data.
 */
package app.landing;

import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

public interface CreateChatPresenter extends Presenter<CreateChatView, Void> {

    void createGroupChat(String name, List<ContactInfo> selectedUsers);
}
