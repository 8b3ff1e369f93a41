package conversation;

import android.content.DialogInterface;

import app.binder.model.BoardUser;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

/**
 * The member list screen DefaultMemberListPresenter drives: the members (with the total count),
 * the contacts picked, loading, and a retry dialog after a failed member change.
 */
public interface DuplicateConversationView extends BaseView {

    void showMembers(List<BoardUser> members, int totalSize);

    /**
     * null clears the picked contacts.
     */
    void showSelectedContacts(List<? extends UserBase> contacts);

    void showLoading();

    /**
     * The listener reruns the failed change.
     */
    void showRetryDialog(int errorCode, DialogInterface.OnClickListener retryListener);
}
