/*
 * View contract for a binder's file screen. The presenter drives it with lists of pages, binders
 * and users, with progress and loading states, and with results of adds, renames, copies, moves
 * and signing. It also gets several error and warning reports.
 */
package app.binder.ui;

import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseView;

import app.binder.model.BoardUser;
import app.binder.model.Bot;
import app.binder.model.FeedItem;

import java.util.List;

public interface BinderFileView extends BaseView {
    /**
     * The title here is an int, while showWarning2 takes an error code and a message string.
     */
    void showWarning(int title, String msg);

    void setProgress(int value);

    void refreshView();

    void showNoPermission();

    void showFileAdded(BinderPage page);

    void clearList();

    void showFileRenamed(BinderPage page, String title);

    void showFileDetails(EntityBase page);

    void openPage(FeedItem entity, Bundle flag, boolean event);

    void hideKeyboard2();

    void showCopyResult(BinderFile binder, String originatorBinderId, String originatorCompanyId, String error);

    void restoreState(Bundle data);

    void showBinder(UserBinder binder);

    void showSelectionMode();

    void showFileRemoved(BinderPage item);

    void showRename(BinderPage file, String name);

    void showBinderMoved(BinderFile binder, String binderId, String error);

    void dismissProgress();

    void showBinderAdded(BinderFile binder);

    /**
     * showServerError, showNetworkError, showPermissionError and showMessage all share the shape
     * of an int code plus a message string.
     */
    void showServerError(int errorcode, String errorMsg);

    void showSignDialog(boolean flag, String title, String msg, final boolean canPrinting);

    void showLoading();

    void showFile(EntityBase item);

    void showEmptyState();

    void showEmpty();

    void showNetworkError(int errorcode, String errorMsg);

    void showFileMoved(BinderPage _file, String binderId, String originatorCompanyId, String error);

    void finishView();

    /**
     * The query and copy callbacks in this package call this with the binder id, folder and file
     * they were built with. The flag is true only when their error code equals 3000.
     */
    void onQueryFailed(String binderId, BinderFolder folder, BinderFile binder, boolean b);

    void showUsers(List<Bot> users);

    void showBinders(List<BinderPage> all);

    void setEditMode(boolean edit);

    void showItems(List<BoardUser> items);

    void showMembers(List<String> users, List<BoardUser> _users);

    void setButtonEnabled(boolean enabled);

    void setRefreshing(boolean flag);

    void showNotice(String binderId, String itemId, BinderFile file);

    void showPermissionError(int errorcode, String errorMsg);

    void showSignature(SignatureFile file, String name);

    void showBinderSettings(BinderFile binder);

    void showBinderList(List<BinderFile> list);

    void showSignedFile(SignatureFile file);

    void showSignatureResult(SignatureFile file);

    void showRetry();

    void showMessage(int errorcode, String errorMsg);

    void showProgress2();

    void showSignatureState(SignatureFile file, boolean flag);

    void showSharing();

    void showSignatureAdded(SignatureFile file);

    void showBinderAdded2(UserBinder binder);

    void showBinderList2();

    void showWarning2(int errorCode, String errorMessage);

    void showError2();

    void showSelectionMode2();

    void showSignatureResult2(BinderFile file);

    /**
     * The copy of a file into the target binder and folder was saved under name.
     */
    void updateFileName(String binderId, BinderFolder folder, BinderFile file, String name);
}
