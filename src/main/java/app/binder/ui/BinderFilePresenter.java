package app.binder.ui;

import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.base.Presenter;

import app.binder.model.CommentPosition;
import app.binder.model.PageElement;
import app.callback.Callback;
import com.belrazo.binder.model.entity.Folder2;

import java.util.List;

/**
 * Presenter for the file screen; its data is the Binder2 whose files are listed, shown through a
 * BinderFileView.
 */
public interface BinderFilePresenter extends Presenter<BinderFileView, Binder2> {
    boolean isSharing();

    /**
     * Returns the check result directly rather than reporting it through the view.
     */
    boolean checkPassword(String uniqueId, String password, String companyId);

    boolean isVisible();

    void setFileStarred(EntityBase entity, boolean star);

    void markFileRead(EntityBase entity);

    void renameBinder(BinderFile file, String title);

    void deleteFile2(BinderPage item);

    void shareFile(String title, List<String> users, BinderPage file);

    boolean isFileLocked(EntityBase entity);

    void moveFile(BinderPage _file, String binderId);

    boolean isOffline();

    /**
     * added is passed with the entity and extra arguments when opening it.
     */
    void openItem(EntityBase entity, Bundle args, boolean added);

    void addComment(String text, final ResourceEntity binder, EntityBase entity);

    void setLoading(boolean b);

    void hideFile(EntityBase item);

    void updateFile(BinderPage file, String title, boolean isFile);

    void renameFile3(BinderPage file, String title);

    void notifyUser(String title, String text, boolean b);

    String getSearchText();

    /**
     * created is a long timestamp; user lists the users tied to the annotation.
     */
    void addAnnotation(BinderPage page, int annotType, int clrVal, String path, String path1, long created, List<String> user);

    void openBinder(String uniqueId, BinderFolder folder, BinderFile entity);

    /**
     * Returns true or false for the given error code and resource string.
     */
    boolean handleError(int errorcode, String resid);

    void viewFile(BinderPage file);

    void showBinderMembers(BinderFile entity);

    void showBinderInfo(BinderFile entity);

    void leaveBinder(final BinderFile file);

    void openFiles(String[] binder, String[] docs);

    boolean isRefreshing();

    boolean hasPermission();

    boolean isEmpty();

    void refreshList();

    void showDialog(boolean flag, String msg, final String fileId);

    void signFile(SignatureFile entity, String[] binder, String[] users);

    void removeFile(EntityBase entity);

    void updateBinder(BinderFile file, String msg);

    void deleteBinder(BinderFile file);

    Folder2 getSettings();

    void saveSignature(SignatureFile file);

    /**
     * The outcome is reported through the callback, not through a return value.
     */
    void uploadSignature(SignatureFile signature, final Callback<Void> callback);

    void selectFile(BinderPage page);

    /**
     * Works with selectFile, clearSelection and finishSelection to track the current selection.
     */
    boolean isFileSelected(EntityBase entity);

    void clearSelection();

    void finishSelection();

    int getItemCount();

    boolean isValidName(String ns);

    void attachSignature(SignatureFile file, String name);

    boolean isFileDownloaded(BinderPage page);

    void downloadFile(BinderPage page);

    String getCurrentBinderId();

    /**
     * The boolean is passed along with the pages to add.
     */
    void addFiles(final String binderId, List<BinderPage> contents, boolean b);

    void sendMessage(String s, List<String> users, BinderFile file);

    /**
     * x and y are float coordinates on the page where the stamp goes.
     */
    void placeStamp(BinderPage page, CommentPosition element, float x, float y);

    PageElement findMember(String name);

    boolean canEdit();

    SignatureFile getSignatureFile();

    /**
     * Maps a page element back to the page it belongs to.
     */
    BinderPage getFileFor(PageElement correspondingElement);
}
