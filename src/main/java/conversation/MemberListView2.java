/*
 * Declares the screen side of a member list: calls that show members, sections and counts, loading
 * and empty states, presence, a header view, and owner or retry dialogs. showRetryDialog is given
 * the listener the dialog runs on a click.
 */
package conversation;

import android.content.DialogInterface;
import android.view.View;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseView;

import app.binder.model.BoardUser;

import java.util.List;

public interface MemberListView2 extends BaseView {
    void showMemberList(List<BoardUser> members, int count);

    void showBinder(UserBinder binder, boolean isEmpty);

    void showCount(int count);

    void showLoading();

    void hideLoading();

    void showEmptyView();

    void clearMembers();

    void setEditable(boolean visible);

    void setBusy(boolean visible);

    /**
     * Each of the two lists comes with its own count, one per section.
     */
    void showSections(List<BoardUser> boardMembers, int count1, List<BoardUser> members, int count2);

    void showPresence(List<? extends UserBase> members);

    void showHeader(View view);

    void hideEmptyView();

    void showOwnerDialog();

    void showRetryDialog(int code, DialogInterface.OnClickListener listener);
}
