package conversation;

import androidx.annotation.NonNull;

import app.binder.model.BoardUser;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

/**
 * What a member list screen asks of its presenter (DefaultMemberListPresenter): bind a binder,
 * attach the screen, read and change the members.
 */
public interface MemberListView {

    void bindBinder(UserBinder userBinder);

    void attachView(DuplicateConversationView view);

    void detachView();

    void cleanup();

    Binder2 getConversation();

    List<BoardUser> getMembers();

    void addMember(@NonNull BoardUser boardUser);

    void removeMember(BoardUser boardUser);

    boolean isSelectable();

    boolean isMultiSelect();

    <T extends UserBase> void showContacts(List<T> contacts);

    void setSearchEnabled(boolean enabled);
}
