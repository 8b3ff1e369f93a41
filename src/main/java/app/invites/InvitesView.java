/*
 * View contract: receives sorted contact lists and opens a board by id.
 */
package app.invites;

import com.belrazo.binder.ui.base.BaseView;

import app.binder.model.UserRelation;

import java.util.List;

public interface InvitesView extends BaseView {

    void showContacts(List<UserRelation> contacts);
    void openBinder(String boardId);
}
