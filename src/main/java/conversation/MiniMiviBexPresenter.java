package conversation;

import android.view.View;

import app.binder.model.BoardUser;
import app.board.PresenceManager;
import app.callback.BinderApi2;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

/**
 * The conversation settings screen's presenter (ConversationSettingsPresenter): the member list
 * calls of MemberListPresenter plus the settings the screen shows and changes.
 */
public interface MiniMiviBexPresenter extends MemberListPresenter, BinderApi2.FolderListener, BinderApi2.EntityListener,
        PresenceManager.PresenceUpdateListener {

    void setBinder(UserBinder binder);

    void attachView(MemberListView2 view);

    void detachView();

    void cleanup();

    boolean isLoaded();

    String getEmail();

    boolean isOwner();

    boolean isOwnerOrAdmin();

    boolean isGroupBinder();

    boolean canAddGuest();

    boolean canEditTitle();

    boolean canShowMemberSettings();

    boolean canShowTeamSection();

    boolean canShowTodo();

    boolean hasMemberSections();

    void addTeams(List<BoardUser> teams);

    void removeTeams(List<BoardUser> teams);

    void renameConversation(String name);

    void deleteBoard();

    void leaveConversation();
}
