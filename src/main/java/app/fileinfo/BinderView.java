/*
 * Declares the UI operations that a file and folder screen exposes, so that a presenter can drive
 * it without touching views. FileListView, in the same package, extends Presenter with BinderView
 * as its view type. The methods cover messages, loading and refresh indicators, binder, folder and
 * member details, and list changes such as append, remove, swap and reload. Each method returns
 * void, so results flow only from the presenter into the view.
 */
package app.fileinfo;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseView;

import app.binder.model.Bot;
import app.binder.model.BoardUser;

import java.util.List;

public interface BinderView extends BaseView {

    /**
     * Pairs a numeric code with the message text, so an implementation can choose its presentation
     * by code as well as by text.
     */
    void showMessage(int code, String msg);

    void hideError();

    void dismissDialog();

    void dismissLoading();

    void stopRefreshing();

    void showBinderInfo(UserBinder binder);

    void showBinder(UserBinder binder);

    void showAssignees(List<BoardUser> users);

    void showShareTargets(List<? extends BinderFile> folders);

    void showMembers(List<Bot> bot);

    void showFolderInfo(String backTitle, String title, BinderFile binderFile);

    void showItem(BinderFolder binderFolder);

    void showFileList(List<? extends BinderFolder> folders);

    void showFolderList(List<? extends BinderFile> folder);

    void showFolders(List<? extends BinderFile> folders);

    void showNoPermission();

    void onPinChanged(boolean enabled);

    void showSignDone();

    void refreshSort();

    void removeItem(BinderFolder binderFolder);

    void showEmptyState();

    /**
     * Batch forms of removeItem, plus appendItems, take wildcard lists so callers can pass lists
     * of any BinderFolder subtype.
     */
    void removeItems(List<? extends BinderFolder> binderFolders);

    void appendItems(List<? extends BinderFolder> binderFolders);

    void reloadList();

    void swapItems(BinderFolder from, BinderFolder to);

    void setEditable(boolean enabled);

    <T> void showUpdate(T postId, String chat, String comment, String status);

    <T> void showActionResult(T postId, int code, String message);

    void showContents(List<BinderFolder> selection, List<BinderFile> entries);
}
