/*
 * View contract extending BaseView, with one callback to display group members and one to display
 * user contacts.
 */
package contacts;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.BaseView;

import app.binder.model.GroupMember;

import java.util.List;

public interface ContactsView extends BaseView {

	void showUsers(List<GroupMember> userList);

	void showContacts(List<? extends UserBase> contacts);
}
