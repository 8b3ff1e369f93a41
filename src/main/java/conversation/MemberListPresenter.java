/*
 * Declares the presenter contract for a member list, binding a MemberListView2 to a UserBinder
 * through the Presenter base type. It covers adding and removing members, search, notification
 * level, header and footer views, and many boolean checks that a view can read to decide what to
 * offer.
 */
package conversation;

import android.view.View;

import androidx.annotation.NonNull;

import app.binder.model.BoardUser;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;

import java.util.List;

/**
 * DefaultMemberListPresenter does not implement this interface; it implements MemberListView.
 */
public interface MemberListPresenter extends Presenter<MemberListView2, UserBinder> {

    boolean isEnabled();

    void setVisible(boolean visible);

    int getNotificationLevel();

    void setNotificationLevel(int level);

    void addMember(@NonNull BoardUser binderMember);

    void removeMember(BoardUser boardMember);

    Binder2 getConversation();

    String getTitle();

    void setSearchFilter(String keyword);

    void updateMembers(List<BoardUser> members);

    void attachFooter(View view);

    void attachHeader(View view);

    void showEmptyState();

    boolean canShowEmail();

    boolean canChangeRole();

    void refreshView();

    boolean isSelectable();

    boolean isMultiSelect();

    List<BoardUser> getMembers();

    boolean isSelectable2();

    boolean isActive();

    boolean isMyself3();

    boolean isVisibleToAll();

    boolean isInstantFlow();

    boolean isExternal();

    boolean isBlocked();

    boolean isInvited();

    boolean isPending();

    boolean canShowClientNotificationSettings();

    String getEmail();

    String getWorkflowName();

    boolean isOwnerView();

    boolean canRemove();
}
